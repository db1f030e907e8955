/*
 * Clips everything its children draw to a rounded rectangle covering the whole view. The path is
 * rebuilt from the current size and cornerRadius both when the size changes and when the radius is
 * set. dispatchDraw applies it around the normal child drawing.
 */
package com.jaltaria.rcloud.toolkit.qrtik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RoundedFrameLayout extends FrameLayout {
    /**
     * Shared clip outline, reset and refilled in place, so drawing never builds a new Path.
     */
    private final Path clipPath = new Path();
    private float cornerRadius;

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces attrs with null and bit 4 replaces defStyleAttr with 0; the
        // marker is not read.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    @Override
    public void dispatchDraw(@NonNull Canvas canvas) {
        // Saving first lets restore drop the clip, so it does not carry over to whatever draws on
        // this canvas next.
        canvas.save();
        canvas.clipPath(this.clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.clipPath.reset();
        // cornerRadius is read here and in setCornerRadius, so a new radius shapes the clip at
        // once.
        this.clipPath.addRoundRect((float)0, (float)0, (float)width, (float)height, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        this.clipPath.close();
    }

    public final void setCornerRadius(float cornerRadius) {
        // With the same radius the path already matches, so the rebuild and redraw are skipped.
        if (this.cornerRadius == cornerRadius) {
            return;
        }

        this.cornerRadius = cornerRadius;
        this.clipPath.reset();
        // Uses the laid-out size, which is 0 by 0 before the first layout; onSizeChanged rebuilds
        // the path once a real size is known.
        this.clipPath.addRoundRect((float)0, (float)0, (float)this.getWidth(), (float)this.getHeight(), this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        this.clipPath.close();
        this.invalidate();
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, (DefaultConstructorMarker)null);
    }

    public RoundedFrameLayout(Context context) {
        // Mask 6 sets both bits, so attrs becomes null and defStyleAttr 0.
        this(context, (AttributeSet)null, 0, 6, (DefaultConstructorMarker)null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
