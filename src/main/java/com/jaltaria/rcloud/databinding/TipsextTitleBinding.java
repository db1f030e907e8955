/*
 * Inflates the tipsext_title layout and binds its required children, plus the root itself, to
 * public final fields. inflate builds the tree and passes it to bind, which looks the children up
 * by id in a fixed order and returns a binding only when all of them are found. rootLayout is not
 * looked up: it is the root cast to LinearLayout, so rootLayout and getRoot() are the same object.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class TipsextTitleBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout contentContainer;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final TextView oneCancelButton;

    @NonNull
    public final TextView oneConfirmButton;

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView titleText;

    /**
     * rootView and rootLayout receive the same view from bind; the other arguments are the
     * looked-up children.
     */
    private TipsextTitleBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout contentContainer, @NonNull ImageView imageView,
            @NonNull TextView messageText, @NonNull TextView oneCancelButton,
            @NonNull TextView oneConfirmButton, @NonNull LinearLayout rootLayout,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.contentContainer = contentContainer;
        this.imageView = imageView;
        this.messageText = messageText;
        this.oneCancelButton = oneCancelButton;
        this.oneConfirmButton = oneConfirmButton;
        this.rootLayout = rootLayout;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TipsextTitleBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no LayoutParams from its XML layout_* attributes
        // and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TipsextTitleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is not asked to attach, so it returns the layout root. addView then
        // attaches it, which requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.tipsext_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TipsextTitleBinding bind(@NonNull View rootView) {
        // Required children are looked up in order; id holds the first one that is missing.
        int id;
        // With messageText and titleText both absent, the break happens at messageText, so only
        // that name is reported.
        missingId: {
            id = R.id.content_container;
            LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.messageText;
            TextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            id = R.id.one_cancel_button;
            TextView oneCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (oneCancelButton == null) {
                break missingId;
            }

            id = R.id.one_confirm_button;
            TextView oneConfirmButton = ViewBindings.findChildViewById(rootView, id);
            if (oneConfirmButton == null) {
                break missingId;
            }

            // This cast sits between lookups. It runs once the first five children are found, so a
            // root that is not a LinearLayout throws ClassCastException here before titleText is
            // checked.
            LinearLayout rootLayout = (LinearLayout) rootView;

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // Casting the same root a second time yields the object already held in rootLayout.
            return new TipsextTitleBinding((LinearLayout) rootView, contentContainer, imageView,
                    messageText, oneCancelButton, oneConfirmButton, rootLayout, titleText);
        }
        // Only reached by a break, so id names the first missing child; the method then logs
        // it and throws a NullPointerException.
        ErrorLogger.e("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
