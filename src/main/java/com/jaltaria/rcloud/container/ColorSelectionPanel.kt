/*
 * Shows a bottom dialog where the user picks a theme colour with a picker or a hex field and saves
 * it through TraceColorManager. setupPanelViews first seeds the picker, the field and the preview
 * card from the current colorPrimary, then wires the listeners. The picker writes hex text into
 * the field, and the field's watcher repaints the preview whenever that text parses. The confirm
 * button checks the text, stores it, hides the keyboard, closes the overlay and passes the string
 * to the callback.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.utils.EditTextStyle
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.widget.ColorPickerView

/**
 * 颜色选择面板
 *
 * 通过 [openPanel] 触发，使用 TipsDialogBuilder 以底部弹窗形式展示。
 * 面板关闭时收起键盘，并以 null 调用回调。
 */
object ColorSelectionPanel {

    // ─── 公开入口 ──────────────────────────────────────────────────────────

    /**
     * 打开颜色选择面板
     * @param context Activity 上下文
     * @param onColorApplied 颜色确认应用回调
     */
    fun openPanel(context: Context, onColorApplied: ((String?) -> Unit)? = null) {
        // Swipe-to-dismiss is turned off and the dialog follows the IME, so the hex field moves
        // with the keyboard while the user types.
        TipsDialogBuilder(context).setTipsCardRadius(22, 22, 0, 0).setTipsStrokeWidth(0)
            .setBottomTranslateOnlyEnabled(true)
            .setBottomSwipeDismissDisabled(true)
            .setControlStatusBar(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setOnDismissListener {
                onPanelDismissed(context, onColorApplied)
            }.setView(R.layout.overlay_color_selection) { view ->
                setupPanelViews(context, onColorApplied, view)
            }.setPosition(TipsDialogPosition.BOTTOM).setFollowImeEnabled(true).show()
    }

    // ─── 视图初始化 ────────────────────────────────────────────────────────

    private fun setupPanelViews(
        context: Context, onColorApplied: ((String?) -> Unit)?, view: View
    ) {
        val colorPicker = view.findViewById<ColorPickerView>(R.id.color_picker)
        val etColor = view.findViewById<EditText>(R.id.et_color)
        val colorDisplay = view.findViewById<CardView>(R.id.color_display)
        val confirmButton = view.findViewById<View>(R.id.card_next)

        applyEditTextTheme(context, etColor)
        // Seeding runs before any listener is attached, so the first setText and setColor cannot
        // reach the watcher or the picker callback. For that reason initFromCurrentThemeColor sets
        // the preview itself.
        initFromCurrentThemeColor(colorPicker, etColor, colorDisplay)
        bindPicker(colorPicker, etColor, colorDisplay)
        bindEditTextPreview(etColor, colorDisplay)
        bindConfirm(confirmButton, etColor, context, onColorApplied)
    }

    // ─── 事件绑定 ──────────────────────────────────────────────────────────

    private fun bindPicker(
        colorPicker: ColorPickerView, etColor: EditText, colorDisplay: CardView
    ) {
        // The picker colour is written as six hex digits with alpha masked off, so 0xFF0266D6
        // becomes "#0266D6". setText fires the watcher synchronously, so the preview is set twice:
        // first to the opaque parse of the text, then to the picker colour on the next line.
        colorPicker.setOnColorSelectedListener { color ->
            etColor.setText(String.format("#%06X", color and 0xFFFFFF))
            setPreviewColor(colorDisplay, color)
        }
    }

    private fun bindEditTextPreview(etColor: EditText, colorDisplay: CardView) {
        etColor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Half-typed input such as "#02" fails parseColor and leaves the preview on its
                // last valid colour.
                s?.toString()?.trim()?.let { text ->
                    parseColor(text)?.let { color ->
                        setPreviewColor(colorDisplay, color)
                    }
                }
            }
        })
    }

    private fun bindConfirm(
        confirmButton: View,
        etColor: EditText,
        context: Context,
        onColorApplied: ((String?) -> Unit)?
    ) {
        confirmButton.setOnClickListener {
            onConfirmClicked(context, etColor, onColorApplied, confirmButton)
        }
    }

    private fun onConfirmClicked(
        _context: Context, etColor: EditText, onColorApplied: ((String?) -> Unit)?,
        view: View
    ) {
        HapticFeedbackHelper.performKeyboardTap(view)

        // The fallback applies when the text is null, empty or unparsable.
        val colorString = etColor.text?.toString()?.trim()?.takeIf { parseColor(it) != null } ?: "#0266D6"
        // Color.parseColor also accepts #AARRGGBB and some colour names, so the stored string may
        // be something like "red" rather than six-digit hex.
        TraceColorManager.setUserCustomColor(_context, colorString)
        // The keyboard is hidden here with the field's own window token; onPanelDismissed hides it
        // again through the activity's decor view.
        hideKeyboard(etColor)
        TipsOverlayManager.dismiss()
        onColorApplied?.invoke(colorString)
    }

    /**
     * When the context is not a ComponentActivity, the keyboard is left alone and only the null
     * callback runs.
     */
    private fun onPanelDismissed(context: Context, onColorApplied: ((String?) -> Unit)?) {
        (context as? ComponentActivity)?.let { activity ->
            hideKeyboard(activity.window.decorView)
        }
        onColorApplied?.invoke(null)
    }

    // ─── 工具方法 ──────────────────────────────────────────────────────────

    private fun hideKeyboard(view: View) {
        // If no InputMethodManager is returned, the hide request is skipped.
        ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Styling needs a ComponentActivity; any other context leaves the EditText with the attributes
     * from its layout.
     */
    private fun applyEditTextTheme(context: Context, editText: EditText) {
        (context as? ComponentActivity)?.let { activity ->
            EditTextStyle.applyTheme(activity, editText)
        } ?: return
    }

    private fun initFromCurrentThemeColor(
        colorPicker: ColorPickerView, etColor: EditText, colorDisplay: CardView
    ) {
        // This preset is passed as the default to TraceColorManager.getColor, and it is the same
        // value as the confirm fallback in onConfirmClicked.
        val presetColor = Color.parseColor("#0266D6")
        val currentColor = TraceColorManager.getColor("colorPrimary", presetColor)
        colorPicker.setColor(currentColor)
        etColor.setText(String.format("#%06X", currentColor and 0xFFFFFF))
        setPreviewColor(colorDisplay, currentColor)
    }

    private fun setPreviewColor(colorDisplay: CardView, color: Int) {
        colorDisplay.setCardBackgroundColor(color)
    }

    /**
     * Color.parseColor throws on input it cannot read, such as "" or "#12". Every exception
     * becomes null, so callers use the result as a validity check.
     */
    private fun parseColor(text: String): Int? {
        return try {
            Color.parseColor(text)
        } catch (_: Exception) {
            null
        }
    }
}
