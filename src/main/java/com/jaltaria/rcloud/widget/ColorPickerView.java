/*
 * A circular HSV color picker: an outer ring painted with a sweep gradient picks the hue, and the
 * inner disc, shaded for that hue, picks saturation along x and value along y. onSizeChanged turns
 * the view size into a center and radii, then places both selectors and builds the shaders; touch
 * and setColor math rely on those fields. A gesture is bound to the region where it went down
 * until it is lifted or cancelled. Each update turns the stored hue, saturation and value into a
 * color, notifies the listener and redraws.
 */
package com.jaltaria.rcloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private Paint huePaint;
    private Paint svPaint;
    private Paint hueSelector;
    private Paint svSelector;

    private float centerX, centerY;
    private float outerRadius, innerRadius;
    private float hueRingWidth;
    /**
     * Degrees in [0, 360). Screen y points down, so the angle grows clockwise from the positive x
     * axis.
     */
    private float hueAngle = 0;
    private float hueSelectorX, hueSelectorY;
    /**
     * Saturation and value stay in [0, 1]. With hue 0, these defaults give the same red that
     * selectedColor starts with.
     */
    private float saturation = 1.0f;
    private float value = 1.0f;
    private float svSelectorX, svSelectorY;

    private OnColorSelectedListener listener;
    private int selectedColor = Color.RED;

    // 记录上一次触摸的区域（0：无，1：色环，2：明暗环）
    private int lastTouchedRegion = 0;
    /**
     * These constants match the literal 0 used to initialize lastTouchedRegion.
     */
    private static final int REGION_NONE = 0;
    private static final int REGION_HUE_RING = 1;
    private static final int REGION_SV_PANEL = 2;

    /**
     * Red appears at both ends so the ring closes without a seam. With null positions the seven
     * stops are evenly spaced, 60 degrees apart, and line up with HSV hues: 60 is yellow and 120
     * is green.
     */
    private static final int[] COLORS = {
            0xFFFF0000, 0xFFFFFF00,
            0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF,
            0xFFFF0000
    };

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only the selector rings get their style here. The shaders for huePaint and svPaint depend on
     * the geometry, so onSizeChanged assigns them.
     */
    private void init() {
        // 色环画笔
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 色环选择器
        hueSelector = new Paint(Paint.ANTI_ALIAS_FLAG);
        hueSelector.setColor(Color.WHITE);
        hueSelector.setStyle(Paint.Style.STROKE);
        hueSelector.setStrokeWidth(8f);
        hueSelector.setShadowLayer(2, 0, 0, Color.DKGRAY);

        // 明暗环画笔
        svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 明暗环选择器
        svSelector = new Paint(Paint.ANTI_ALIAS_FLAG);
        svSelector.setColor(Color.WHITE);
        svSelector.setStyle(Paint.Style.STROKE);
        svSelector.setStrokeWidth(8f);
        svSelector.setShadowLayer(2, 0, 0, Color.DKGRAY);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Half the smaller side keeps the circle inside the view. For 400x600: center (200, 300),
        // radius 200, outer 190, ring width 15.2, inner 174.8.
        float radius = Math.min(centerX, centerY);
        outerRadius = radius * 0.95f;
        hueRingWidth = outerRadius * 0.08f;
        innerRadius = outerRadius - hueRingWidth;

        // Selector pixel positions depend on the radii, so they are rebuilt from the stored HSV
        // here. This places a color set before layout correctly.
        updateHueSelectorPosition();
        updateSVFromHSV();

        Matrix matrix = new Matrix();
        // A rotation of 0 leaves the sweep starting at the positive x axis, the same zero that
        // updateHueByPosition uses for its angles.
        matrix.setRotate(0, centerX, centerY);
        Shader shader = new SweepGradient(centerX, centerY, COLORS, null);
        shader.setLocalMatrix(matrix);
        huePaint.setShader(shader);

        updateSVPanel();
        // The listener is also notified on every size change.
        updateSelectedColor();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制色环
        canvas.drawArc(
                new RectF(
                        centerX - outerRadius,
                        centerY - outerRadius,
                        centerX + outerRadius,
                        centerY + outerRadius
                ),
                0, 360, true, huePaint
        );

        // 绘制明暗环背景（白色）
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The hue is drawn as a full pie; this white disc covers its center so only a band
        // hueRingWidth wide stays visible.
        bgPaint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, innerRadius, bgPaint);

        // 绘制明暗环
        canvas.drawCircle(centerX, centerY, innerRadius, svPaint);

        // 绘制色环选择器
        canvas.drawCircle(hueSelectorX, hueSelectorY, hueRingWidth * 0.6f, hueSelector);

        // 绘制明暗环选择器
        canvas.drawCircle(svSelectorX, svSelectorY, innerRadius / 25f, svSelector);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float dx = x - centerX;
        float dy = y - centerY;
        float distance = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

        switch (event.getAction()) {
            // Between the radii (both excluded) is the ring; at or inside innerRadius is the
            // panel; anything else is ignored. With inner 174.8 and outer 190: distance 180 is the
            // ring, 100 is the panel, 190 is neither.
            case MotionEvent.ACTION_DOWN:
                // 记录按下时的区域
                if (distance > innerRadius && distance < outerRadius) {
                    lastTouchedRegion = REGION_HUE_RING;
                    updateHueByPosition(x, y);
                    return true;
                } else if (distance <= innerRadius) {
                    lastTouchedRegion = REGION_SV_PANEL;
                    updateSVByPosition(x, y);
                    return true;
                } else {
                    lastTouchedRegion = REGION_NONE;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // 只有当上次触摸是色环时，才在色环范围内更新
                if (lastTouchedRegion == REGION_HUE_RING) {
                    // The touch is projected onto the middle of the ring. updateHueByPosition only
                    // uses the angle, so dragging anywhere, even outside the ring, keeps the hue
                    // following the finger's direction.
                    float angle = (float) Math.atan2(y - centerY, x - centerX);
                    // 限制在色环范围内
                    float ringRadius = hueRingWidth / 2 + innerRadius;
                    float limitedX = centerX + (float)(Math.cos(angle) * ringRadius);
                    float limitedY = centerY + (float)(Math.sin(angle) * ringRadius);
                    updateHueByPosition(limitedX, limitedY);
                    return true;
                }
                // 只有当上次触摸是明暗环时，才在明暗环范围内更新
                else if (lastTouchedRegion == REGION_SV_PANEL) {
                    // Drags that leave the inner disc are dropped, so the selector stays at its
                    // last point.
                    if (distance <= innerRadius) {
                        updateSVByPosition(x, y);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 重置触摸区域
                lastTouchedRegion = REGION_NONE;
                break;
        }

        return super.onTouchEvent(event);
    }

    private void updateHueByPosition(float x, float y) {
        // atan2 returns (-180, 180], and negative results are shifted by 360. A touch straight
        // above the center gives -90, which becomes 270, a violet hue.
        double degrees = Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        hueAngle = (float) (degrees < 0 ? degrees + 360 : degrees);

        updateHueSelectorPosition();
        updateSVPanel(); // 更新明暗环
        updateSelectedColor();
        invalidate();
    }

    private void updateHueSelectorPosition() {
        double angle = Math.toRadians(hueAngle);
        // The selector sits on the middle of the ring. onDraw gives it a radius of 0.6 times the
        // ring width.
        float ringRadius = outerRadius - hueRingWidth / 2;
        hueSelectorX = (float) (centerX + Math.cos(angle) * ringRadius);
        hueSelectorY = (float) (centerY + Math.sin(angle) * ringRadius);
    }

    private void updateSVByPosition(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // A point outside the disc is pulled in along its ray. A touch at twice innerRadius is
        // scaled by 0.5 onto the edge.
        if (distance > innerRadius) {
            float scale = innerRadius / distance;
            dx *= scale;
            dy *= scale;
            x = centerX + dx;
            y = centerY + dy;
        }

        svSelectorX = x;
        svSelectorY = y;
        // The square [-r, r] maps to [0, 1]: left edge is saturation 0, right edge 1, top is value
        // 1, bottom 0. The center gives 0.5 and 0.5. With dx = r/2 and dy = -r/2, both come out as
        // 0.75.
        saturation = (dx / innerRadius + 1) / 2;
        value = 1 - (dy / innerRadius + 1) / 2;

        // Clamping keeps rounding from pushing either value outside [0, 1].
        saturation = Math.max(0, Math.min(1, saturation));
        value = Math.max(0, Math.min(1, value));

        updateSelectedColor();
        invalidate();
    }

    private void updateSVPanel() {
        int hueColor = Color.HSVToColor(new float[]{hueAngle, 1f, 1f});

        try {
            int darkHueColor = Color.HSVToColor(new float[]{hueAngle, 1f, 0.3f});

            // Top edge runs white to full hue, bottom edge grey to dark hue; these are overlaid,
            // then multiplied by a vertical white-to-black ramp.
            LinearGradient hueGradient = new LinearGradient(
                    centerX - innerRadius, centerY - innerRadius,
                    centerX + innerRadius, centerY - innerRadius,
                    Color.WHITE, hueColor,
                    Shader.TileMode.CLAMP
            );

            LinearGradient valueGradient = new LinearGradient(
                    centerX - innerRadius, centerY + innerRadius,
                    centerX + innerRadius, centerY + innerRadius,
                    Color.GRAY, darkHueColor,
                    Shader.TileMode.CLAMP
            );

            LinearGradient whiteBlackGradient = new LinearGradient(
                    centerX, centerY - innerRadius,
                    centerX, centerY + innerRadius,
                    new int[]{Color.WHITE, Color.BLACK},
                    new float[]{0f, 1f},
                    Shader.TileMode.CLAMP
            );

            // Both horizontal gradients vary only along x. Vertical change therefore comes only
            // from the white-to-black ramp multiplied in next, which darkens downward as value
            // falls.
            ComposeShader composeShader1 = new ComposeShader(
                    hueGradient, valueGradient,
                    PorterDuff.Mode.OVERLAY
            );
            ComposeShader finalShader = new ComposeShader(
                    composeShader1, whiteBlackGradient,
                    PorterDuff.Mode.MULTIPLY
            );

            svPaint.setShader(finalShader);
        } catch (Exception e) {
            // The fallback is a radial gradient from white at the center to the dark hue at the
            // rim.
            int[] standardColors = new int[]{
                    Color.WHITE,
                    Color.HSVToColor(new float[]{hueAngle, 0.2f, 1f}),
                    Color.HSVToColor(new float[]{hueAngle, 0.4f, 0.9f}),
                    Color.HSVToColor(new float[]{hueAngle, 0.6f, 0.8f}),
                    Color.HSVToColor(new float[]{hueAngle, 0.8f, 0.7f}),
                    Color.HSVToColor(new float[]{hueAngle, 1f, 0.5f}),
                    Color.HSVToColor(new float[]{hueAngle, 1f, 0.3f})
            };
            float[] positions = new float[]{
                    0f, 0.15f, 0.3f, 0.5f, 0.7f, 0.85f, 1f
            };
            RadialGradient radialGradient = new RadialGradient(
                    centerX, centerY, innerRadius,
                    standardColors, positions,
                    Shader.TileMode.CLAMP
            );
            svPaint.setShader(radialGradient);
        }
    }

    private void updateSelectedColor() {
        // HSVToColor yields a fully opaque color.
        selectedColor = Color.HSVToColor(new float[]{hueAngle, saturation, value});
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
    }

    /**
     * Recomputes from the stored HSV; after any update it equals selectedColor.
     */
    public int getFinalColor() {
        return Color.HSVToColor(new float[]{hueAngle, saturation, value});
    }

    /**
     * A new array is built on each call, so changing it does not affect the view.
     */
    public float[] getHSVValues() {
        return new float[]{hueAngle, saturation, value};
    }

    public String getHexColor() {
        int finalColor = getFinalColor();
        // The mask drops alpha and %06X pads to six uppercase hex digits, so pure red gives
        // "#FF0000".
        return String.format("#%06X", (0xFFFFFF & finalColor));
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * colorToHSV ignores alpha. A grey yields saturation 0, so its hue carries no visible tint.
     * The listener is notified as with a touch.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hueAngle = hsv[0];
        saturation = hsv[1];
        value = hsv[2];

        updateHueSelectorPosition();
        updateSVPanel();
        updateSVFromHSV();
        updateSelectedColor();
        invalidate();
    }

    /**
     * This is the inverse of the mapping in updateSVByPosition. For saturation 1 and value 1 it
     * gives (centerX + r, centerY - r), the top-right corner of the square around the disc.
     */
    private void updateSVFromHSV() {
        float svX = saturation * 2 - 1;
        float svY = (1 - value) * 2 - 1;
        svSelectorX = centerX + svX * innerRadius;
        svSelectorY = centerY + svY * innerRadius;
    }

    /**
     * The last color from updateSelectedColor; Color.RED until the first update.
     */
    public int getSelectedColor() {
        return selectedColor;
    }
}
