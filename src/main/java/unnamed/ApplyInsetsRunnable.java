package unnamed;

import android.view.View;

import com.jaltaria.rcloud.utils.InsetsApplyUtil;

/**
 * Posted after a view gets its insets listener, to request insets again once layout has settled.
 * Kind 2 is the status bar padding, 3 the status bar margin, 4 the bottom padding, and any other
 * kind the bottom margin.
 */
public final class ApplyInsetsRunnable implements Runnable {

    public final View view;
    public final int kind;

    public ApplyInsetsRunnable(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                InsetsApplyUtil.requestStatusBarPaddingTop(this.view);
                return;
            case 3:
                InsetsApplyUtil.requestStatusBarMarginTop(this.view);
                return;
            case 4:
                InsetsApplyUtil.requestSystemBarPaddingBottom(this.view);
                return;
            default:
                InsetsApplyUtil.requestSystemBarMarginBottom(this.view);
        }
    }
}
