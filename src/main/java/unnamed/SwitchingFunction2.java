package unnamed;

import com.jaltaria.rcloud.photoview.model.Photo;
import com.jaltaria.rcloud.photoview.model.Video;
import com.jaltaria.rcloud.photoview.ui.PhotoAdapter;
import com.jaltaria.rcloud.photoview.ui.PhotoGroupAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoGroupAdapter;

import kotlin.jvm.functions.Function2;

/**
 * Default long-click callback of the photo and video adapters, which does nothing and returns
 * Unit: kind 7 is PhotoAdapter's, 8 PhotoGroupAdapter's, 23 VideoAdapter's, and any other kind
 * (25) VideoGroupAdapter's. The first argument must be the Photo or Video and the second the
 * position, or the cast throws ClassCastException.
 */
public final class SwitchingFunction2 implements Function2 {
    public final int kind;

    public SwitchingFunction2(final int kind3) {
        this.kind = kind3;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (kind) {
            case 7: {
                return PhotoAdapter.emptyPhotoClickListener((Photo) o, (Integer) o2);
            }
            case 8: {
                return PhotoGroupAdapter.emptyPhotoClickListener((Photo) o, (Integer) o2);
            }
            case 23: {
                return VideoAdapter.noOpVideoAction((Video) o, (Integer) o2);
            }
            default: {
                return VideoGroupAdapter.noOpVideoAction((Video) o, (Integer) o2);
            }
        }
    }
}
