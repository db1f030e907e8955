package unnamed;

import androidx.fragment.app.FragmentActivity;

import com.jaltaria.rcloud.photoview.PhotoDialogs;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument upload progress callback (bytes sent, total bytes): mode 0 and any other mode both
 * forward to PhotoDialogs.onUploadProgress, which the avatar and background uploads share.
 */
public final class PhotoDialogAction implements Function2 {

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
                PhotoDialogs.onUploadProgress(this.activity, (Long) first, (Long) second);
                return Unit.INSTANCE;
            default:
                PhotoDialogs.onUploadProgress(this.activity, (Long) first, (Long) second);
                return Unit.INSTANCE;
        }
    }
}
