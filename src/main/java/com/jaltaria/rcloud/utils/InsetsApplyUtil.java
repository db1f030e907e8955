/*
 * Moves views clear of the status bar and system bars by adding the current inset height to a
 * view's top or bottom margin or padding. Each public apply method reads the view's current value
 * once as a base, installs an inset listener built from that base, requests insets at once, and
 * posts a second request to run after the view's next layout. The private Impl methods add the
 * clamped inset to the base and write only when the result differs, so repeated dispatches leave
 * the value stable instead of growing. The public static apply and request methods expose those
 * private methods. The margin variants fall back to the padding variants when the view's layout
 * params carry no margins.
 */
package com.jaltaria.rcloud.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.ranges.RangesKt;
import unnamed.ApplyInsetsRunnable;
import unnamed.MarginInsetsListener;

public final class InsetsApplyUtil {
    /**
     * Holds no state, and every method is static, so this instance is never needed to call them.
     */
    public static final InsetsApplyUtil INSTANCE = new InsetsApplyUtil();

    private InsetsApplyUtil() {
    }

    /**
     * 应用状态栏内边距到外边距顶部
     */
    public static void applyStatusBarInsetsToMarginTop(View view) {
        // A view whose parent gives it plain LayoutParams has no margins to set, so its top
        // padding takes the inset instead.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            // 尝试使用内边距替代
            applyStatusBarInsetsToPaddingTop(view);
            return;
        }

        // Read once, before any inset is applied, so the base excludes the status bar height;
        // reading the live margin on each dispatch would add the inset again every time.
        final int initialMarginTop = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;

        // ViewCompat keeps one inset listener per view, so this replaces any earlier one; calling
        // two apply methods on the same view keeps only the last.
        ViewCompat.setOnApplyWindowInsetsListener(view, new MarginInsetsListener(initialMarginTop, 2));

        // 请求应用
        ViewCompat.requestApplyInsets(view);
        
