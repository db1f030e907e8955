/*
 * Gathers static one-line wrappers over newer platform APIs: RenderNode transform setters,
 * MediaFormat reads that fall back to defaults, PropertyMapper registrations for view inspection,
 * ShortcutInfo.Builder setters, and factories for a RenderNode and a SurfaceControl.Transaction.
 * The methods share no state and need no call order. Each one forwards its arguments to the single
 * platform call it wraps.
 */
package unnamed;

import android.app.Person;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.graphics.RenderNode;
import android.media.MediaFormat;
import android.view.SurfaceControl;
import android.view.inspector.PropertyMapper;

/**
 * Abstract and holding only static members, so no instance of it is created directly.
 */
public abstract class ApiCompatHelper
{
    public static void setRotationZ(final RenderNode renderNode, final float rotationZ) {
        renderNode.setRotationZ(rotationZ);
    }

    public static void setPivotX(final RenderNode renderNode, final float pivotX) {
        renderNode.setPivotX(pivotX);
    }

    public static void setPivotY(final RenderNode renderNode, final float pivotY) {
        renderNode.setPivotY(pivotY);
    }

    public static void setTranslationX(final RenderNode renderNode, final float translationX) {
        renderNode.setTranslationX(translationX);
    }

    public static float getPixelAspectRatio(final MediaFormat mediaFormat) {
        // When the format has no such key, this yields 1.0, meaning square pixels.
        return mediaFormat.getFloat("pixel-width-height-ratio-float", 1.0f);
    }

    public static int getEncoderPadding(final MediaFormat mediaFormat) {
        // When the key is absent, this yields 0, so no padding is assumed.
        return mediaFormat.getInteger("encoder-padding", 0);
    }

    public static int getImeOptions(final PropertyMapper propertyMapper) {
        // mapInt registers an int property under this name and framework attribute id, and returns
        // the property id that the inspector later uses to write the value.
        return propertyMapper.mapInt("imeOptions", android.R.attr.imeOptions);
    }

    /**
     * Unlike getImeOptions, the attribute id here comes from the caller's second argument and is
     * not a framework constant.
     */
    public static int mapIconifiedByDefault(final PropertyMapper propertyMapper, final int n) {
        return propertyMapper.mapBoolean("iconifiedByDefault", n);
    }

    public static long getSubsampleOffsetUs(final MediaFormat mediaFormat) {
        // Long.MAX_VALUE comes back when the key is absent, so a missing offset can be told apart
        // from a real zero offset.
        return mediaFormat.getLong("subsample-offset-us-long", Long.MAX_VALUE);
    }

    public static RenderNode createRenderNode() {
        // Each call creates a new node, and the string is the node's debug name.
        return new RenderNode("BlurView node");
    }

    public static SurfaceControl.Transaction createSurfaceTransaction() {
        // Returns a fresh transaction, and nothing in it takes effect until the caller applies it.
        return new SurfaceControl.Transaction();
    }

    public static void setLocusId(final ShortcutInfo.Builder builder, final LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void setLongLived(final ShortcutInfo.Builder builder, final boolean b) {
        builder.setLongLived(b);
    }

    public static void setPersons(final ShortcutInfo.Builder builder, final Person[] array) {
        builder.setPersons(array);
    }

    public static void setScaleY(final RenderNode renderNode, final float scaleY) {
        renderNode.setScaleY(scaleY);
    }

    public static int getMaxWidth(final PropertyMapper propertyMapper) {
        return propertyMapper.mapInt("maxWidth", android.R.attr.maxWidth);
    }

    public static int getQueryHint(final PropertyMapper propertyMapper, final int n) {
        // As in mapIconifiedByDefault, the caller supplies the attribute id.
        return propertyMapper.mapObject("queryHint", n);
    }

    public static void setTranslationY(final RenderNode renderNode, final float translationY) {
        renderNode.setTranslationY(translationY);
    }

    public static int getTextOff(final PropertyMapper propertyMapper) {
        return propertyMapper.mapObject("textOff", android.R.attr.textOff);
    }

    public static int getThumbTextPadding(final PropertyMapper propertyMapper, final int n) {
        return propertyMapper.mapInt("thumbTextPadding", n);
    }

    public static void setScaleX(final RenderNode renderNode, final float scaleX) {
        renderNode.setScaleX(scaleX);
    }
}
