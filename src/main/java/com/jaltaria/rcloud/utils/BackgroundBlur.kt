/*
 * Applies a blur RenderEffect to a view on API 31 and above, or removes it.
 */
package com.jaltaria.rcloud.utils

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi

/**
 * 背景模糊工具。
 */
object BackgroundBlur {

    @RequiresApi(Build.VERSION_CODES.S)
    fun setBlur(view: View, radius: Float = 25f) {
        // A zero or negative radius clears the blur instead.
        if (radius <= 0) {
            view.setRenderEffect(null)
            return
        }

        // 视图未添加到窗口或尺寸无效时直接跳过
        if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) {
            // Returning here leaves any existing effect unchanged.
            return
        }

        // Larger radii are capped, so 80 becomes 50.
        val safeRadius = radius.coerceAtMost(50f)

        // 设置模糊失败时清除效果
        runCatching {
            // CLAMP repeats the edge pixels beyond the view's bounds.
            view.setRenderEffect(RenderEffect.createBlurEffect(safeRadius, safeRadius, Shader.TileMode.CLAMP))
        }.onFailure { view.setRenderEffect(null) }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    fun clearBlur(view: View) {
        view.setRenderEffect(null)
    }
}
