/*
 * Stand-in for BlurView 3.x (eightbitlab.com.blurview, com.github.Dimezis:BlurView), which is not
 * on Maven Central: a small working replacement with only the members this app calls.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * FrameLayout that shows a blurred copy of the BlurTarget content lying behind it, with an overlay
 * colour on top and its own children above that.
 *
 * <p>Before each frame (while auto update is on) the part of the target under this view is drawn
 * into a bitmap downscaled by the scale factor, box-blurred with the blur radius (in pixels of that
 * bitmap) and then drawn stretched over this view. Nothing is blurred or overlaid until setupWith
 * is called.
 */
public class BlurView extends FrameLayout {

    private static final String TAG = "BlurView";
    private static final float DEFAULT_BLUR_RADIUS = 16f;
    /** Three box passes come close to a Gaussian blur. */
    private static final int BOX_PASSES = 3;

    private BlurTarget target;
    private float scaleFactor = 1f;
    private float blurRadius = DEFAULT_BLUR_RADIUS;
    private int overlayColor = Color.TRANSPARENT;
    private boolean autoUpdate = true;
    private boolean listening;

    private Bitmap blurredBitmap;
    /** False when the last capture failed, so no stale or partial content is shown. */
    private boolean hasBlurredContent;
    private int[] pixels;
    private int[] buffer;
    private final CaptureCanvas captureCanvas = new CaptureCanvas();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint overlayPaint = new Paint();
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private final Facade facade = new Facade();

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        // No invalidate here: the bitmap is redrawn in place and the frame that is about to be
        // drawn shows it, so updating never schedules a frame of its own.
        updateBlur();
        return true;
    };

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Starts blurring target's content behind this view.
     *
     * @param scaleFactor how much the capture is downscaled before blurring (values below 1 count
     *                    as 1)
     * @param applyNoise  whether the library would add a noise texture; this stand-in draws none
     */
    public BlurViewFacade setupWith(BlurTarget target, float scaleFactor, boolean applyNoise) {
        this.target = target;
        this.scaleFactor = Math.max(1f, scaleFactor);
        hasBlurredContent = false;
        updateListening();
        updateBlur();
        invalidate();
        return facade;
    }

    public BlurViewFacade setBlurRadius(float radius) {
        blurRadius = radius;
        if (target != null) {
            updateBlur();
            invalidate();
        }
        return facade;
    }

    public BlurViewFacade setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
        return facade;
    }

    private BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        autoUpdate = enabled;
        updateListening();
        return facade;
    }

    @Override
    public void draw(Canvas canvas) {
        // While a BlurView captures its target, every BlurView inside that target is left out of
        // the capture, so none blurs itself or another blur.
        if (canvas instanceof CaptureCanvas) return;
        if (target != null) {
            int width = getWidth();
            int height = getHeight();
            if (blurRadius > 0f && hasBlurredContent && blurredBitmap != null) {
                int save = canvas.save();
                canvas.scale(width / (float) blurredBitmap.getWidth(), height / (float) blurredBitmap.getHeight());
                canvas.drawBitmap(blurredBitmap, 0f, 0f, bitmapPaint);
                canvas.restoreToCount(save);
            }
            if (Color.alpha(overlayColor) != 0) {
                overlayPaint.setColor(overlayColor);
                canvas.drawRect(0f, 0f, width, height, overlayPaint);
            }
        }
        super.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (listening) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            listening = false;
        }
        super.onDetachedFromWindow();
    }

    private void updateListening() {
        boolean wanted = target != null && autoUpdate && isAttachedToWindow();
        if (wanted == listening) return;
        if (wanted) {
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        } else {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        listening = wanted;
    }

    /** Captures the target's content under this view into the downscaled bitmap and blurs it. */
    private void updateBlur() {
        int width = getWidth();
        int height = getHeight();
        if (target == null || blurRadius <= 0f || width <= 0 || height <= 0) return;

        int bitmapWidth = Math.max(1, (int) Math.ceil(width / scaleFactor));
        int bitmapHeight = Math.max(1, (int) Math.ceil(height / scaleFactor));
        if (blurredBitmap == null || blurredBitmap.getWidth() != bitmapWidth
                || blurredBitmap.getHeight() != bitmapHeight) {
            blurredBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            pixels = new int[bitmapWidth * bitmapHeight];
            buffer = new int[bitmapWidth * bitmapHeight];
        }
        blurredBitmap.eraseColor(Color.TRANSPARENT);

        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        captureCanvas.setBitmap(blurredBitmap);
        int save = captureCanvas.save();
        try {
            captureCanvas.scale(bitmapWidth / (float) width, bitmapHeight / (float) height);
            captureCanvas.translate(targetLocation[0] - ownLocation[0], targetLocation[1] - ownLocation[1]);
            target.draw(captureCanvas);
        } catch (RuntimeException e) {
            // A software canvas cannot draw hardware bitmaps; such a frame shows only the overlay.
            Log.w(TAG, "Could not capture the blur target", e);
            hasBlurredContent = false;
            return;
        } finally {
            captureCanvas.restoreToCount(save);
            captureCanvas.setBitmap(null);
        }

        blurredBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        boxBlur(pixels, buffer, bitmapWidth, bitmapHeight, Math.round(blurRadius));
        blurredBitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        hasBlurredContent = true;
    }

    /**
     * Blurs ARGB pixels in place with repeated horizontal and vertical box passes. The colours are
     * premultiplied while averaging so transparent pixels do not darken the edges.
     */
    private static void boxBlur(int[] pixels, int[] buffer, int width, int height, int radius) {
        if (radius < 1) return;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            pixels[i] = (a << 24)
                    | ((((c >> 16) & 0xFF) * a / 255) << 16)
                    | ((((c >> 8) & 0xFF) * a / 255) << 8)
                    | ((c & 0xFF) * a / 255);
        }
        for (int pass = 0; pass < BOX_PASSES; pass++) {
            boxPass(pixels, buffer, width, height, Math.min(radius, width - 1), 1, width);
            boxPass(buffer, pixels, height, width, Math.min(radius, height - 1), width, 1);
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            if (a == 0) {
                pixels[i] = 0;
            } else {
                int r = Math.min(255, ((c >> 16) & 0xFF) * 255 / a);
                int g = Math.min(255, ((c >> 8) & 0xFF) * 255 / a);
                int b = Math.min(255, (c & 0xFF) * 255 / a);
                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * One box pass along lines of length {@code length}: element k of a line sits at
     * {@code lineStart + k * step}, and consecutive lines start {@code lineStride} apart. Pixels
     * beyond the ends repeat the edge pixel.
     */
    private static void boxPass(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStride) {
        if (radius < 1) {
            System.arraycopy(src, 0, dst, 0, src.length);
            return;
        }
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStride;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = src[start + clamp(k, length) * step];
                sa += c >>> 24;
                sr += (c >> 16) & 0xFF;
                sg += (c >> 8) & 0xFF;
                sb += c & 0xFF;
            }
            for (int k = 0; k < length; k++) {
                dst[start + k * step] = ((sa / window) << 24) | ((sr / window) << 16)
                        | ((sg / window) << 8) | (sb / window);
                int out = src[start + clamp(k - radius, length) * step];
                int in = src[start + clamp(k + radius + 1, length) * step];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                sg += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                sb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /** Marks the canvas a BlurView captures its target on. */
    private static final class CaptureCanvas extends Canvas {
    }

    private final class Facade implements BlurViewFacade {
        @Override
        public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
            return BlurView.this.setBlurAutoUpdate(enabled);
        }

        @Override
        public BlurViewFacade setBlurRadius(float radius) {
            return BlurView.this.setBlurRadius(radius);
        }
    }
}
