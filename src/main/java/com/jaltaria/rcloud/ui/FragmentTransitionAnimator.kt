/*
 * Runs property animations on a view: a bouncing scale-in, a slide-up entrance, and a slide-down
 * fade-out. Each animation starts at once. When it ends, it resets the animated properties to
 * their rest values and then calls the optional callback. applyEnterAnimation is the slide-up
 * entrance with no callback.
 */
package com.jaltaria.rcloud.ui

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

object FragmentTransitionAnimator {
    fun animateScaleFrom(view: View, duration: Long = 300, onAnimationEnd: (() -> Unit)? = null) {
        // The scale is set before the animation starts, so the view never appears at normal size
        // first.
        view.scaleX = 1.8f
        view.scaleY = 1.8f
        // The scale goes from 1.8 to 1.0 at 60% of the duration, overshoots to 1.1 at 85%, and
        // ends at 1.0. With the default 300 ms, these points fall at 180 ms and 255 ms.
        val bounceKeyframesX = arrayOf(Keyframe.ofFloat(0f, 1.8f), Keyframe.ofFloat(0.6f, 1.0f), Keyframe.ofFloat(0.85f, 1.1f), Keyframe.ofFloat(1f, 1.0f))
        val bounceKeyframesY = arrayOf(Keyframe.ofFloat(0f, 1.8f), Keyframe.ofFloat(0.6f, 1.0f), Keyframe.ofFloat(0.85f, 1.1f), Keyframe.ofFloat(1f, 1.0f))
        val pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", *bounceKeyframesX)
        val pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", *bounceKeyframesY)
        val animX = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX).apply { this.duration = duration }
        val animY = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleY).apply { this.duration = duration }
        AnimatorSet().apply {
            playTogether(animX, animY)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Android also calls onAnimationEnd after a cancel, so a cancelled bounce
                    // still leaves the view at scale 1.
                    view.scaleX = 1.0f; view.scaleY = 1.0f; onAnimationEnd?.invoke()
                }
            })
            start()
        }
    }

    fun animateViewFromBottom(view: View, duration: Long = 300, onAnimationEnd: (() -> Unit)? = null) {
        // The offset is 10% of the current height; a height of 800 starts the view 80 px lower. A
        // view that has not been laid out has height 0, so it does not slide.
        val slideDistance = view.height * 0.1f
        view.translationY = slideDistance
        ObjectAnimator.ofFloat(view, "translationY", slideDistance, 0f).apply {
            this.duration = duration
            // A tension of 1.2 carries the view slightly past 0 before it settles.
            interpolator = android.view.animation.OvershootInterpolator(1.2f)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    view.translationY = 0f; onAnimationEnd?.invoke()
                }
            })
            start()
        }
    }

    fun animateViewToBottom(view: View, duration: Long = 250, onAnimationEnd: (() -> Unit)? = null) {
        // The offset is 15% of the height, so a height of 800 slides the view 120 px down.
        val slideDistance = view.height * 0.15f
        val slideAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f, slideDistance).apply { this.duration = duration }
        val fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply { this.duration = duration }
        AnimatorSet().apply {
            playTogether(slideAnimator, fadeAnimator)
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // The view is made fully visible at its original position before the callback
                    // runs, so a reused view is not left hidden or displaced.
                    view.translationY = 0f; view.alpha = 1f; onAnimationEnd?.invoke()
                }
            })
            start()
        }
    }

    fun applyEnterAnimation(view: View, duration: Long = 300) {
        animateViewFromBottom(view, duration, null)
    }
}
