package com.jaltaria.rcloud.utils

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader

/**
 * 上下边缘渐隐遮罩
 *
 * Drawn last into an offscreen layer (saveLayer) with DST_IN, so whatever was drawn in that layer
 * fades out towards the top and bottom edges. Only the alpha of backgroundColor matters for the
 * mask: the edge is fully transparent and the content is fully kept from the fade height inward.
 */
class EdgeFadeMask(
    backgroundColor: Int,
    topFadeThreshold: Float,
    bottomFadeThreshold: Float
) {
    // Opaque end of the gradients; transparent end is the same colour with alpha 0.
    private val solidColor = backgroundColor or (0xFF shl 24)
    private val clearColor = backgroundColor and 0x00FFFFFF

    private var topFadeHeight = topFadeThreshold
    private var bottomFadeHeight = bottomFadeThreshold

    private var viewWidth = 0
    private var viewHeight = 0

    private val topPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val bottomPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    /**
     * A height of 0 turns that edge's fade off.
     */
    fun setFadeHeights(top: Float, bottom: Float) {
        topFadeHeight = top
        bottomFadeHeight = bottom
        updateShaders()
    }

    fun onSizeChanged(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        updateShaders()
    }

    /**
     * Must be called while the layer holding the content is current, before it is restored.
     */
    fun apply(canvas: Canvas, width: Int, height: Int) {
        if (width != viewWidth || height != viewHeight) {
            onSizeChanged(width, height)
        }
        if (width <= 0 || height <= 0) return
        // With fades taller than half the view the two gradients overlap; each is clipped to its
        // half so the middle line is never faded twice.
        val half = height / 2f
        val top = topFadeHeight.coerceAtMost(half)
        val bottom = bottomFadeHeight.coerceAtMost(half)
        if (top > 0f) {
            canvas.drawRect(0f, 0f, width.toFloat(), top, topPaint)
        }
        if (bottom > 0f) {
            canvas.drawRect(0f, height - bottom, width.toFloat(), height.toFloat(), bottomPaint)
        }
    }

    private fun updateShaders() {
        if (viewHeight <= 0) return
        val half = viewHeight / 2f
        val top = topFadeHeight.coerceAtMost(half)
        val bottom = bottomFadeHeight.coerceAtMost(half)
        topPaint.shader = if (top > 0f) {
            LinearGradient(0f, 0f, 0f, top, clearColor, solidColor, Shader.TileMode.CLAMP)
        } else null
        bottomPaint.shader = if (bottom > 0f) {
            LinearGradient(
                0f, viewHeight - bottom, 0f, viewHeight.toFloat(),
                solidColor, clearColor, Shader.TileMode.CLAMP
            )
        } else null
    }
}
