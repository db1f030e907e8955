package unnamed;

import android.animation.ValueAnimator;

import com.jaltaria.rcloud.widget.SliderView;

/**
 * Update listener for the three SliderView animators: kind 0 is the track height, 1 the thumb size,
 * and any other kind the position.
 */
public final class SliderAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final SliderView view;
    public final int kind;

    public SliderAnimatorUpdateListener(SliderView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (this.kind) {
            case 0:
                SliderView.applyTrackHeightUpdate(this.view, animation);
                return;
            case 1:
                SliderView.applyThumbSizeUpdate(this.view, animation);
                return;
            default:
                SliderView.applyPositionUpdate(this.view, animation);
        }
    }
}
