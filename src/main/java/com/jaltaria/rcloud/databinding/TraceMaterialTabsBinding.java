/*
 * Binds the trace_material_tabs layout, whose root view is itself a TraceRightFadeTabLayout, so no
 * child lookups are needed. bind casts the root and stores it twice, as the private root and as
 * traceTabLayout, so both refer to the same object.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceRightFadeTabLayout;

import unnamed.ErrorLogger;

public final class TraceMaterialTabsBinding implements ViewBinding {
    @NonNull
    private final TraceRightFadeTabLayout rootView;

    @NonNull
    public final TraceRightFadeTabLayout traceTabLayout;

    private TraceMaterialTabsBinding(@NonNull TraceRightFadeTabLayout rootView,
            @NonNull TraceRightFadeTabLayout traceTabLayout) {
        this.rootView = rootView;
        this.traceTabLayout = traceTabLayout;
    }

    @Override
    @NonNull
    public TraceRightFadeTabLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TraceMaterialTabsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TraceMaterialTabsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater returns the layout root because attachToRoot is false. addView attaches it
        // and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.trace_material_tabs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TraceMaterialTabsBinding bind(@NonNull View rootView) {
        // A null view is logged under the text rootView and yields null instead of a binding.
        if (rootView == null) {
            ErrorLogger.e("rootView");
            return null;
        }

        // Any root that is not a TraceRightFadeTabLayout throws ClassCastException here.
        TraceRightFadeTabLayout traceTabLayout = (TraceRightFadeTabLayout) rootView;

        return new TraceMaterialTabsBinding((TraceRightFadeTabLayout) rootView, traceTabLayout);
    }
}
