/*
 * Inflates the item_playlist layout and binds it: a RelativeLayout row with a
 * TraceMaterialCardView, three TraceImageViews, an inner RelativeLayout and two TraceTextViews.
 * The inflate overloads hand the new root to bind. bind resolves seven ids in the order of its
 * fields. If all resolve, it builds an immutable holder; at the first null it logs the id's
 * resource name and throws.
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
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

/**
 * There are seven public views plus the root; all are resolved once in bind and are never
 * reassigned.
 */
public final class ItemPlaylistBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TraceImageView btnMore;

    @NonNull
    public final TraceMaterialCardView coverContainer;

    @NonNull
    public final TraceImageView ivCover;

    @NonNull
    public final TraceImageView ivStatus;

    /**
     * layoutIndicate shares the RelativeLayout type with the root, but it is a separate child
     * view; the root stays private and is reached only through getRoot.
     */
    @NonNull
    public final RelativeLayout layoutIndicate;

    @NonNull
    public final TraceTextView songCount;

    @NonNull
    public final TraceTextView tvPlaylistName;

    private ItemPlaylistBinding(@NonNull RelativeLayout rootView, @NonNull TraceImageView btnMore,
            @NonNull TraceMaterialCardView coverContainer, @NonNull TraceImageView ivCover,
            @NonNull TraceImageView ivStatus, @NonNull RelativeLayout layoutIndicate,
            @NonNull TraceTextView songCount, @NonNull TraceTextView tvPlaylistName) {
        this.rootView = rootView;
        this.btnMore = btnMore;
        this.coverContainer = coverContainer;
        this.ivCover = ivCover;
        this.ivStatus = ivStatus;
        this.layoutIndicate = layoutIndicate;
        this.songCount = songCount;
        this.tvPlaylistName = tvPlaylistName;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent without attaching keeps the row's XML layout params, which
        // a null parent would drop.
        View root = inflater.inflate(R.layout.item_playlist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPlaylistBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            id = R.id.btn_more;
            // btn_more is checked first, so a layout missing every child reports btn_more.
            TraceImageView btnMore = ViewBindings.findChildViewById(rootView, id);
            if (btnMore == null) {
                break missingId;
            }

            id = R.id.cover_container;
            // Each lookup searches beneath the root, so these views may sit at any depth inside
            // it, but the root itself is never matched.
            TraceMaterialCardView coverContainer = ViewBindings.findChildViewById(rootView, id);
            if (coverContainer == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            TraceImageView ivCover = ViewBindings.findChildViewById(rootView, id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.iv_status;
            TraceImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
            if (ivStatus == null) {
                break missingId;
            }

            id = R.id.layout_indicate;
            // The declared type must match the layout: a view with this id of another class throws
            // ClassCastException rather than being logged.
            RelativeLayout layoutIndicate = ViewBindings.findChildViewById(rootView, id);
            if (layoutIndicate == null) {
                break missingId;
            }

            id = R.id.song_count;
            TraceTextView songCount = ViewBindings.findChildViewById(rootView, id);
            if (songCount == null) {
                break missingId;
            }

            id = R.id.tv_playlist_name;
            TraceTextView tvPlaylistName = ViewBindings.findChildViewById(rootView, id);
            if (tvPlaylistName == null) {
                break missingId;
            }

            // Every field has resolved by this point; the cast requires the top element of
            // item_playlist to be a RelativeLayout.
            return new ItemPlaylistBinding((RelativeLayout) rootView, btnMore, coverContainer,
                    ivCover, ivStatus, layoutIndicate, songCount, tvPlaylistName);
        }
        // The failure is logged and a NullPointerException is thrown.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
