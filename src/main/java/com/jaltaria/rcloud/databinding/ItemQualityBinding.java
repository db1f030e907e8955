/*
 * Inflates the item_quality layout and binds it: a RelativeLayout row holding one TraceImageView
 * and one TraceTextView. Both inflate overloads feed bind. bind either returns a holder with both
 * views set, or logs the missing id's resource name and throws a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemQualityBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * bind sets no visibility or image, so whatever state the layout XML gives ivCheck is what
     * callers start from.
     */
    @NonNull
    public final TraceImageView ivCheck;

    @NonNull
    public final TraceTextView tvTitle;

    private ItemQualityBinding(@NonNull RelativeLayout rootView, @NonNull TraceImageView ivCheck,
            @NonNull TraceTextView tvTitle) {
        this.rootView = rootView;
        this.ivCheck = ivCheck;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemQualityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemQualityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with the parent for layout params only; attaching happens next, and only if
        // requested.
        View root = inflater.inflate(R.layout.item_quality, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a real parent, because addView is called on it without a
            // check.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemQualityBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            id = R.id.iv_check;
            TraceImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
            if (ivCheck == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The lookups above never check the root's own class, so a layout whose root is not a
            // RelativeLayout fails here with ClassCastException, not with the logged error.
            return new ItemQualityBinding((RelativeLayout) rootView, ivCheck, tvTitle);
        }
        // id names the failed lookup, e.g. iv_check when both views are missing; the method then
        // logs it and throws a NullPointerException.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
