/*
 * Shows one custom toast at a time: each show call cancels the toast kept in currentToast,
 * inflates the material_toast layout and fills in its card colour, text and optional icon, then
 * positions and shows a short toast and stores it for the next call to cancel. The overload
 * without an icon passes an icon resource of 0 to the main one.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.theme.TraceMaterialCardView

/**
 * 应用内提示框
 */
object JaltaRiaToast {
    enum class ToastPosition { TOP, CENTER, BOTTOM }

    private const val DEFAULT_BACKGROUND_COLOR = "#D9D9D9"
    private const val DEFAULT_Y_OFFSET = 310

    /**
     * The last toast shown, kept only so the next show call can cancel it if it is still on
     * screen.
     */
    private var currentToast: Toast? = null

    fun show(
        context: Context,
        message: String,
        @DrawableRes iconRes: Int = 0,
        backgroundColor: String = DEFAULT_BACKGROUND_COLOR,
        position: ToastPosition = ToastPosition.BOTTOM,
        yOffset: Int = DEFAULT_Y_OFFSET
    ) {
        currentToast?.cancel()
        val layout = LayoutInflater.from(context).inflate(R.layout.material_toast, null)

        // backgroundColor goes through Color.parseColor, so it must be a colour string such as the
        // default #D9D9D9; a string it cannot parse throws before any toast is created.
        layout.findViewById<TraceMaterialCardView>(R.id.toast_layout_root).setCardBackgroundColor(Color.parseColor(backgroundColor))


        // 文字
        layout.findViewById<TextView>(R.id.toast_text).text = message
        // 图标
        val icon = layout.findViewById<ImageView>(R.id.toast_icon)
        // An icon resource of 0 means no icon, so the view is set to GONE rather than left as an
        // empty gap.
        if (iconRes == 0) {
            icon.visibility = View.GONE
        } else {
            icon.visibility = View.VISIBLE
            icon.setImageResource(iconRes)
        }
        // 创建 Toast
        val toast = Toast(context)
        toast.duration = Toast.LENGTH_SHORT
        // 设置位置
        val gravityVal = when (position) {
            ToastPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            ToastPosition.CENTER -> Gravity.CENTER
            ToastPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        // A centred toast ignores yOffset; for TOP and BOTTOM the default of 310 moves the toast
        // that far in from the chosen edge.
        val yOffsetVal = if (position == ToastPosition.CENTER) 0 else yOffset
        toast.setGravity(gravityVal, 0, yOffsetVal)

        toast.view = layout
        toast.show()
        currentToast = toast
    }

    /**
     * 不带图标的提示框
     */
    fun show(
        context: Context,
        message: String,
        backgroundColor: String = DEFAULT_BACKGROUND_COLOR,
        position: ToastPosition = ToastPosition.BOTTOM,
        yOffset: Int = DEFAULT_Y_OFFSET
    ) {
        show(context, message, 0, backgroundColor, position, yOffset)
    }
}
