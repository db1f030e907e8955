/*
 * One click listener class serves three DimensionalActivity buttons. The kind fixed at
 * construction picks the handler: 0 goes back, 1 opens the gallery, and any other value toggles
 * the flashlight.
 */
package unnamed;

import android.view.View;

import com.jaltaria.rcloud.toolkit.qrtik.DimensionalActivity;

public final class DimensionalClickListener implements View.OnClickListener {

    public final int kind;
    public final DimensionalActivity activity;

    public DimensionalClickListener(DimensionalActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.onBack();
                return;
            case 1:
                this.activity.openGallery();
                return;
            // Every kind other than 0 and 1 lands here.
            default:
                this.activity.toggleFlashlight();
        }
    }
}
