package unnamed;

import com.jaltaria.rcloud.photoview.ui.PhotoAdapter;
import com.jaltaria.rcloud.photoview.ui.PhotoGroupAdapter;

import kotlin.jvm.functions.Function0;

/**
 * Default selection-changed callback of the photo adapters, which does nothing: kind 18 is
 * PhotoAdapter's, any other kind PhotoGroupAdapter's.
 */
public final class LazyInitializer implements Function0 {

    public final int kind;

    public LazyInitializer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 18:
                return PhotoAdapter.emptySelectionListener();
            default:
                return PhotoGroupAdapter.emptySelectionListener();
        }
    }
}
