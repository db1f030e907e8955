package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.jaltaria.rcloud.utils.InsetsApplyUtil;

/**
 * Insets listener holding the view's initial margin or padding. Kind 1 adds the status bar to the
 * top padding, 2 to the top margin, 3 adds the system bars to the bottom padding, and any other
 * kind to the bottom margin.
 */
public final class MarginInsetsListener implements OnApplyWindowInsetsListener {

    public final int initial;
    public final int kind;

    public MarginInsetsListener(int initial, int kind) {
        this.initial = initial;
        this.kind = kind;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 1:
                return InsetsApplyUtil.applyStatusBarPaddingTopInsets(this.initial, view, insets);
            case 2:
                return InsetsApplyUtil.applyStatusBarMarginTopInsets(this.initial, view, insets);
            case 3:
                return InsetsApplyUtil.applySystemBarPaddingBottomInsets(this.initial, view, insets);
            default:
                return InsetsApplyUtil.applySystemBarMarginBottomInsets(this.initial, view, insets);
        }
    }
}
