/*
 * Animates the scanner overlay through two shared fields, scannerLinePos and isGoingDown. A
 * runnable on a main-looper Handler advances them by scannerSpeed each tick and requests a redraw.
 * onDraw reads them to place the trail and the solid line over the corner brackets. Attaching
 * starts that loop and detaching removes it, so all state changes and drawing happen on the main
 * thread.
 */
package com.jaltaria.rcloud.toolkit.qrtik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

/**
 * Draws white corner brackets at the view edges and a line that bounces vertically, trailed by a
 * fading gradient. The animation runs on the main looper while the view is attached to a window.
 */
public final class ScanView extends View {
    /**
     * Length in pixels of each bracket arm along the edge.
     */
    private final int cornerLength = 60;
    private final int cornerWidth = 8;
    private final Paint borderPaint = createBorderPaint();
    private final Paint scannerPaint = createScannerPaint();
    /**
     * Pixels moved per 16 ms tick, roughly 310 px per second.
     */
    private final int scannerSpeed = 5;

    /**
     * Y of the solid line in pixels from the top; it can pass a bound by up to scannerSpeed before
     * the direction flips.
     */
    private float scannerLinePos;
    private boolean isGoingDown = true;
    private final int scannerColor = Color.parseColor("#1886F7");
    private final int trailHeight = 60;
    private final int lineThickness = 6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable animationRunnable = new Runnable() {
        public void run() {
            // Reads the current height on each tick; with a height of 0 the line just toggles
            // between 0 and 5.
            updateScannerLine(getHeight());
            invalidate();
            // Re-posts itself, so the loop runs about 60 times per second until removeCallbacks
            // stops it.
            handler.postDelayed(this, 16L);
        }
    };


    private final Paint createBorderPaint() {
        Paint paint = new Paint(1);
        paint.setColor(-1);
        paint.setStrokeWidth((float)cornerWidth);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    private final Paint createScannerPaint() {
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private final int adjustAlpha(int color, float factor) {
        // Scales only the alpha channel, truncating the result; the six-digit scanner colour has
        // alpha 255, so a factor of 0.7 gives 178.
        return Color.argb((int)((float)Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    private final void drawCorners(Canvas canvas, int width, int height) {
        // Two arms per corner, in the order top-left, top-right, bottom-left, bottom-right, each
        // starting at the corner point.
        canvas.drawLine(0.0F, 0.0F, (float)cornerLength, 0.0F, borderPaint);
        canvas.drawLine(0.0F, 0.0F, 0.0F, (float)cornerLength, borderPaint);
        canvas.drawLine((float)(width - cornerLength), 0.0F, (float)width, 0.0F, borderPaint);
        canvas.drawLine((float)width, 0.0F, (float)width, (float)cornerLength, borderPaint);
        canvas.drawLine(0.0F, (float)height, (float)cornerLength, (float)height, borderPaint);
        canvas.drawLine(0.0F, (float)(height - cornerLength), 0.0F, (float)height, borderPaint);
        canvas.drawLine((float)(width - cornerLength), (float)height, (float)width, (float)height, borderPaint);
        canvas.drawLine((float)width, (float)(height - cornerLength), (float)width, (float)height, borderPaint);
    }

    private final void drawScannerLine(Canvas canvas, int width, int height) {
        int color = this.scannerColor;

        int fadedColor;
        Shader gradient;
        int[] colors;
        float[] positions;
        float trailStart;

        // Colour at 70% alpha, used as the middle stop of both trail gradients.
        fadedColor = adjustAlpha(color, 0.7F);
        if (this.isGoingDown) {
            // 向下移动时，拖尾在扫描线上方
            trailStart = scannerLinePos - trailHeight;
            if (trailStart < 0.0F) {
                trailStart = 0.0F;
            }

            // Clamped so that an overshoot past the bottom does not stretch the trail beyond the
            // view.
            float lineY = RangesKt.coerceIn(this.scannerLinePos, (float)0, (float)height);
            if (lineY > trailStart) {
                colors = new int[]{0, fadedColor, color};
                positions = new float[]{0.0F, 0.8F, 1.0F};
                gradient = new LinearGradient(0.0F, trailStart, 0.0F, lineY, colors, positions, Shader.TileMode.CLAMP);
                this.scannerPaint.setShader(gradient);
                canvas.drawRect(0.0F, trailStart, (float)width, lineY, this.scannerPaint);
            }
        } else {
            // 向上移动时，拖尾在扫描线下方
            float trailEnd = (float)height;
            trailStart = RangesKt.coerceIn(this.scannerLinePos, (float)0, trailEnd);
            // Example: moving up at 30 with height 500 gives a trail from 30 to 90, full colour at
            // the line and fading out below; near the bottom the end is capped at the height.
            float trailBottom = this.scannerLinePos + (float)this.trailHeight;
            if (trailBottom <= trailEnd) {
                trailEnd = trailBottom;
            }

            if (trailEnd > trailStart) {
                colors = new int[]{color, fadedColor, 0};
                positions = new float[]{0.0F, 0.2F, 1.0F};
                gradient = new LinearGradient(0.0F, trailStart, 0.0F, trailEnd, colors, positions, Shader.TileMode.CLAMP);
                this.scannerPaint.setShader(gradient);
                canvas.drawRect(0.0F, trailStart, (float)width, trailEnd, this.scannerPaint);
            }
        }

        // 绘制实体扫描线
        scannerPaint.setShader(null);
        scannerPaint.setColor(scannerColor);
        scannerPaint.setStrokeWidth(lineThickness);
        canvas.drawLine(0.0F, scannerLinePos, (float)width, scannerLinePos, scannerPaint);
    }

    private final void updateScannerLine(int height) {
        boolean isGoingDown = this.isGoingDown;
        float scannerLinePos = this.scannerLinePos;
        if (isGoingDown) {
            scannerLinePos = this.scannerLinePos + this.scannerSpeed;
            this.scannerLinePos = scannerLinePos;
            // Flips only after reaching or passing the edge, so for one frame the position can sit
            // up to 5 px outside the view.
            if (scannerLinePos >= height) {
                this.isGoingDown = false;
            }
        } else {
            scannerLinePos = this.scannerLinePos - this.scannerSpeed;
            this.scannerLinePos = scannerLinePos;
            if (scannerLinePos <= 0.0F) {
                this.isGoingDown = true;
            }
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        // Throws NullPointerException for a null canvas.
        canvas.getClass();
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        this.borderPaint.setColor(-1);
        drawCorners(canvas, width, height);
        drawScannerLine(canvas, width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a repeated attach from running two loops at once, which would
        // double the speed.
        handler.removeCallbacks(animationRunnable);
        handler.post(animationRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the handler does not keep redrawing a detached view.
        handler.removeCallbacks(animationRunnable);
        super.onDetachedFromWindow();
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, (DefaultConstructorMarker)null);
    }

    public ScanView(Context context) {
        this(context, (AttributeSet)null, 0, 6, (DefaultConstructorMarker)null);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
