/*
 * Shows a bottom-anchored confirm/cancel tips dialog whose confirm button uses a theme-coloured
 * rounded background and whose cancel text uses a secondary theme colour. Each button runs the
 * caller's callback when one is given, otherwise it closes the dialog through TipsOverlayManager.
 * The simple variant forwards to the full one with the default cancel text and no callbacks, so
 * both of its buttons just close the dialog.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceColorManager

object ToastPanel {

    /**
     * 打开通知弹窗（完整版）
     * @param context Activity 上下文
     * @param title 弹窗标题
     * @param message 弹窗内容
     * @param confirmText 确认按钮文本
     * @param cancelText 取消按钮文本
     * @param onConfirm 点击确认时的回调，为 null 则关闭弹窗
     * @param onCancel 点击取消时的回调，为 null 则关闭弹窗
     */
    fun openToast(
        context: Context,
        title: String,
        message: String,
        confirmText: String,
        cancelText: String = "取消",
        onConfirm: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        // Confirm button background: filled with the "colorPrimary" theme colour, with
        // holo_blue_dark from the context passed as the second argument to
        // TraceColorManager.getColor.
        val drawable = GradientDrawable().apply {
            cornerRadius = 999f
            setColor(TraceColorManager.getColor("colorPrimary", ContextCompat.getColor(context, android.R.color.holo_blue_dark)))
        }
        TipsDialogBuilder(context)
            .setTipsCardRadius(26)
            .setTitle(title)
            .setMessage(message)
            .setPosition(TipsDialogPosition.BOTTOM)
            .setIconVisible(true)
            .setControlStatusBar(true)
            .setBottomSwipeDismissDisabled(false)
            .setCancelTextColor(TraceColorManager.getColor("text_level2", ContextCompat.getColor(context, android.R.color.darker_gray)))
            .setConfirmBackgroundDrawable(drawable)
            .setPositiveButton(confirmText) {
                // 如果传入回调就执行它，否则dismiss
                if (onConfirm != null) {
                    // This handler does not call dismiss when a callback is supplied, so a
                    // callback that should close the dialog must call TipsOverlayManager.dismiss
                    // itself.
                    onConfirm()
                } else {
                    TipsOverlayManager.dismiss()
                }
            }
            .setNegativeButton(cancelText) {
                // Same rule as the confirm button: a supplied callback replaces the default
                // dismiss.
                if (onCancel != null) {
                    onCancel()
                } else {
                    TipsOverlayManager.dismiss()
                }
            }
            .show()
    }

    /**
     * 打开通知弹窗（简化版）
     */
    fun openToastSimple(
        context: Context,
        title: String,
        content: String,
        confirmText: String
    ) {
        // No callbacks are passed, so the cancel button reads "取消" and both buttons only dismiss
        // the dialog.
        openToast(context, title, content, confirmText)
    }
}
