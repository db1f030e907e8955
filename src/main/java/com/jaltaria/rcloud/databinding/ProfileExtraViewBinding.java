/*
 * Inflates the profile_extra_view layout and gathers its named views into one holder. The inflate
 * overloads build the view tree and hand its root to bind. bind looks up each required child by id
 * in a fixed order, stops at the first one that is absent, and builds the binding through the
 * private constructor only when every lookup succeeded. extraView is not looked up: it is the root
 * cast to LinearLayout, so it and getRoot() are the same object.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

/**
 * Binding for the profile_extra_view layout. Every child field is non-null once bind succeeds; a
 * failed bind is logged and throws a NullPointerException.
 */
public final class ProfileExtraViewBinding implements ViewBinding {
    /**
     * Kept private and returned by getRoot(); it is the same view that was passed to bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TraceMaterialCardView cardLevel;

    @NonNull
    public final LinearLayout energyLayout;

    @NonNull
    public final LinearLayout extraView;

    @NonNull
    public final TraceTextView happyMotion;

    @NonNull
    public final LinearLayout listenContent;

    @NonNull
    public final TraceTextView listenDuration;

    @NonNull
    public final TraceTextView registerTime;

    @NonNull
    public final TraceTextView streakDays;

    @NonNull
    public final TraceTextView userLevel;

    /**
     * Private, so bind is the only way to get an instance, and bind has already checked every
     * child argument for null.
     */
    private ProfileExtraViewBinding(@NonNull LinearLayout rootView,
            @NonNull TraceMaterialCardView cardLevel, @NonNull LinearLayout energyLayout,
            @NonNull LinearLayout extraView, @NonNull TraceTextView happyMotion,
            @NonNull LinearLayout listenContent, @NonNull TraceTextView listenDuration,
            @NonNull TraceTextView registerTime, @NonNull TraceTextView streakDays,
            @NonNull TraceTextView userLevel) {
        this.rootView = rootView;
        this.cardLevel = cardLevel;
        this.energyLayout = energyLayout;
        this.extraView = extraView;
        this.happyMotion = happyMotion;
        this.listenContent = listenContent;
        this.listenDuration = listenDuration;
        this.registerTime = registerTime;
        this.streakDays = streakDays;
        this.userLevel = userLevel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProfileExtraViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, nothing is attached and the root's layout_* attributes produce no
        // LayoutParams; the caller must add getRoot() to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ProfileExtraViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false and calling addView afterwards keeps the returned view
        // as the layout root, because passing true to inflate would return parent instead. The
        // parent is still used to build LayoutParams, and it must be non-null when attachToParent
        // is true or addView throws.
        View root = inflater.inflate(R.layout.profile_extra_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProfileExtraViewBinding bind(@NonNull View rootView) {
        // Required children are looked up in order; id holds the first one that is missing.
        int id;
        // Each failed lookup breaks out of this block with id still set to that child, so when
        // several are missing, the first in this order is named. With happy_motion and user_level
        // both absent, the error names happy_motion.
        missingId: {
            id = R.id.card_level;
            TraceMaterialCardView cardLevel = ViewBindings.findChildViewById(rootView, id);
            if (cardLevel == null) {
                break missingId;
            }

            id = R.id.energy_layout;
            LinearLayout energyLayout = ViewBindings.findChildViewById(rootView, id);
            if (energyLayout == null) {
                break missingId;
            }

            // extraView is the root itself, not a child lookup. This cast runs after cardLevel and
            // energyLayout are found but before the remaining lookups, so a root that is not a
            // LinearLayout throws ClassCastException here.
            LinearLayout extraView = (LinearLayout) rootView;

            id = R.id.happy_motion;
            TraceTextView happyMotion = ViewBindings.findChildViewById(rootView, id);
            if (happyMotion == null) {
                break missingId;
            }

            id = R.id.listen_content;
            LinearLayout listenContent = ViewBindings.findChildViewById(rootView, id);
            if (listenContent == null) {
                break missingId;
            }

            id = R.id.listen_duration;
            TraceTextView listenDuration = ViewBindings.findChildViewById(rootView, id);
            if (listenDuration == null) {
                break missingId;
            }

            id = R.id.register_time;
            TraceTextView registerTime = ViewBindings.findChildViewById(rootView, id);
            if (registerTime == null) {
                break missingId;
            }

            id = R.id.streak_days;
            TraceTextView streakDays = ViewBindings.findChildViewById(rootView, id);
            if (streakDays == null) {
                break missingId;
            }

            id = R.id.user_level;
            TraceTextView userLevel = ViewBindings.findChildViewById(rootView, id);
            if (userLevel == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other root type throws ClassCastException here
            // instead of being logged.
            return new ProfileExtraViewBinding((LinearLayout) rootView, cardLevel, energyLayout,
                    extraView, happyMotion, listenContent, listenDuration, registerTime,
                    streakDays, userLevel);
        }
        // getResourceName turns the int id into its package:type/name text for both the log and
        // the exception message.
        ErrorLogger.e("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
