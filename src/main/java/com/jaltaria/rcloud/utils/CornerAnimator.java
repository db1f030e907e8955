/*
 * Gives a view a press effect. Touching down animates its scale to 0.9 over 180 ms, and lifting or
 * cancelling animates it back to the scale it had when bind was called. The touch listener only
 * starts animations and never consumes events, so the view's own click handling still runs.
 */
package com.jaltaria.rcloud.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.Fragment;

public final class CornerAnimator {
    private final float SCALE_FACTOR = 0.9F;
    private final long ANIMATION_DURATION = 180L;

    private final void animateScale(View view, float scaleX, float scaleY) {
        // Single-value ofFloat starts from the current scale, so a release during the shrink
        // reverses from wherever the view is.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scaleX);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scaleY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(this.ANIMATION_DURATION);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void bind(View view) {
        view.getClass();
        // Captured once as the restore target; scale changes made elsewhere later are not picked
        // up.
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        // Returning false leaves the long press unconsumed.
        view.setOnLongClickListener(v -> false);
        // 按下时缩小，抬起或取消时恢复原始缩放
        view.setOnTouchListener((touchedView, event) -> {
            int action = event.getAction();
            // Move events are ignored.
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    this.animateScale(view, scaleX, scaleY);
                }
            } else {
                float scale = this.SCALE_FACTOR;
                this.animateScale(view, scale, scale);
            }

            return false;
        });
    }

    public final void bindCardCornerRadiusAnimator(Fragment fragment, View view) {
        fragment.getClass(); view.getClass();
        this.bind(view);
    }
}
