/*
 * Stand-in for BlurView 3.x (eightbitlab.com.blurview, com.github.Dimezis:BlurView), which is not
 * on Maven Central: a small working replacement with only the members this app calls.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layout whose content BlurViews blur: a BlurView set up with this target draws the target
 * into its own downscaled bitmap (see BlurView) and blurs it.
 */
public class BlurTarget extends FrameLayout {

    public BlurTarget(Context context) {
        super(context);
    }

    public BlurTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurTarget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
