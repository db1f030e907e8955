package com.jaltaria.rcloud.utils

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * 按钮点击的弹性缩放动画
 */
object ElasticAnimator {

    private const val PRESSED_SCALE = 0.85f
    private const val PRESS_DURATION = 80L
    private const val RELEASE_DURATION = 320L

    /**
     * Shrinks the view to 85% and lets it spring back past 1.0 to its normal size. Uses the view's
     * own property animator, so a tap during a running bounce cancels it and starts again from the
     * current scale instead of stacking.
     */
    fun start(view: View) {
        view.animate().cancel()
        view.animate()
            .scaleX(PRESSED_SCALE)
            .scaleY(PRESSED_SCALE)
            .setDuration(PRESS_DURATION)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(RELEASE_DURATION)
                    .setInterpolator(OvershootInterpolator(3f))
                    .start()
            }
            .start()
    }
}
