/*
 * Inflates the item_photo_group layout and binds it: a LinearLayout root holding a RecyclerView
 * and a TraceTextView. Callers reach both views through fields instead of repeated lookups. The
 * two inflate overloads lead into bind, which checks rv_photos before tv_date and returns only
 * when both are present.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemPhotoGroupBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView rvPhotos;

    @NonNull
    public final TraceTextView tvDate;

    /**
     * Only references are stored; rvPhotos gets no adapter or layout manager here, so the caller
     * must set them before the list can show items.
     */
    private ItemPhotoGroupBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvPhotos,
            @NonNull TraceTextView tvDate) {
        this.rootView = rootView;
        this.rvPhotos = rvPhotos;
        this.tvDate = tvDate;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoGroupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoGroupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params; it is attached by hand below and only when
        // asked.
        View root = inflater.inflate(R.layout.item_photo_group, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPhotoGroupBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            id = R.id.rv_photos;
            RecyclerView rvPhotos = ViewBindings.findChildViewById(rootView, id);
            if (rvPhotos == null) {
                break missingId;
            }

            id = R.id.tv_date;
            TraceTextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            // Lookup order decides which id is reported: if both views are missing, the error
            // names rv_photos.
            return new ItemPhotoGroupBinding((LinearLayout) rootView, rvPhotos, tvDate);
        }
        // Logs the full resource name, then throws a NullPointerException.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
