/*
 * Inflates the item_queue layout and binds it. The root is a TraceRelativeLayout rather than a
 * stock layout. bind gathers eight child views: a serial-number text, two container layouts, three
 * TraceImageViews and two music text views. The inflate overloads route through bind, which checks
 * ids from Serial_Number to tv_music_name in that order. It builds the holder only when all eight
 * resolve, and otherwise logs and throws at the first gap.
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

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemQueueBinding implements ViewBinding {
    /**
     * Declaring the subclass lets getRoot return TraceRelativeLayout, so callers can use its
     * members without a cast.
     */
    @NonNull
    private final TraceRelativeLayout rootView;

    /**
     * The capitalised field name mirrors the Serial_Number id that bind looks up.
     */
    @NonNull
    public final TraceTextView SerialNumber;

    @NonNull
    public final LinearLayout contentContainer;

    @NonNull
    public final TraceImageView deleteItem;

    @NonNull
    public final TraceImageView dragIcon;

    @NonNull
    public final RelativeLayout leftContainer;

    @NonNull
    public final TraceImageView statusIcon;

    @NonNull
    public final TraceTextView tvMusicArtist;

    @NonNull
    public final TraceTextView tvMusicName;

    private ItemQueueBinding(@NonNull TraceRelativeLayout rootView,
            @NonNull TraceTextView SerialNumber, @NonNull LinearLayout contentContainer,
            @NonNull TraceImageView deleteItem, @NonNull TraceImageView dragIcon,
            @NonNull RelativeLayout leftContainer, @NonNull TraceImageView statusIcon,
            @NonNull TraceTextView tvMusicArtist, @NonNull TraceTextView tvMusicName) {
        this.rootView = rootView;
        this.SerialNumber = SerialNumber;
        this.contentContainer = contentContainer;
        this.deleteItem = deleteItem;
        this.dragIcon = dragIcon;
        this.leftContainer = leftContainer;
        this.statusIcon = statusIcon;
        this.tvMusicArtist = tvMusicArtist;
        this.tvMusicName = tvMusicName;
    }

    @Override
    @NonNull
    public TraceRelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemQueueBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater drops the root's XML layout params; the three-argument form
        // keeps them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemQueueBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_queue, parent, false);
        // Callers asking to attach must supply a parent, since addView is invoked on it unguarded.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemQueueBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the missing view's id.
        int id;
        missingId: {
            // Serial_Number is the first lookup, so a row missing every child reports that id.
            id = R.id.Serial_Number;
            TraceTextView SerialNumber = ViewBindings.findChildViewById(rootView, id);
            if (SerialNumber == null) {
                break missingId;
            }

            id = R.id.content_container;
            // The two containers use plain LinearLayout and RelativeLayout types, while the other
            // six children are Trace types. A view whose class differs from its declared type
            // throws ClassCastException at the assignment.
            LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.delete_item;
            TraceImageView deleteItem = ViewBindings.findChildViewById(rootView, id);
            if (deleteItem == null) {
                break missingId;
            }

            id = R.id.drag_icon;
            TraceImageView dragIcon = ViewBindings.findChildViewById(rootView, id);
            if (dragIcon == null) {
                break missingId;
            }

            id = R.id.left_container;
            RelativeLayout leftContainer = ViewBindings.findChildViewById(rootView, id);
            if (leftContainer == null) {
                break missingId;
            }

            id = R.id.status_icon;
            TraceImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
            if (statusIcon == null) {
                break missingId;
            }

            id = R.id.tv_music_artist;
            TraceTextView tvMusicArtist = ViewBindings.findChildViewById(rootView, id);
            if (tvMusicArtist == null) {
                break missingId;
            }

            id = R.id.tv_music_name;
            TraceTextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
            if (tvMusicName == null) {
                break missingId;
            }

            // The root must actually be a TraceRelativeLayout: a layout whose root is a plain
            // RelativeLayout passes every child lookup and then fails here with
            // ClassCastException.
            return new ItemQueueBinding((TraceRelativeLayout) rootView, SerialNumber,
                    contentContainer, deleteItem, dragIcon, leftContainer, statusIcon, tvMusicArtist,
                    tvMusicName);
        }
        // After a failed lookup the resource name is logged and a NullPointerException is thrown.
        ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