        // 确保在布局稳定后再次应用
        view.post(new ApplyInsetsRunnable(view, 3));
    }

    /**
     * 应用状态栏内边距到内边距顶部
     */
    public static void applyStatusBarInsetsToPaddingTop(View view) {
        // Taken before the listener is installed, so later dispatches compute from the original
        // padding and not from an already padded value.
        final int initialPaddingTop = view.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(view, new MarginInsetsListener(initialPaddingTop, 1));

        // 请求应用
        ViewCompat.requestApplyInsets(view);
        
        // 确保在布局稳定后再次应用
        view.post(new ApplyInsetsRunnable(view, 2));
    }

    /**
     * 应用系统导航栏内边距到外边距底部
     */
    public static void applySystemBarInsetsToMarinBottom(View view) {
        // Same fallback as the top margin case: without MarginLayoutParams the bottom padding is
        // used.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            // 尝试使用内边距替代
            applySystemBarInsetsToPaddingBottom(view);
            return;
        }

        // Captured before insets arrive, so it is the layout's own margin and not one that already
        // includes the bar height.
        final int initialMarginBottom = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, new MarginInsetsListener(initialMarginBottom, 4));

        // 请求应用
        ViewCompat.requestApplyInsets(view);
        
        // 确保在布局稳定后再次应用
        view.post(new ApplyInsetsRunnable(view, 5));
    }

    /**
     * 应用系统导航栏内边距到内边距底部
     */
    public static void applySystemBarInsetsToPaddingBottom(View view) {
        final int initialPaddingBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, new MarginInsetsListener(initialPaddingBottom, 3));

        // 请求应用
        ViewCompat.requestApplyInsets(view);
        
        // 确保在布局稳定后再次应用
        view.post(new ApplyInsetsRunnable(view, 4));
    }

    /**
     * Sets bottom padding to initial plus the system bars' bottom inset, clamped between 0 and
     * 200dp in pixels. For example, at density 3.0 the cap is 600px, and an inset of 126px with
     * initial 24 gives padding 150. The insets are returned unconsumed.
     */
    private static final WindowInsetsCompat applySystemBarPaddingBottomInsetsImpl(final int initial, final View view, WindowInsetsCompat insets) {
        Object result;
        Object id;
        // 使用系统栏底部高度控制留白
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // An inset above the cap is cut to it, and a negative one is raised to 0.
        final int injectHeight = RangesKt.coerceIn(systemInsets.bottom, 0, (int) (200f * view.getResources().getDisplayMetrics().density));
        final int viewBottomMargin = initial + injectHeight;
        // Writes only when the value differs, so a dispatch with unchanged insets leaves the view
        // as it is.
        if (view.getPaddingBottom() != viewBottomMargin) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), viewBottomMargin);
        }

        {
            try {
                id = view.getId() != -1 ? view.getResources().getResourceEntryName(view.getId()) : "no_id";
                result = id;
            } catch (final Throwable anyException) {
                result = ResultKt.createFailure(anyException);
            }
        }
        String idName = (String) ((result instanceof Result.Failure) ? "unknown" : result);

        return insets;
    }

    /**
     * Asks the framework to dispatch insets again, which runs whatever inset listener the view
     * currently holds.
     */
    private static final void requestSystemBarPaddingBottomApply(final View view) {
        // 使用 requestApplyInsets 确保在布局阶段应用
        ViewCompat.requestApplyInsets(view);
    }

    // 以下静态方法供监听器和 Runnable 回调使用
    public static WindowInsetsCompat applySystemBarPaddingBottomInsets(int initial, View v, WindowInsetsCompat windowInsets) {
        return applySystemBarPaddingBottomInsetsImpl(initial, v, windowInsets);
    }

    public static WindowInsetsCompat applySystemBarMarginBottomInsets(int initialMargin, View v, WindowInsetsCompat windowInsets) {
        return applySystemBarMarginBottomInsetsImpl(initialMargin, v, windowInsets);
    }

    public static void requestSystemBarPaddingBottom(View v) {
        requestSystemBarPaddingBottomApply(v);
    }

    public static void requestSystemBarMarginBottom(View v) {
        requestSystemBarMarginBottomApply(v);
    }

    /**
     * Uses the same clamp and sum as the padding form, written to bottomMargin instead. A view
     * without MarginLayoutParams is left unchanged, and its insets are still returned.
     */
    private static final WindowInsetsCompat applySystemBarMarginBottomInsetsImpl(int initial, final View view, WindowInsetsCompat insets) {
        Object result;
        Object id;
        // 使用系统栏底部高度控制留白
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final int injectHeight = RangesKt.coerceIn(systemInsets.bottom, 0, (int) (200f * view.getResources().getDisplayMetrics().density));
        final int viewBottomMargin = initial + injectHeight;
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (layoutParams.bottomMargin != viewBottomMargin) {
                layoutParams.bottomMargin = viewBottomMargin;
                // Reassigning the params makes the changed margin take effect at the next layout.
                view.setLayoutParams(layoutParams);
            }
        }

        {
            try {
                id = view.getId() != -1 ? view.getResources().getResourceEntryName(view.getId()) : "no_id";
                result = id;
            } catch (final Throwable anyException) {
                result = ResultKt.createFailure(anyException);
            }
        }
        String idName = (String) ((result instanceof Result.Failure) ? "unknown" : result);

        return insets;
    }

    private static final void requestSystemBarMarginBottomApply(final View view) {
        // 使用 requestApplyInsets 确保在布局阶段应用
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Uses only the status bar top inset, capped at 100dp in pixels. For example, at density 2.0
     * the cap is 200px, so a 48px inset with initial 8 gives top padding 56.
     */
    private static final WindowInsetsCompat applyStatusBarPaddingTopInsetsImpl(int initial, final View view, WindowInsetsCompat insets) {
        // 使用系统状态栏高度控制留白
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        final int injectHeight = RangesKt.coerceIn(systemInsets.top, 0, (int) (100f * view.getResources().getDisplayMetrics().density));
        final int viewTopPadding = initial + injectHeight;
        if (view.getPaddingTop() != viewTopPadding) {
            view.setPadding(view.getPaddingLeft(), viewTopPadding, view.getPaddingRight(), view.getPaddingBottom());
        }

        return insets;
    }

    private static final void requestStatusBarPaddingTopApply(final View view) {
        // 使用 requestApplyInsets 确保在布局阶段应用
        ViewCompat.requestApplyInsets(view);
    }

    public static WindowInsetsCompat applyStatusBarPaddingTopInsets(int initial, View v, WindowInsetsCompat windowInsets) {
        return applyStatusBarPaddingTopInsetsImpl(initial, v, windowInsets);
    }

    public static WindowInsetsCompat applyStatusBarMarginTopInsets(int initialMargin, View v, WindowInsetsCompat windowInsets) {
        return applyStatusBarMarginTopInsetsImpl(initialMargin, v, windowInsets);
    }

    public static void requestStatusBarPaddingTop(View v) {
        requestStatusBarPaddingTopApply(v);
    }

    public static void requestStatusBarMarginTop(View v) {
        requestStatusBarMarginTopApply(v);
    }

    /**
     * Same clamp as the top padding form, written to topMargin only when the params carry margins
     * and the value differs.
     */
    private static final WindowInsetsCompat applyStatusBarMarginTopInsetsImpl(int initial, final View view, WindowInsetsCompat insets) {
        // 使用系统状态栏高度控制留白
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        final int injectHeight = RangesKt.coerceIn(systemInsets.top, 0, (int) (100f * view.getResources().getDisplayMetrics().density));
        final int viewTopMargin = initial + injectHeight;
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (layoutParams.topMargin != viewTopMargin) {
                layoutParams.topMargin = viewTopMargin;
                view.setLayoutParams(layoutParams);
            }
        }

        return insets;
    }

    private static final void requestStatusBarMarginTopApply(final View view) {
        // 使用 requestApplyInsets 确保在布局阶段应用
        ViewCompat.requestApplyInsets(view);
    }
}
