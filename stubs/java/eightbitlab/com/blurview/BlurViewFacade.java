/*
 * Stand-in for BlurView 3.x (eightbitlab.com.blurview, com.github.Dimezis:BlurView), which is not
 * on Maven Central: a small working replacement with only the members this app calls.
 */
package eightbitlab.com.blurview;

/** Settings of a BlurView after setupWith, chainable. */
public interface BlurViewFacade {

    /** While on (the default), the blur is redrawn before every frame of the window. */
    BlurViewFacade setBlurAutoUpdate(boolean enabled);

    /** Blur radius in pixels of the downscaled capture; 0 or less draws no blurred content. */
    BlurViewFacade setBlurRadius(float radius);
}
