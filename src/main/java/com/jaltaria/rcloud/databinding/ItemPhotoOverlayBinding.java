/*
 * Inflates the item_photo_overlay layout and binds its FrameLayout root to two children: a
 * PhotoView for zoomable images and a media3 PlayerView. The inflate overloads pass the new root
 * to bind. bind requires both children and returns a single holder, or logs and throws if either
 * is absent.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ItemPhotoOverlayBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final PhotoView photoView;

    /**
     * This is only the view; bind attaches no player, so playback needs the caller to assign one.
     */
    @NonNull
    public final PlayerView playerView;

    private ItemPhotoOverlayBinding(@NonNull FrameLayout rootView, @NonNull PhotoView photoView,
            @NonNull PlayerView playerView) {
        this.rootView = rootView;
        this.photoView = photoView;
        this.playerView = playerView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoOverlayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_photo_overlay, parent, false);
        // Reaching addView requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPhotoOverlayBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            id = R.id.photo_view;
            // photo_view is checked first, so a layout lacking both children reports photo_view.
            PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            id = R.id.player_view;
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            // Reached only when both lookups succeed; the cast requires the layout's top element
            // to be a FrameLayout.
            return new ItemPhotoOverlayBinding((FrameLayout) rootView, photoView, playerView);
        }
        // Only reached via break; the failure is logged and a NullPointerException is thrown.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
