/*
 * Binds the activity_main layout, which holds a custom bottom bar, its container, two FrameLayout
 * containers and two BlurTarget views, under a TraceLinearLayout root. inflate produces an
 * unattached tree, optionally adds it to a parent, and calls bind. bind looks up six child ids in
 * a fixed order and returns a binding only when every one is present. A missing view is logged and
 * thrown.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.widget.CustomBottomBar;

import eightbitlab.com.blurview.BlurTarget;

import unnamed.ErrorLogger;

/**
 * The six public fields are fixed at construction and reference views inside the tree returned by
 * getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    public final CustomBottomBar bottomBar;
    @NonNull
    public final TraceLinearLayout bottomBarContainer;
    @NonNull
    public final FrameLayout contentContainer;
    @NonNull
    public final FrameLayout fragmentContainer;
    @NonNull
    public final BlurTarget mainBlurTarget;
    @NonNull
    public final BlurTarget mainBlurTarget2;
    @NonNull
    private final TraceLinearLayout rootView;

    /**
     * Called only from bind. frameLayout becomes contentContainer and frameLayout2 becomes
     * fragmentContainer, and the two BlurTarget arguments follow the same positional rule.
     */
    private ActivityMainBinding(@NonNull TraceLinearLayout traceLinearLayout, @NonNull CustomBottomBar customBottomBar, @NonNull TraceLinearLayout traceLinearLayout2, @NonNull FrameLayout frameLayout, @NonNull FrameLayout frameLayout2, @NonNull BlurTarget blurTarget, @NonNull BlurTarget blurTarget2) {
        this.rootView = traceLinearLayout;
        this.bottomBar = customBottomBar;
        this.bottomBarContainer = traceLinearLayout2;
        this.contentContainer = frameLayout;
        this.fragmentContainer = frameLayout2;
        this.mainBlurTarget = blurTarget;
        this.mainBlurTarget2 = blurTarget2;
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // i records the id currently being searched, so the error message names the first view
        // that was not found. For example, a missing mainBlurTarget2 leaves i at
        // R.id.mainBlurTarget2.
        int i = R.id.bottomBar;
        CustomBottomBar customBottomBar = (CustomBottomBar) ViewBindings.findChildViewById(view, R.id.bottomBar);
        if (customBottomBar != null) {
            i = R.id.bottomBar_container;
            TraceLinearLayout traceLinearLayout = (TraceLinearLayout) ViewBindings.findChildViewById(view, R.id.bottomBar_container);
            if (traceLinearLayout != null) {
                i = R.id.content_container;
                FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, R.id.content_container);
                if (frameLayout != null) {
                    i = R.id.fragment_container;
                    FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(view, R.id.fragment_container);
                    if (frameLayout2 != null) {
                        i = R.id.mainBlurTarget;
                        // Both blur targets must be present and be BlurTarget instances. A view
                        // with the right id but another class fails the cast with
                        // ClassCastException.
                        BlurTarget blurTarget = (BlurTarget) ViewBindings.findChildViewById(view, R.id.mainBlurTarget);
                        if (blurTarget != null) {
                            i = R.id.mainBlurTarget2;
                            BlurTarget blurTarget2 = (BlurTarget) ViewBindings.findChildViewById(view, R.id.mainBlurTarget2);
                            if (blurTarget2 != null) {
                                // The root is cast to TraceLinearLayout without a lookup, so a
                                // different root type throws here.
                                return new ActivityMainBinding((TraceLinearLayout) view, customBottomBar, traceLinearLayout, frameLayout, frameLayout2, blurTarget, blurTarget2);
                            }
                        }
                    }
                }
            }
        }
        // Throws a NullPointerException after logging.
        ErrorLogger.logError("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
        // The id in i is converted to its resource name again for the exception text.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // Parent is used only for layout parameters while inflating. When z is true the tree is
        // appended to viewGroup, which must then be non-null.
        View inflate = layoutInflater.inflate(R.layout.activity_main, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        // Binding happens after the optional attach, so a failure leaves the inflated tree in
        // viewGroup.
        return bind(inflate);
    }

    @Override
    @NonNull
    public TraceLinearLayout getRoot() {
        // Returns the TraceLinearLayout that bind received.
        return this.rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // No parent and no attachment, so the caller decides where the root goes.
        return inflate(layoutInflater, null, false);
    }
}
