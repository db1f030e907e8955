/*
 * Margin-aware layout params for child views, built from an explicit size, from inflated XML
 * attributes, or from other params.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ChildLayoutParams extends ViewGroup.MarginLayoutParams {
    public ChildLayoutParams(int width, int height) {
        super(width, height);
    }

    public ChildLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Only width and height are copied from a plain LayoutParams; all margins start at 0.
     */
    public ChildLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
