/*
 * Draws a horizontally scrollable ruler of minute values from minMinutes to maxMinutes in steps of
 * stepMinutes, with the selected value under a fixed center line and its label above. offsetX is
 * the one piece of scroll state: each step is pxPerStep pixels, and the value whose tick sits
 * under the center is the current one. The GestureDetector moves offsetX directly for drags and
 * starts the OverScroller for flings. computeScroll copies scroller positions into offsetX and,
 * once the scroller finishes, snaps to the nearest step. Gestures, snapping and setCurrentMinutes
 * report changes through onTimeChangedListener, and both edges fade out by erasing inside an
 * offscreen layer.
 */
package com.jaltaria.rcloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceColorManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ArgChecks;

public final class TimeScaleView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Raw pixels, not dp. Offsets, tick spacing and the scroll range all scale with it.
     */
    private float pxPerStep = 40f;
    private float offsetX = 0f;
    private int minMinutes = 5;
    private int maxMinutes = 120;
    private int stepMinutes = 5;
    /**
     * Count of step intervals, so ticks cover totalSteps + 1 values. With the defaults it is (120
     * - 5) / 5 = 23.
     */
    private int totalSteps;
    private int currentMinutes = 15;
    /**
     * Faded edge widths of 40dp, used both for the shaders in onSizeChanged and for the erase
     * rectangles in onDraw.
     */
    private final float leftFadeWidth;
    private final float rightFadeWidth;
    private final Paint leftFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rightFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Called with the new minutes value; when it is null, changes are not reported.
     */
    private Function1<? super Integer, Unit> onTimeChangedListener;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    public TimeScaleView(Context context) {
        this(context, null, 0, 6, null);
    }

    public TimeScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    /**
     * Bit 2 of mask replaces attrs with null and bit 4 replaces defStyleAttr with 0. Mask 6 from
     * the one-argument form drops both, and mask 4 keeps only attrs.
     */
    public TimeScaleView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    /**
     * Stroke widths and text sizes are in raw pixels. After the paints and gestures are set up,
     * totalSteps and the first offset come from the default range: currentMinutes 15 gives (15 -
     * 5) / 5 * 40 = 80.
     */
    public TimeScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(6f);
        linePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        centerLinePaint.setColor(TraceColorManager.INSTANCE.getColor("colorPrimary", ContextCompat.getColor(context, R.color.translucent_0)));
        centerLinePaint.setStrokeWidth(8f);
        centerLinePaint.setStrokeCap(Paint.Cap.ROUND);

        currentTextPaint.setColor(TraceColorManager.INSTANCE.getColor("text_level1", ContextCompat.getColor(context, R.color.t_0)));
        currentTextPaint.setTextSize(65f);
        currentTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        tickTextPaint.setColor(Color.DKGRAY);
        tickTextPaint.setTextSize(34f);
        tickTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        pxPerStep = 40f;


        leftFadeWidth = 40f * getResources().getDisplayMetrics().density;
        rightFadeWidth = 40f * getResources().getDisplayMetrics().density;

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Touching down stops a fling or snap in progress, so the finger takes over at the
            // current offset.
            @Override
            public boolean onDown(MotionEvent e) {
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                return true;
            }

            // distanceX is the previous x minus the current x, so a leftward drag makes it
            // positive, raises offsetX and brings later minutes to the center. The offset is
            // clamped at each step, and the callback fires only when the rounded minutes change.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                offsetX = offsetX + distanceX;
                clampOffset();
                invalidate();
                notifyTimeChanged();
                return true;
            }

            // Velocity is negated because offsetX moves opposite to the finger. The fling is
            // bounded by the offset range and truncated to int for the scroller, and computeScroll
            // plays it out.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(
                        (int) offsetX,
                        0,
                        (int) (-velocityX),
                        0,
                        (int) minOffset(),
                        (int) maxOffset(),
                        0, 0
                );
                invalidate();
                return true;
            }
        });


        totalSteps = (maxMinutes - minMinutes) / stepMinutes;

        currentMinutes = Math.min(Math.max(currentMinutes, minMinutes), maxMinutes);
        offsetX = minutesToOffset(currentMinutes);

        updateColors();
    }


    /**
     * Divides as integers before scaling, so a value between steps maps to the step below: with
     * min 5, step 5 and 40px, 17 minutes gives 12 / 5 = 2 steps, which is offset 80.
     */
    private float minutesToOffset(int minutes) {
        return ((minutes - this.minMinutes) / this.stepMinutes) * this.pxPerStep;
    }

    public Function1<? super Integer, Unit> getOnTimeChangedListener() {
        return this.onTimeChangedListener;
    }

    public void setOnTimeChangedListener(Function1<? super Integer, Unit> onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    public int getMinMinutes() {
        return this.minMinutes;
    }

    /**
     * Each setter recomputes the range at once against the other fields' current values, so
     * setting min to 30 while current is 15 moves current to 30 before any later setMaxMinutes
     * runs.
     */
    public void setMinMinutes(int minMinutes) {
        this.minMinutes = minMinutes;
        this.recomputeRange();
    }

    public int getMaxMinutes() {
        return this.maxMinutes;
    }

    public void setMaxMinutes(int maxMinutes) {
        this.maxMinutes = maxMinutes;
        this.recomputeRange();
    }

    public int getStepMinutes() {
        return this.stepMinutes;
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes;
        this.recomputeRange();
    }

    /**
     * Unlike setCurrentMinutes, this clamps currentMinutes without calling the listener. It moves
     * offsetX without stopping a running scroller, whose next frame overwrites it.
     */
    private void recomputeRange() {
        this.totalSteps = (this.maxMinutes - this.minMinutes) / this.stepMinutes;
        this.currentMinutes = Math.min(Math.max(this.currentMinutes, this.minMinutes), this.maxMinutes);
        this.offsetX = this.minutesToOffset(this.currentMinutes);
        this.invalidate();
    }

    public int getCurrentMinutes() {
        return this.currentMinutes;
    }

    /**
     * Clamps and jumps straight to the matching offset, and the listener is called even if the
     * value is unchanged. The offset rounds down to a whole step, so 17 sits at the 15 tick while
     * currentMinutes stays 17 until a gesture recomputes it.
     */
    public void setCurrentMinutes(int value) {
        this.currentMinutes = Math.min(Math.max(value, this.minMinutes), this.maxMinutes);
        this.offsetX = this.minutesToOffset(this.currentMinutes);
        this.invalidate();
        Function1<? super Integer, Unit> callback = this.onTimeChangedListener;
        if (callback != null) {
            callback.invoke(this.currentMinutes);
        }

    }

    /**
     * Derives the minutes under the center from the live offset and reports only real changes, so
     * scroll and fling frames don't repeat a value.
     */
    private void notifyTimeChanged() {
        int newMinutes = this.offsetToMinutes(this.offsetX);
        if (newMinutes != this.currentMinutes) {
            this.currentMinutes = newMinutes;
            Function1<? super Integer, Unit> callback = this.onTimeChangedListener;
            if (callback != null) {
                callback.invoke(newMinutes);
            }

        }
    }

    private void clampOffset() {
        this.offsetX = Math.min(Math.max(this.offsetX, this.minOffset()), this.maxOffset());
    }

    /**
     * The range runs from 0 (minMinutes under the center) to totalSteps * pxPerStep (the last
     * step), which is 0..920 with the defaults.
     */
    private float minOffset() {
        return 0f;
    }

    private float maxOffset() {
        return this.totalSteps * this.pxPerStep;
    }

    /**
     * Rounds the offset to a step and animates there over 150ms with startScroll, and
     * computeScroll moves offsetX along the way. The listener gets the target at once. Offset 95
     * with 40px steps rounds 2.375 to 2, so it scrolls -15px to 80 and selects 15 minutes.
     */
    private void alignToNearestStep() {
        int targetMinutes = this.offsetToMinutes(this.offsetX);
        float targetOffset = this.minutesToOffset(targetMinutes);
        this.scroller.startScroll((int) this.offsetX, 0, (int) (targetOffset - this.offsetX), 0, 150);
        this.invalidate();
        if (this.currentMinutes != targetMinutes) {
            this.currentMinutes = targetMinutes;
            Function1<? super Integer, Unit> callback = this.onTimeChangedListener;
            if (callback != null) {
                callback.invoke(targetMinutes);
            }

        }
    }

    /**
     * The colors are copied into the paints, so a later theme color change shows only after this
     * runs again.
     */
    public void updateColors() {
        this.centerLinePaint.setColor(TraceColorManager.INSTANCE.getColor("colorPrimary", ContextCompat.getColor(this.getContext(), R.color.translucent_0)));
        this.currentTextPaint.setColor(TraceColorManager.INSTANCE.getColor("text_level1", ContextCompat.getColor(this.getContext(), R.color.t_0)));
        invalidate();
    }

    /**
     * Rounds to the nearest step, then clamps to min..max: with min 5, step 5 and 40px, offset 100
     * is 2.5 steps, rounded to 3, giving 20 minutes. A NaN step count goes to
     * ArgChecks.illegalArgument, and 0 is returned after it.
     */
    private int offsetToMinutes(float offset) {
        float steps = offset / this.pxPerStep;
        if (Float.isNaN(steps)) {
            ArgChecks.illegalArgument("Cannot round NaN value.");
            return 0;
        } else {
            int roundedSteps = Math.round(steps);
            int minutes = (roundedSteps * this.stepMinutes) + this.minMinutes;
            return Math.min(Math.max(minutes, this.minMinutes), this.maxMinutes);
        }
    }

    /**
     * Each active frame copies the scroller's x into offsetX, clamps it and reports changed
     * minutes. A finished scroller is snapped with alignToNearestStep; an overscrolled one stops
     * asking for frames. Otherwise postInvalidateOnAnimation asks for the next frame.
     */
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            this.offsetX = (float) this.scroller.getCurrX();
            this.clampOffset();
            this.invalidate();
            this.notifyTimeChanged();
            if (this.scroller.isFinished() || this.scroller.isOverScrolled()) {
                if (this.scroller.isFinished()) {
                    this.alignToNearestStep();
                }

                return;
            }

            this.postInvalidateOnAnimation();
        }

    }

    /**
     * Builds the fade shaders only for a non-empty size. The left shader runs from opaque black at
     * x 0 to transparent at leftFadeWidth. The right shader runs from transparent to opaque black
     * at w, with its start held at 0 when the view is narrower than the fade.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            LinearGradient leftShader = new LinearGradient(0.0F, 0.0F, this.leftFadeWidth, 0.0F, -16777216, 0, Shader.TileMode.CLAMP);
            this.leftFadePaint.setShader((Shader) leftShader);
            float startX = (float) w - this.rightFadeWidth;
            if (startX < 0.0F) {
                startX = 0.0F;
            }

            LinearGradient rightShader = new LinearGradient(startX, 0.0F, (float) w, 0.0F, 0, -16777216, Shader.TileMode.CLAMP);
            this.rightFadePaint.setShader((Shader) rightShader);
        }

    }

    /**
     * Drawing happens in an offscreen layer, so the DST_OUT fade rectangles erase only what this
     * view drew and let the parent show through at the edges.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = (float) this.getWidth() / 2.0F;
        float lineY = (float) this.getHeight() * 0.52F;
        int saveCount = canvas.saveLayer(0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight(), (Paint) null);
        int minutes = this.currentMinutes;
        String label = minutes + " 分钟";
        canvas.drawText(label, centerX, (float) this.getHeight() * 0.2F, this.currentTextPaint);
        int totalSteps = this.totalSteps;
        if (0 <= totalSteps) {
            int m = 0;

            while (true) {
                int value = this.minMinutes + (this.stepMinutes * m);
                // The value at offsetX lands on centerX, and other ticks sit one pxPerStep apart
                // from it. Ticks more than 100px outside the view are skipped, but the loop still
                // visits every value.
                float x = this.minutesToOffset(value) - this.offsetX + centerX;
                if (!(x < -100.0F) && !(x > (float) this.getWidth() + 100)) {
                    // Multiples of 15 get a long 90px tick with a label below; other values get a
                    // 50px tick. Stepping by 5 from 5 marks 15, 30, 45 and so on.
                    boolean minor = !(value % 15 == 0);
                    float tick = minor ? 50.0F : 90.0F;
                    float half = tick / (float) 2;
                    canvas.drawLine(x, lineY - half, x, lineY + half, this.linePaint);
                    if (!minor) {
                        canvas.drawText(value + "m", x, lineY + half + 80.0F, this.tickTextPaint);
                    }
                }
                if (m == totalSteps) {
                    break;
                }
                m++;
            }
        }

        canvas.drawLine(centerX, lineY - 80.0F, centerX, lineY + 80.0F, this.centerLinePaint);
        // DST_OUT removes layer pixels in proportion to the fade paint's alpha, so the opaque end
        // of each gradient erases fully.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        if (this.leftFadeWidth > 0.0F && this.leftFadePaint.getShader() != null) {
            this.leftFadePaint.setXfermode(xfermode);
            float w = this.leftFadeWidth > (float) this.getWidth() ? (float) this.getWidth() : this.leftFadeWidth;
            canvas.drawRect(0.0F, 0.0F, w, (float) this.getHeight(), this.leftFadePaint);
            this.leftFadePaint.setXfermode(null);
        }

        if (this.rightFadeWidth > 0.0F && this.rightFadePaint.getShader() != null) {
            float startX = (float) this.getWidth() - this.rightFadeWidth;
            if (startX < 0.0F) {
                startX = 0.0F;
            }

            this.rightFadePaint.setXfermode(xfermode);
            canvas.drawRect(startX, 0.0F, (float) this.getWidth(), (float) this.getHeight(), this.rightFadePaint);
            this.rightFadePaint.setXfermode(null);
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * Width always takes the spec's size. Height is 130dp, capped by the limit under AT_MOST
     * (-2147483648), taken as given under EXACTLY (1073741824), and used unchanged otherwise. At
     * density 2 that is 260, so an AT_MOST limit of 200 gives 200.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredHeight = (int) (130.0F * this.getResources().getDisplayMetrics().density);
        int measuredHeight;
        switch (heightMode) {
            case -2147483648:
                measuredHeight = Math.min(desiredHeight, heightSize);
                break;
            case 1073741824:
                measuredHeight = heightSize;
                break;
            default:
                measuredHeight = desiredHeight;
        }

        this.setMeasuredDimension(widthSize, measuredHeight);
    }

    /**
     * The detector sees every event first. If it doesn't report ACTION_UP as handled, as after a
     * slow drag or a tap, the offset snaps at once; after a fling onFling returns true and
     * computeScroll does the snap. Returning true keeps the rest of the gesture coming here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            this.alignToNearestStep();
        }

        return true;
    }
}
