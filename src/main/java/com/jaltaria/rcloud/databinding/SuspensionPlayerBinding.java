/*
 * Inflates the suspension_player layout, whose root is a MaterialCardView, and binds fourteen
 * required child views to public final fields. The inflate overloads build the view tree and pass
 * its root to bind. bind looks each child up by id in a fixed order and stops at the first one
 * that is absent, so a binding exists only when every child was found. The constructor is private,
 * so bind is the only way to create an instance, and callers then read the children directly from
 * the fields.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.ui.RlyricView;

import unnamed.ErrorLogger;

public final class SuspensionPlayerBinding implements ViewBinding {
    /**
     * Typed as MaterialCardView, so getRoot() returns the card without a further cast.
     */
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Typed as RlyricView, so the view found under the artist id must be of that class. A view of
     * any other class fails with ClassCastException at the assignment in bind rather than through
     * the logged error path.
     */
    @NonNull
    public final RlyricView artist;

    @NonNull
    public final ImageView bottomSettings;

    @NonNull
    public final ImageView btnTextDecrease;

    @NonNull
    public final ImageView btnTextIncrease;

    @NonNull
    public final LinearLayout colorContainer;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final RelativeLayout controlLayout;

    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final ImageView lockLayout;

    @NonNull
    public final ImageView next;

    /**
     * Bound as a plain ImageView, so only ImageView methods are reachable through this field.
     */
    @NonNull
    public final ImageView playLottie;

    @NonNull
    public final ImageView playPause;

    @NonNull
    public final ImageView previous;

    @NonNull
    public final LinearLayout styleLayout;

    /**
     * Parameters follow the same order as the lookups in bind; the constructor only stores them.
     */
    private SuspensionPlayerBinding(@NonNull MaterialCardView rootView,
            @NonNull RlyricView artist, @NonNull ImageView bottomSettings,
            @NonNull ImageView btnTextDecrease, @NonNull ImageView btnTextIncrease,
            @NonNull LinearLayout colorContainer, @NonNull LinearLayout contentLayout,
            @NonNull RelativeLayout controlLayout, @NonNull ImageView ivCover,
            @NonNull ImageView lockLayout, @NonNull ImageView next, @NonNull ImageView playLottie,
            @NonNull ImageView playPause, @NonNull ImageView previous,
            @NonNull LinearLayout styleLayout) {
        this.rootView = rootView;
        this.artist = artist;
        this.bottomSettings = bottomSettings;
        this.btnTextDecrease = btnTextDecrease;
        this.btnTextIncrease = btnTextIncrease;
        this.colorContainer = colorContainer;
        this.contentLayout = contentLayout;
        this.controlLayout = controlLayout;
        this.ivCover = ivCover;
        this.lockLayout = lockLayout;
        this.next = next;
        this.playLottie = playLottie;
        this.playPause = playPause;
        this.previous = previous;
        this.styleLayout = styleLayout;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static SuspensionPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout_* attributes are not turned into
        // LayoutParams and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SuspensionPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false and attaching through addView keeps the returned view as the card root
        // rather than parent. The parent still supplies LayoutParams and must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.suspension_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SuspensionPlayerBinding bind(@NonNull View rootView) {
        // Required children are looked up in order; id holds the first one that is missing.
        int id;
        // Each step overwrites id before its lookup, so a break leaves id at the missing child. If
        // only style_layout, the last one, is absent, all thirteen earlier lookups succeed and the
        // error names style_layout.
        missingId: {
            id = R.id.artist;
            RlyricView artist = ViewBindings.findChildViewById(rootView, id);
            if (artist == null) {
                break missingId;
            }

            id = R.id.bottom_settings;
            ImageView bottomSettings = ViewBindings.findChildViewById(rootView, id);
            if (bottomSettings == null) {
                break missingId;
            }

            id = R.id.btn_text_decrease;
            ImageView btnTextDecrease = ViewBindings.findChildViewById(rootView, id);
            if (btnTextDecrease == null) {
                break missingId;
            }

            id = R.id.btn_text_increase;
            ImageView btnTextIncrease = ViewBindings.findChildViewById(rootView, id);
            if (btnTextIncrease == null) {
                break missingId;
            }

            id = R.id.color_container;
            LinearLayout colorContainer = ViewBindings.findChildViewById(rootView, id);
            if (colorContainer == null) {
                break missingId;
            }

            id = R.id.content_layout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.control_layout;
            RelativeLayout controlLayout = ViewBindings.findChildViewById(rootView, id);
            if (controlLayout == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.lock_layout;
            ImageView lockLayout = ViewBindings.findChildViewById(rootView, id);
            if (lockLayout == null) {
                break missingId;
            }

            id = R.id.next;
            ImageView next = ViewBindings.findChildViewById(rootView, id);
            if (next == null) {
                break missingId;
            }

            id = R.id.play_lottie;
            ImageView playLottie = ViewBindings.findChildViewById(rootView, id);
            if (playLottie == null) {
                break missingId;
            }

            id = R.id.play_pause;
            ImageView playPause = ViewBindings.findChildViewById(rootView, id);
            if (playPause == null) {
                break missingId;
            }

            id = R.id.previous;
            ImageView previous = ViewBindings.findChildViewById(rootView, id);
            if (previous == null) {
                break missingId;
            }

            id = R.id.style_layout;
            LinearLayout styleLayout = ViewBindings.findChildViewById(rootView, id);
            if (styleLayout == null) {
                break missingId;
            }

            // The cast to MaterialCardView runs only after all fourteen children are found; a root
            // of another type throws ClassCastException here without reaching the log line.
            return new SuspensionPlayerBinding((MaterialCardView) rootView, artist, bottomSettings,
                    btnTextDecrease, btnTextIncrease, colorContainer, contentLayout, controlLayout,
                    ivCover, lockLayout, next, playLottie, playPause, previous, styleLayout);
        }
        // The log names the missing view by its resource name, and bind then throws a
        // NullPointerException.
        ErrorLogger.e("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
        // The same resource name is resolved again for the exception message, so the log text and
        // the exception text match.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
