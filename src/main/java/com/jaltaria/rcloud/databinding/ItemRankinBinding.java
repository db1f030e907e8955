/*
 * Inflates the item_rankin layout and binds it: a RelativeLayout row with a ShapeableImageView, a
 * TraceImageView, two LinearLayouts and two TraceTextViews. The inflate overloads pass the root to
 * bind. bind resolves six ids in a fixed order and constructs the holder only when every one is
 * found. A null result is logged by resource name and rethrown as a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemRankinBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * ShapeableImageView is the Material library's image view, so its shape and stroke APIs are
     * available directly on this field.
     */
    @NonNull
    public final ShapeableImageView ivAvatar;

    @NonNull
    public final TraceImageView ivLike;

    @NonNull
    public final LinearLayout layoutData;

    /**
     * tvLeft is a LinearLayout, not a text view; bind assigns it that type, so turning its layout
     * element into a TextView would throw ClassCastException there.
     */
    @NonNull
    public final LinearLayout tvLeft;

    @NonNull
    public final TraceTextView tvNickname;

    @NonNull
    public final TraceTextView tvRankin;

    private ItemRankinBinding(@NonNull RelativeLayout rootView,
            @NonNull ShapeableImageView ivAvatar, @NonNull TraceImageView ivLike,
            @NonNull LinearLayout layoutData, @NonNull LinearLayout tvLeft,
            @NonNull TraceTextView tvNickname, @NonNull TraceTextView tvRankin) {
        this.rootView = rootView;
        this.ivAvatar = ivAvatar;
        this.ivLike = ivLike;
        this.layoutData = layoutData;
        this.tvLeft = tvLeft;
        this.tvNickname = tvNickname;
        this.tvRankin = tvRankin;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRankinBinding inflate(@NonNull LayoutInflater inflater) {
        // This overload passes no parent, which drops the row's XML layout params and never
        // attaches the row.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRankinBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to generate layout params here; adding the row to it waits for
        // the attachToParent check.
        View root = inflater.inflate(R.layout.item_rankin, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRankinBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            // iv_avatar is the first id checked, so a layout with none of the six children reports
            // iv_avatar.
            id = R.id.iv_avatar;
            ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivAvatar == null) {
                break missingId;
            }

            id = R.id.iv_like;
            TraceImageView ivLike = ViewBindings.findChildViewById(rootView, id);
            if (ivLike == null) {
                break missingId;
            }

            id = R.id.layout_data;
            LinearLayout layoutData = ViewBindings.findChildViewById(rootView, id);
            if (layoutData == null) {
                break missingId;
            }

            id = R.id.tv_left;
            LinearLayout tvLeft = ViewBindings.findChildViewById(rootView, id);
            if (tvLeft == null) {
                break missingId;
            }

            id = R.id.tv_nickname;
            TraceTextView tvNickname = ViewBindings.findChildViewById(rootView, id);
            if (tvNickname == null) {
                break missingId;
            }

            id = R.id.tv_rankin;
            TraceTextView tvRankin = ViewBindings.findChildViewById(rootView, id);
            if (tvRankin == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed; the cast requires the top element of
            // item_rankin to be a RelativeLayout.
            return new ItemRankinBinding((RelativeLayout) rootView, ivAvatar, ivLike, layoutData,
                    tvLeft, tvNickname, tvRankin);
        }
        // Reaching here means the failure is logged and a NullPointerException is thrown.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
