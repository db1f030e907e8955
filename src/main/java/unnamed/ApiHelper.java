/*
 * Static wrappers around platform APIs: marking a job as expedited, adding rounded corners and
 * privacy-indicator bounds to a WindowInsets builder, creating or clearing a blur RenderEffect,
 * copying a Font into a new builder, and shaping a single space to find the font the paint uses
 * for it.
 */
package unnamed;

import android.app.job.JobInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

public abstract class ApiHelper {

    public static void setExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }

    public static RoundedCorner roundedCorner(int position, int radius, int centerX, int centerY) {
        return new RoundedCorner(position, radius, centerX, centerY);
    }

    public static void setRoundedCornerInsets(WindowInsets.Builder result, int position, RoundedCorner roundedCorner) {
        result.setRoundedCorner(position, roundedCorner);
    }

    public static void setPrivacyIndicatorBounds(WindowInsets.Builder result, Rect bounds) {
        result.setPrivacyIndicatorBounds(bounds);
    }

    public static void noOp() {
    }

    public static RenderEffect createBlurEffect(float radiusX, float radiusY) {
        // CLAMP repeats the edge pixels beyond the bounds, so the blur does not fade toward
        // transparent at the edges.
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }

    public static void clearRenderEffect(View view) {
        // Passing null removes whatever render effect the view had.
        view.setRenderEffect(null);
    }

    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Shapes the one-character text " ", using 0..1 as both the run and its context, with the
        // origin at 0,0 and left-to-right direction.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0, 0, false, paint);
    }

    public static Font firstFont(PositionedGlyphs glyphs) {
        // Used on the result of shapeSpace, this gives the font the paint chose for the space
        // glyph.
        return glyphs.getFont(0);
    }

}
