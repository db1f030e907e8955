/*
 * Inflates the item_photo_folder layout and binds its four required child views into one immutable
 * holder whose root is a LinearLayout. Both inflate overloads end in bind. bind looks up each
 * child by id in a fixed order. It either returns a fully populated instance, or logs and throws
 * as soon as a lookup comes back null. Callers then read the public final fields, so using the
 * views later needs no further id lookups.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

/**
 * The private constructor means instances come only from bind, so every field is non-null once an
 * instance exists.
 */
public final class ItemPhotoFolderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivFolderCover;

    @NonNull
    public final TraceImageView ivSelected;

    @NonNull
    public final TraceTextView tvFolderName;

    @NonNull
    public final TraceTextView tvPhotoCount;

    private ItemPhotoFolderBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView ivFolderCover, @NonNull TraceImageView ivSelected,
            @NonNull TraceTextView tvFolderName, @NonNull TraceTextView tvPhotoCount) {
        this.rootView = rootView;
        this.ivFolderCover = ivFolderCover;
        this.ivSelected = ivSelected;
        this.tvFolderName = tvFolderName;
        this.tvPhotoCount = tvPhotoCount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoFolderBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the inflater generates no parent-specific layout params for the
        // root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoFolderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent goes to the inflater only so the root gets layout params that fit it;
        // attachToRoot is false, so attaching is left to the next step.
        View root = inflater.inflate(R.layout.item_photo_folder, parent, false);
        // Passing true requires a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing child throws even though the root has already
        // been added to the parent.
        return bind(root);
    }

    @NonNull
    public static ItemPhotoFolderBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            id = R.id.iv_folder_cover;
            ImageView ivFolderCover = ViewBindings.findChildViewById(rootView, id);
            if (ivFolderCover == null) {
                break missingId;
            }

            id = R.id.iv_selected;
            TraceImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
            if (ivSelected == null) {
                break missingId;
            }

            id = R.id.tv_folder_name;
            TraceTextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
            if (tvFolderName == null) {
                break missingId;
            }

            id = R.id.tv_photo_count;
            TraceTextView tvPhotoCount = ViewBindings.findChildViewById(rootView, id);
            if (tvPhotoCount == null) {
                break missingId;
            }

            // The cast assumes the layout's top element is a LinearLayout; any other root class
            // throws ClassCastException here, after all four lookups have passed.
            return new ItemPhotoFolderBinding((LinearLayout) rootView, ivFolderCover, ivSelected,
                    tvFolderName, tvPhotoCount);
        }
        // Reached only after a failed lookup; it is logged and a NullPointerException is thrown.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
