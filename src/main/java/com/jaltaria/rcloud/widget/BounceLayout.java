/*
 * Lets its content be dragged downward with a finger and then springs it back to rest, reporting
 * the offset as it goes. onInterceptTouchEvent watches gestures that children would otherwise
 * receive and takes over once a downward move passes the touch slop. onTouchEvent then turns
 * finger movement into a damped translationY. Releasing runs springBack, which animates the offset
 * back to 0. isDragging and isBouncing are the shared state: interception refuses new drags while
 * a bounce runs, and onTouchEvent handles events itself only while one of them is set. The
 * listener gets onPull for every drag step and every animation frame, then onBounceEnd.
 */
package com.jaltaria.rcloud.widget;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * 功能说明：弹跳包裹布局
 * <p>
 * onPull 回调当前下拉距离
 */
public final class BounceLayout extends FrameLayout {

    /**
     * Id of the pointer whose Y drives the drag. It is handed to another finger when this one
     * lifts, and reset to INVALID_POINTER_ID when the gesture ends.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Current spring-back animation. It is kept so that a new bounce or a new touch can cancel it.
     */
    private ValueAnimator bounceAnimator;

    // 下拉阻尼系数
    private float bounceDamping = 0.4f;

    private OnBounceListener bounceListener;

    /**
     * True from the start of springBack until its animator ends or is cancelled.
     */
    private boolean isBouncing;

    /**
     * Set once interception has claimed a downward drag. It is cleared on up or cancel.
     */
    private boolean isDragging;

    // 是否启用弹跳效果
    private boolean isEnabled = true;

    /**
     * Y of the active pointer at the last applied step. Each move measures its delta from here.
     */
    private float lastY;

    private int maximumVelocity;

    // 最大可拉伸距离 (像素)
    private int maxPullDistance;

    private int minimumVelocity;

    private float springDampingRatio = 0.5f;

    private float springStiffness = 300f;

    private VelocityTracker velocityTracker;

    /**
     * offset is the current translationY in pixels; the current maximum pull distance is passed
     * along with it.
     */
    public interface OnBounceListener {
        void onPull(float offset, int maxPullDistance);

        void onBounceEnd();
    }

    public BounceLayout(Context context) {
        this(context, null, 0);
    }

