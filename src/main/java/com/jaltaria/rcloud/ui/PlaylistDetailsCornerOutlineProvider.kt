/*
 * Gives a view an outline with its two left corners rounded by cornerRadiusPx and its right
 * corners square, rebuilt from the view's current size.
 */
package com.jaltaria.rcloud.ui

import android.annotation.SuppressLint
import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider

class PlaylistDetailsCornerOutlineProvider(
    private val cornerRadiusPx: Float
) : ViewOutlineProvider() {
    @SuppressLint("NewApi")
    override fun getOutline(view: View, outline: Outline) {
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        val left = 0f
        val top = 0f
        val right = width
        val bottom = height
        val r = cornerRadiusPx

        // Traced clockwise from the left edge: with r = 24 on a 300×200 view it curves from (0,
        // 24) to (24, 0), runs through (300, 0) and (300, 200) to (24, 200), then curves to (0,
        // 176).
        val path = Path().apply {
            moveTo(left, top + r)
            quadTo(left, top, left + r, top)
            lineTo(right, top)
            lineTo(right, bottom)
            lineTo(left + r, bottom)
            quadTo(left, bottom, left, bottom - r)
            close()
        }
        outline.setPath(path)
    }
}
