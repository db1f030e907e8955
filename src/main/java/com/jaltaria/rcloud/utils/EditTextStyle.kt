/*
 * Styles EditText views from the theme color map in TraceColorManager. applyTheme and
 * applyWhiteTheme each launch a coroutine in the activity's lifecycleScope. That coroutine
 * collects the color flow and, on every emission, sets the text, hint and highlight colors and a
 * new thin cursor built by createThinCursorDrawable from colorPrimary. Collection runs until that
 * scope is cancelled, so the colors follow later theme changes. Each call starts its own
 * collector, so styling the same view twice leaves two collectors writing to it. Keys missing from
 * the map fall back to fixed colors.
 */
package com.jaltaria.rcloud.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.theme.TraceColorManager
import kotlinx.coroutines.launch

/**
 * EditText样式工具类
 * 提供统一的EditText样式设置方法
 */
object EditTextStyle {

    /**
     * 创建用于编辑框的细光标Drawable
     * @param activity 活动上下文
     * @param color 光标颜色
     * @return 细光标Drawable
     */
    internal fun createThinCursorDrawable(activity: ComponentActivity, color: Int): Drawable? {
        return try {
            // Width is 1dp in pixels, truncated toward zero: a density of 2.75 gives 2 px, and a
            // density below 1.0 gives 0 px.
            val cursorWidth = (1.0f * activity.resources.displayMetrics.density).toInt()
            ShapeDrawable(RectShape()).apply {
                paint.color = color
                setIntrinsicWidth(cursorWidth)
                // Height is a fixed 22 px and is not scaled by density.
                setIntrinsicHeight(22)
            }
        } catch (e: Exception) {
            // 失败时回退到颜色Drawable
            try {
                // This is reached only if building the ShapeDrawable threw; the fallback is a
                // plain ColorDrawable with the same width set in its bounds.
                val cursorWidth = (1.0f * activity.resources.displayMetrics.density).toInt() // 1dp宽
                ColorDrawable(color).apply {
                    setBounds(0, 0, cursorWidth, intrinsicHeight)
                }
            } catch (e2: Exception) {
                // 如果同样失败，返回null
                null
            }
        }
    }

    /**
     * 应用统一的EditText样式
     * @param activity 活动上下文
     * @param view EditText视图
     */
    fun applyTheme(activity: ComponentActivity, view: EditText) {
        activity.lifecycleScope.launch {
            // Runs on every emission of the color map, so the view is restyled whenever the theme
            // colors change.
            TraceColorManager.colors.collect { colorMap ->
                val textColor = colorMap["text_level1"] ?: Color.parseColor("#1A1A1A")
                view.setTextColor(textColor)

                val hintColor = colorMap["text_level3"] ?: Color.parseColor("#999999")
                view.setHintTextColor(hintColor)

                val colorPrimary = colorMap["colorPrimary"] ?: Color.parseColor("#0266D6")
                // Alpha 51 out of 255 is about 20% opacity; the primary color keeps its red, green
                // and blue, and only the alpha is replaced.
                val highlightColor = Color.argb(
                    51,
                    Color.red(colorPrimary),
                    Color.green(colorPrimary),
                    Color.blue(colorPrimary)
                )
                view.highlightColor = highlightColor

                // A new drawable is built on each emission so the cursor takes the current primary
                // color; if both attempts failed, the null result is passed straight to the view.
                val cursorDrawable = createThinCursorDrawable(activity, colorPrimary)
                view.setTextCursorDrawable(cursorDrawable)
            }
        }
    }

    /**
     * 应用白色文本的EditText样式
     * @param activity 活动上下文
     * @param view EditText视图
     */
    fun applyWhiteTheme(activity: ComponentActivity, view: EditText) {
        activity.lifecycleScope.launch {
            TraceColorManager.colors.collect { colorMap ->
                val textColor = colorMap["white"] ?: Color.parseColor("#1A1A1A")
                view.setTextColor(textColor)

                val hintColor = colorMap["white"] ?: Color.parseColor("#999999")
                view.setHintTextColor(hintColor)

                // Highlight and cursor are derived from colorPrimary exactly as in applyTheme.
                val colorPrimary = colorMap["colorPrimary"] ?: Color.parseColor("#0266D6")
                val highlightColor = Color.argb(
                    51,
                    Color.red(colorPrimary),
                    Color.green(colorPrimary),
                    Color.blue(colorPrimary)
                )
                view.highlightColor = highlightColor

                val cursorDrawable = createThinCursorDrawable(activity, colorPrimary)
                view.setTextCursorDrawable(cursorDrawable)
            }
        }
    }

}
