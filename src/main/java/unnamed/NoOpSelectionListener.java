package unnamed;

import com.jaltaria.rcloud.photoview.ui.VideoAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoGroupAdapter;

import kotlin.jvm.functions.Function0;

/**
 * Default selection-changed callback of the video adapters, which does nothing: kind 4 is
 * VideoAdapter's, any other kind VideoGroupAdapter's.
 */
public final class NoOpSelectionListener implements Function0 {

    public final int kind;

    public NoOpSelectionListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 4:
                return VideoAdapter.noOpAction();
            default:
                return VideoGroupAdapter.noOpAction();
        }
    }
}