    public BounceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BounceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Defaults to 30% of the screen height, so a 2400px-tall display gives 720px.
        maxPullDistance = (int) (getResources().getDisplayMetrics().heightPixels * 0.3f);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (!isEnabled) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastY = event.getY(0);
                isDragging = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                if (velocityTracker != null) velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                activePointerId = event.getPointerId(index);
                lastY = event.getY(index);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) velocityTracker.addMovement(event);
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) {
                    pointerIndex = 0;
                    activePointerId = event.getPointerId(pointerIndex);
                }
                final float currentY = event.getY(pointerIndex);
                final float dy = currentY - lastY;
                // Only a downward move (dy > 0) larger than the touch slop, made while no bounce
                // is running, is stolen from the children. lastY is reset so the slop distance
                // itself is not added to the translation.
                if (Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dy > 0 && !isBouncing) {
                    isDragging = true;
                    lastY = currentY;
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // When the active finger lifts, tracking moves to the other remaining finger
                    // and lastY resyncs to it, so the offset does not jump.
                    final int newIndex = (pointerIndex == 0) ? 1 : 0;
                    if (event.getPointerCount() > newIndex) {
                        activePointerId = event.getPointerId(newIndex);
                        lastY = event.getY(newIndex);
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // With no drag and no bounce in progress, events get the plain FrameLayout handling.
        if (!isDragging && !isBouncing) return super.onTouchEvent(event);

        if (velocityTracker != null) velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastY = event.getY(0);
                // Cancelling the running animator also runs its end listener, which snaps the
                // offset to 0 and clears isBouncing.
                if (bounceAnimator != null) bounceAnimator.cancel();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                activePointerId = event.getPointerId(index);
                lastY = event.getY(index);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (isDragging) {
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) {
                        pointerIndex = 0;
                        activePointerId = event.getPointerId(pointerIndex);
                    }
                    final float currentY = event.getY(pointerIndex);
                    float dy = currentY - lastY;
                    final float ratio = getTranslationY() / maxPullDistance;
                    // Resistance grows as the pull lengthens. With max 600 at offset 0, damping is
                    // 0.4, so a 50px finger move gives 20px. At offset 300 the factor is 0.9, so
                    // damping is 0.36 and the same move gives 18px. Inside the 0 to 2×max band the
                    // factor stays between 0.6 and 1.
                    final float damping = bounceDamping * Math.max(0.1f, 1 - ratio * 0.2f);
                    dy *= damping;
                    final float newTranslation = getTranslationY() + dy;
                    // A step that would leave the 0 to 2×max band is dropped whole, and lastY is
                    // not advanced. The next move is then measured from the older position.
                    if (newTranslation < 0 || newTranslation > maxPullDistance * 2f) break;
                    setTranslationY(newTranslation);
                    lastY = currentY;
                    if (bounceListener != null)
                        bounceListener.onPull(getTranslationY(), maxPullDistance);
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    final int newIndex = (pointerIndex == 0) ? 1 : 0;
                    if (event.getPointerCount() > newIndex) {
                        activePointerId = event.getPointerId(newIndex);
                        lastY = event.getY(newIndex);
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float velocity = 0;
                // The velocity is in pixels per second, capped at the system maximum fling
                // velocity.
                if (velocityTracker != null) velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                if (velocityTracker != null) velocity = velocityTracker.getYVelocity();

                // Only a release that ends a drag starts the spring back. An up during a bounce
                // just clears the tracking state.
                if (isDragging) {
                    isDragging = false;
                    springBack(velocity);
                }
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = null;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
            }
            break;
        }
        // Once dragging or bouncing, the whole gesture is consumed here.
        return true;
    }

    public void setBounceDamping(float bounceDamping) {
        this.bounceDamping = bounceDamping;
    }

    public void setBounceEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setMaxPullDistance(int maxPullDistance) {
        this.maxPullDistance = maxPullDistance;
    }

    public void setMaxPullDistanceDp(float maxPullDistanceDp) {
        this.maxPullDistance = (int) (maxPullDistanceDp * getResources().getDisplayMetrics().density);
    }

    public void setOnBounceListener(OnBounceListener listener) {
        this.bounceListener = listener;
    }

    public void setSpringDampingRatio(float ratio) {
        this.springDampingRatio = ratio;
    }

    public void setSpringStiffness(float stiffness) {
        this.springStiffness = stiffness;
    }

    /**
     * 主动触发一次弹跳
     */
    public void triggerBounce() {
        if (!isBouncing) {
            // Jumps straight to the full pull distance and animates back from there. The call does
            // nothing while a bounce is already running.
            setTranslationY(maxPullDistance);
            springBack(0);
        }
    }

    private void springBack(final float initialVelocity) {
        isBouncing = true;

        // The start offset is read before any earlier animator is cancelled, because that
        // animator's end listener resets translationY to 0.
        final float start = getTranslationY();
        if (bounceAnimator != null) bounceAnimator.cancel();

        bounceAnimator = ValueAnimator.ofFloat(start, 0);
        bounceAnimator.setDuration(400);

        // Each frame applies the animated value and reports it through onPull, so listeners see
        // the release the same way they saw the drag.
        bounceAnimator.addUpdateListener(animation -> {
            setTranslationY((float) animation.getAnimatedValue());
            if (bounceListener != null) bounceListener.onPull(getTranslationY(), maxPullDistance);
        });

        bounceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs when the animation finishes and also when it is cancelled. It forces the
                // offset to exactly 0 and notifies onBounceEnd.
                isBouncing = false;
                setTranslationY(0);
                if (bounceListener != null) bounceListener.onBounceEnd();
            }
        });

        bounceAnimator.start();
    }
}
