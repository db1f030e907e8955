/*
 * Draws a horizontal slider as three rectangles (full track, progress fill, square thumb), all
 * colored from one primary color, and maps a 0..1 thumb position to a value from 0 to maxValue.
 * The position changes through setPosition or setProgress, touch drags, or positionAnimator
 * frames, and each path writes thumbPosition and currentValue together. A press near the thumb
 * starts a drag and animates the track and thumb to their expanded sizes; the release animates
 * them back. A press elsewhere animates toward the touch point. Slider listeners hear about drags
 * and setProgress, while animator frames reach only the position listener.
 */
package com.jaltaria.rcloud.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.jaltaria.rcloud.R;

import unnamed.SliderAnimatorUpdateListener;
import unnamed.ArgChecks;

public class SliderView extends View {
    /**
     * Default sizes in dp. dpToPx converts them when the matching XML attribute is absent.
     */
    private static final int DEFAULT_NORMAL_TRACK_HEIGHT_DP = 6;
    private static final int DEFAULT_EXPANDED_TRACK_HEIGHT_DP = 8;
    private static final int DEFAULT_NORMAL_THUMB_SIZE_DP = 6;
    private static final int DEFAULT_EXPANDED_THUMB_SIZE_DP = 12;

    /**
     * Resolved pixel sizes for the collapsed and expanded states. The size animators run between
     * them.
     */
    private final float normalTrackHeight;
    private final float expandedTrackHeight;
    private final float normalThumbSize;
    private final float expandedThumbSize;

    /**
     * Live sizes read by onDraw. They start at the normal sizes and are rewritten on animator
     * frames; thumbWidth and thumbHeight are always set equal, so the thumb is square.
     */
    private float trackHeight;
    private float thumbWidth;
    private float thumbHeight;
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint thumbPaint;
    private float thumbPosition = 0f;  // 0-1范围
    private int primaryColor = Color.BLUE; // 默认颜色
    private ValueAnimator trackHeightAnimator;
    private ValueAnimator thumbSizeAnimator;
    private ValueAnimator positionAnimator;
    /**
     * True only from an ACTION_DOWN inside the thumb's touch margin until the next UP or CANCEL.
     * While it is set, ACTION_MOVE moves the thumb and animateToPosition does nothing.
     */
    private boolean isDragging = false;

    /**
     * Every method that moves the thumb keeps currentValue equal to thumbPosition * maxValue.
     */
    private float maxValue = 100f; // 最大值
    private float currentValue = 0f; // 当前值
    private OnPositionChangeListener listener;
    private OnSliderChangeListener mOnSliderChangeListener;

    /**
     * Receives the 0..1 position, including every positionAnimator frame.
     */
    public interface OnPositionChangeListener {
        void onPositionChanged(float position);
    }

