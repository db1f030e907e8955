package unnamed;

import androidx.fragment.app.FragmentActivity;

import com.jaltaria.rcloud.photoview.PhotoDialogs;

/**
 * Two-argument callback: mode 0 forwards to onRangeConfirmed, and any other mode forwards to
 * onRangeChanged.
 */
public final class PhotoDialogAction implements BinaryOperation {

    public final int mode;
    public final FragmentActivity activity;

    public PhotoDialogAction(FragmentActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.mode) {
            case 0:
                // Both arguments must be Long, otherwise the cast throws ClassCastException.
                return PhotoDialogs.onRangeConfirmed(this.activity, (Long) first, (Long) second);
            default:
                return PhotoDialogs.onRangeChanged(this.activity, (Long) first, (Long) second);
        }
    }
}
