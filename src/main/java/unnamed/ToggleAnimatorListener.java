/*
 * Animator listener whose mode picks the one event it reacts to. Mode 0 marks the owner's target
 * as animating on start, mode 1 clears that on end, and all other events go to the adapter's empty
 * defaults.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ToggleAnimatorListener extends AnimatorListenerAdapter {
    public final int mode;
    public final AnimationHost owner;

    public ToggleAnimatorListener(AnimationHost owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (this.mode) {
            case 1:
                // Only mode 1 reacts to the end, so a mode 0 listener never clears the flag it
                // set.
                this.owner.target.setAnimating(false);
                return;
            default:
                super.onAnimationEnd(animation);
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (this.mode) {
            case 0:
                // Only mode 0 reacts to the start; modes 1 and above do nothing here.
                this.owner.target.setAnimating(true);
                return;
            default:
                super.onAnimationStart(animation);
                return;
        }
    }
}