    /**
     * fromUser is true for drag moves and false from setProgress. Start and stop are called on
     * every DOWN and on every UP or CANCEL, even when the press misses the thumb.
     */
    public interface OnSliderChangeListener {
        void onStartTrackingTouch(SliderView slider);
        void onProgressChanged(SliderView slider, float value, boolean fromUser);
        void onStopTrackingTouch(SliderView slider);
    }




    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read first because the final size fields must be assigned here and
     * setProgress needs maxValue. init() then builds the paints and animators. No listener can be
     * attached yet, so the callbacks from setProgress reach nobody.
     */
    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SliderView);
        try {
            primaryColor = typedArray.getColor(R.styleable.SliderView_primaryColor, Color.BLUE);
            normalTrackHeight = typedArray.getDimension(
                    R.styleable.SliderView_normalTrackHeight,
                    dpToPx(DEFAULT_NORMAL_TRACK_HEIGHT_DP));
            expandedTrackHeight = typedArray.getDimension(
                    R.styleable.SliderView_expandedTrackHeight,
                    dpToPx(DEFAULT_EXPANDED_TRACK_HEIGHT_DP));
            normalThumbSize = typedArray.getDimension(
                    R.styleable.SliderView_normalThumbSize,
                    dpToPx(DEFAULT_NORMAL_THUMB_SIZE_DP));
            expandedThumbSize = typedArray.getDimension(
                    R.styleable.SliderView_expandedThumbSize,
                    dpToPx(DEFAULT_EXPANDED_THUMB_SIZE_DP));
            trackHeight = normalTrackHeight;
            thumbHeight = normalThumbSize;
            thumbWidth = normalThumbSize;
            // maxValue is read before the progress attribute so that setProgress clamps against
            // the XML maximum: maxValue 50 with progress 80 gives currentValue 50 and
            // thumbPosition 1.
            maxValue = typedArray.getFloat(R.styleable.SliderView_maxValue, 100f);
            float initialProgress = typedArray.getFloat(R.styleable.SliderView_progress, 0f);
            setProgress(initialProgress);
        } finally {
            typedArray.recycle();
        }
        init();
    }




    /**
     * Rounds to whole pixels: 6dp at density 2.625 is 15.75, stored as 16.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Must run after the size fields are set, because the size animators take the normal and
     * expanded sizes as their first range. The touch handler later replaces that range through
     * setFloatValues.
     */
    private void init() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updateColors();




        trackHeightAnimator = ValueAnimator.ofFloat(normalTrackHeight, expandedTrackHeight);
        trackHeightAnimator.setDuration(200);
        trackHeightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        trackHeightAnimator.addUpdateListener(new SliderAnimatorUpdateListener(this, 0));
        thumbSizeAnimator = ValueAnimator.ofFloat(normalThumbSize, expandedThumbSize);
        thumbSizeAnimator.setDuration(200);
        thumbSizeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        thumbSizeAnimator.addUpdateListener(new SliderAnimatorUpdateListener(this, 1));

        // animateToPosition sets new start and end values before each run.
        positionAnimator = ValueAnimator.ofFloat(0f, 1f);
        positionAnimator.setDuration(300);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        positionAnimator.addUpdateListener(new SliderAnimatorUpdateListener(this, 2));
    }

    // Entry points used by SliderAnimatorUpdateListener
    public static void applyThumbSizeUpdate(SliderView view, ValueAnimator animation) {
        view.updateThumbSize(animation);
    }

    public static void applyTrackHeightUpdate(SliderView view, ValueAnimator animation) {
        view.updateTrackHeight(animation);
    }

    public static void applyPositionUpdate(SliderView view, ValueAnimator animation) {
        view.updatePosition(animation);
    }

    private void updateTrackHeight(ValueAnimator animation) {
        trackHeight = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void updateThumbSize(ValueAnimator animation) {
        thumbWidth = (float) animation.getAnimatedValue();
        thumbHeight = thumbWidth;
        invalidate();
    }

    /**
     * Writes the position and value on each animation frame. Only the position listener is told,
     * so OnSliderChangeListener gets no progress callback for animated moves.
     */
    private void updatePosition(ValueAnimator animation) {
        thumbPosition = (float) animation.getAnimatedValue();
        currentValue = thumbPosition * maxValue;
        if (listener != null) {
            listener.onPositionChanged(thumbPosition);
        }
        invalidate();
    }

    /**
     * The thumb uses primaryColor unchanged. Progress and track keep its RGB with a scaled-down
     * alpha, so an opaque color (alpha 255) gives progress alpha 127 and track alpha 76, and the
     * fill drawn over the track shows stronger.
     */
    private void updateColors() {
        // 更新滑块颜色
        thumbPaint.setColor(primaryColor);

        // 更新进度条颜色（使用50%透明度的主色）
        int progressAlpha = (int) (Color.alpha(primaryColor) * 0.5f);
        int progressColor = Color.argb(
                progressAlpha,
                Color.red(primaryColor),
                Color.green(primaryColor),
                Color.blue(primaryColor)
        );
        progressPaint.setColor(progressColor);

        // 更新轨道颜色（使用30%透明度的主色）
        int trackAlpha = (int) (Color.alpha(primaryColor) * 0.3f);
        int trackColor = Color.argb(
                trackAlpha,
                Color.red(primaryColor),
                Color.green(primaryColor),
                Color.blue(primaryColor)
        );
        trackPaint.setColor(trackColor);
    }


    /**
     * Clamps to 0..maxValue before dividing, so with maxValue 100 a target of 150 animates to
     * position 1 and -5 to position 0. currentValue then changes frame by frame through
     * updatePosition.
     */
    public void animateProgress(float targetValue) {
        // 1. 将目标值转换为0-1范围的position
        float clampedValue = Math.max(0, Math.min(maxValue, targetValue));
        float targetPosition = clampedValue / maxValue;

        // 2. 调用动画方法
        animateToPosition(targetPosition);
    }

    /**
     * Ignored during a drag so the finger keeps control. Starting from the current thumbPosition
     * lets a new target interrupt a running animation without a jump.
     */
    private void animateToPosition(float targetPosition) {
        if (isDragging) {
            return;
        }
        // Cancel any existing animation
        if (positionAnimator.isRunning()) {
            positionAnimator.cancel();
        }
        // Start new animation
        positionAnimator.setFloatValues(thumbPosition, targetPosition);
        positionAnimator.start();
    }



    public float getMaxValue() {
        return maxValue;
    }

    public float getPosition() {
        return thumbPosition;
    }

    public float getProgress(){
        return  currentValue;
    }

    /**
     * The thumb's left edge is scaled by width minus thumbWidth, which keeps it inside the view at
     * position 1, while the fill reaches the full width. For width 400, thumb 12 and position 0.5,
     * the fill ends at 200 and the thumb spans 194..206. Track and thumb are centered vertically,
     * so expansion grows in both directions.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = 0;
        float right = getWidth();
        float trackTop = (getHeight() - trackHeight) / 2f;
        float trackBottom = trackTop + trackHeight;

        // 绘制轨道
        canvas.drawRect(left, trackTop, right, trackBottom, trackPaint);

        // 绘制进度
        float progressRight = getWidth() * thumbPosition;
        canvas.drawRect(left, trackTop, progressRight, trackBottom, progressPaint);

        // 绘制滑块
        float thumbLeft = (getWidth() - thumbWidth) * thumbPosition;
        float thumbTop = (getHeight() - thumbHeight) / 2f;

        canvas.drawRect(thumbLeft, thumbTop,
                thumbLeft + thumbWidth, thumbTop + thumbHeight, thumbPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured to fit the expanded sizes. The size animators only call invalidate(), so this
        // height is not recomputed while they run.
        int height = (int) Math.ceil(Math.max(Math.max(thumbHeight, trackHeight),
                Math.max(expandedThumbSize, expandedTrackHeight)));
        // At density 2 the defaults make the 24px expanded thumb the largest size. resolveSize
        // then lets an exact or smaller parent limit replace it.
        setMeasuredDimension(widthMeasureSpec, resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamped, so a drag past either end pins the thumb: width 500 and x -30 give 0.
        float x = event.getX();
        float position = Math.max(0, Math.min(1, x / getWidth()));

        switch (event.getAction()) {
            // Stops any position animation first, then chooses drag or jump. The hit area is the
            // thumb plus 20dp on each side: width 1000, thumbWidth 12 and position 0.5 put
            // thumbLeft at 494, so at density 2 any x from 454 to 546 starts a drag.
            case MotionEvent.ACTION_DOWN:
                // Cancel any ongoing animation
                if (positionAnimator.isRunning()) {
                    positionAnimator.cancel();
                }
                // Notify on start tracking touch
                if (mOnSliderChangeListener != null) {
                    mOnSliderChangeListener.onStartTrackingTouch(this);
                }

                // Check if touch is on slider
                float thumbLeft = (getWidth() - thumbWidth) * thumbPosition;
                float touchMargin = dpToPx(20);
                if (x >= thumbLeft - touchMargin && x <= thumbLeft + thumbWidth + touchMargin) {
                    isDragging = true;

                    // Start expansion animation
                    trackHeightAnimator.setFloatValues(trackHeight, expandedTrackHeight);
                    trackHeightAnimator.start();
                    thumbSizeAnimator.setFloatValues(thumbWidth, expandedThumbSize);
                    thumbSizeAnimator.start();
                } else {
                    // Touch outside slider - animate to touch position
                    isDragging = false;
                    // A press off the thumb animates there only while the finger is down.
                    // ACTION_UP cancels the animation and jumps to the release point.
                    animateToPosition(position);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Ignored unless the press began on the thumb, so an off-thumb press never drags.
                if (isDragging) {
                    thumbPosition = position;
                    currentValue = thumbPosition * maxValue;


                    if (listener != null) {
                        listener.onPositionChanged(thumbPosition);
                    }


                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onProgressChanged(this, currentValue, true);
                    }

                    invalidate();

                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // setPosition notifies neither listener, so a jump to the touch point ends without
                // an onProgressChanged call.
                if (!isDragging) {
                    // Was an outside touch - update position immediately
                    positionAnimator.cancel();
                    setPosition(position);
                }

                // Notify stop tracking
                if (mOnSliderChangeListener != null) {
                    mOnSliderChangeListener.onStopTrackingTouch(this);
                }
                // The collapse also starts from the live sizes, matching the expansion in
                // ACTION_DOWN.
                if (isDragging) {
                    // Start collapse animation
                    trackHeightAnimator.setFloatValues(trackHeight, normalTrackHeight);
                    trackHeightAnimator.start();
                    thumbSizeAnimator.setFloatValues(thumbWidth, normalThumbSize);
                    thumbSizeAnimator.start();
                    isDragging = false;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }


    }

    /**
     * Recomputes all three paints, because the track and progress colors are derived from this
     * one.
     */
    public void setPrimaryColor(int color) {
        this.primaryColor = color;
        updateColors();
        invalidate();
    }



    /**
     * Clamps to 0..1 and derives the value, but calls no listener, unlike setProgress. It does not
     * stop a running positionAnimator, whose next frame overwrites this position.
     */
    public void setPosition(float position) {
        thumbPosition = Math.max(0, Math.min(1, position));
        currentValue = thumbPosition *maxValue;

        invalidate();
    }

    /**
     * Clamps to 0..maxValue and derives the position: maxValue 200 and value 50 give 0.25. Both
     * listeners are notified, the slider listener with fromUser false, even when the value did not
     * change.
     */
    public void setProgress(float value) {
        currentValue = Math.max(0, Math.min(maxValue, value));
        thumbPosition = currentValue / maxValue;

        invalidate();

        if (listener != null){
            listener.onPositionChanged(thumbPosition);
        }
        if (mOnSliderChangeListener != null) {
            mOnSliderChangeListener.onProgressChanged(this, currentValue, false);
        }
    }



    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        this.mOnSliderChangeListener = listener;
    }

    /**
     * A non-positive maximum is reported through ArgChecks.illegalArgument and the old maximum
     * stays. Otherwise the stored value is reapplied against the new maximum: value 80 with a new
     * max of 40 becomes 40 at position 1, and value 20 with a max of 200 stays 20 at position 0.1.
     */
    public void setMaxValue(float maxValue) {
        if (maxValue <= 0) {
            ArgChecks.illegalArgument("最大值必须大于0");
            return;
        }
        this.maxValue = maxValue;
        // 重新计算当前进度对应的位置
        setProgress(currentValue);
    }

}
