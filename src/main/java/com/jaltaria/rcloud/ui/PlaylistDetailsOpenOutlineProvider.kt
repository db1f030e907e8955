/*
 * Gives a view a plain rectangular outline that covers its full current width and height.
 */
package com.jaltaria.rcloud.ui

import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider

class PlaylistDetailsOpenOutlineProvider: ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        val left = 0f
        val top = 0f
        val right = width
        val bottom = height
        val path = Path().apply {
            moveTo(left, top)
            lineTo(right, top)
            lineTo(right, bottom)
            lineTo(left, bottom)
            close()
        }

        // The float size is truncated back to whole pixels for setRect.
        outline.setRect(0, 0, width.toInt(), height.toInt())
    }
}
