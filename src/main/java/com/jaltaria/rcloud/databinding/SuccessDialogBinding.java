/*
 * Inflates the success_dialog layout and binds its three required child views to public final
 * fields. inflate builds the tree and passes it to bind. bind finds each child by id in turn and
 * builds the binding only when all three are present, and the root, cast to LinearLayout, is kept
 * for getRoot().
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

import com.airbnb.lottie.LottieAnimationView;
import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class SuccessDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView close;

    @NonNull
    public final LottieAnimationView lottieAnimationView;

    @NonNull
    public final TextView tvReward;

    /**
     * Only bind calls this, and only after each child lookup has returned non-null.
     */
    private SuccessDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView close,
            @NonNull LottieAnimationView lottieAnimationView, @NonNull TextView tvReward) {
        this.rootView = rootView;
        this.close = close;
        this.lottieAnimationView = lottieAnimationView;
        this.tvReward = tvReward;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SuccessDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SuccessDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the returned view is the inflated root; attaching is left
        // to addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.success_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SuccessDialogBinding bind(@NonNull View rootView) {
        // Required children are looked up in order; id holds the first one that is missing.
        int id;
        // If only tv_reward is absent, the first two lookups succeed, id is left at
        // R.id.tv_reward, and the break sends control to the logging and throw below.
        missingId: {
            id = R.id.close;
            ImageView close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.lottieAnimationView;
            LottieAnimationView lottieAnimationView = ViewBindings.findChildViewById(rootView, id);
            if (lottieAnimationView == null) {
                break missingId;
            }

            id = R.id.tv_reward;
            TextView tvReward = ViewBindings.findChildViewById(rootView, id);
            if (tvReward == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException at this cast, after all
            // three children were found, and this failure is not logged.
            return new SuccessDialogBinding((LinearLayout) rootView, close, lottieAnimationView,
                    tvReward);
        }
        // Logs the resource name of the first missing id and throws a NullPointerException, so
        // callers never get a partial binding.
        ErrorLogger.e("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
