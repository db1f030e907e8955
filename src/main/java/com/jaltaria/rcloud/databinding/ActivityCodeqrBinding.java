/*
 * Binds the activity_codeqr layout to typed fields. inflate builds the view tree without attaching
 * it, optionally adds it to a parent, and passes it to bind. bind looks up thirteen child views by
 * id in a fixed order and builds the binding only when every lookup succeeds; otherwise it logs
 * and throws. The root view is kept as a ConstraintLayout and returned by getRoot.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.toolkit.qrtik.RoundedFrameLayout;
import com.jaltaria.rcloud.toolkit.qrtik.ScanView;

import unnamed.ErrorLogger;

/**
 * Holds one reference per required view. Every field is final and set once in the private
 * constructor, so a binding never points at a different view after creation.
 */
public final class ActivityCodeqrBinding implements ViewBinding {
    @NonNull
    public final MaterialCardView albumCard;
    @NonNull
    public final ConstraintLayout bottomControls;
    @NonNull
    public final FrameLayout cameraPreview;
    @NonNull
    public final ImageView close;
    @NonNull
    public final MaterialCardView flashlightCard;
    @NonNull
    public final ImageView ivAlbum;
    @NonNull
    public final ImageView ivFlashlight;
    @NonNull
    public final FrameLayout loadingOverlay;
    @NonNull
    public final CircularProgressIndicator pbLoading;
    @NonNull
    public final RoundedFrameLayout scanContainer;
    @NonNull
    public final ScanView scaner;
    @NonNull
    public final ConstraintLayout topBar;
    @NonNull
    public final TextView tvLoading;
    /**
     * Kept private and exposed only through getRoot, which satisfies the ViewBinding contract.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Only bind creates instances. The arguments must follow the order of the call in bind:
     * swapping two same-typed arguments, such as imageView2 and imageView3, would still compile
     * but would swap ivAlbum and ivFlashlight.
     */
    private ActivityCodeqrBinding(@NonNull ConstraintLayout constraintLayout, @NonNull MaterialCardView materialCardView, @NonNull ConstraintLayout constraintLayout2, @NonNull FrameLayout frameLayout, @NonNull ImageView imageView, @NonNull MaterialCardView materialCardView2, @NonNull ImageView imageView2, @NonNull ImageView imageView3, @NonNull FrameLayout frameLayout2, @NonNull CircularProgressIndicator circularProgressIndicator, @NonNull RoundedFrameLayout roundedFrameLayout, @NonNull ScanView scanView, @NonNull ConstraintLayout constraintLayout3, @NonNull TextView textView) {
        this.rootView = constraintLayout;
        this.albumCard = materialCardView;
        this.bottomControls = constraintLayout2;
        this.cameraPreview = frameLayout;
        this.close = imageView;
        this.flashlightCard = materialCardView2;
        this.ivAlbum = imageView2;
        this.ivFlashlight = imageView3;
        this.loadingOverlay = frameLayout2;
        this.pbLoading = circularProgressIndicator;
        this.scanContainer = roundedFrameLayout;
        this.scaner = scanView;
        this.topBar = constraintLayout3;
        this.tvLoading = textView;
    }

    @NonNull
    public static ActivityCodeqrBinding bind(@NonNull View view) {
        // i always holds the id of the lookup in progress, so the failure path can name the first
        // view that was not found. For example, if scaner is missing, i is R.id.scaner when
        // control drops to the error lines. The nesting means that first null skips every later
        // lookup.
        int i = R.id.album_card;
        // ViewBindings.findChildViewById searches the children of view, not view itself, and
        // returns null when no match exists. The result is then cast, so a view with this id but
        // another class throws ClassCastException.
        MaterialCardView materialCardView = (MaterialCardView) ViewBindings.findChildViewById(view, R.id.album_card);
        if (materialCardView != null) {
            i = R.id.bottom_controls;
            ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, R.id.bottom_controls);
            if (constraintLayout != null) {
                i = R.id.camera_preview;
                FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, R.id.camera_preview);
                if (frameLayout != null) {
                    i = R.id.close;
                    ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.close);
                    if (imageView != null) {
                        i = R.id.flashlight_card;
                        MaterialCardView materialCardView2 = (MaterialCardView) ViewBindings.findChildViewById(view, R.id.flashlight_card);
                        if (materialCardView2 != null) {
                            i = R.id.iv_album;
                            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, R.id.iv_album);
                            if (imageView2 != null) {
                                i = R.id.iv_flashlight;
                                ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, R.id.iv_flashlight);
                                if (imageView3 != null) {
                                    i = R.id.loading_overlay;
                                    FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(view, R.id.loading_overlay);
                                    if (frameLayout2 != null) {
                                        i = R.id.pb_loading;
                                        CircularProgressIndicator circularProgressIndicator = (CircularProgressIndicator) ViewBindings.findChildViewById(view, R.id.pb_loading);
                                        if (circularProgressIndicator != null) {
                                            i = R.id.scan_container;
                                            RoundedFrameLayout roundedFrameLayout = (RoundedFrameLayout) ViewBindings.findChildViewById(view, R.id.scan_container);
                                            if (roundedFrameLayout != null) {
                                                i = R.id.scaner;
                                                ScanView scanView = (ScanView) ViewBindings.findChildViewById(view, R.id.scaner);
                                                if (scanView != null) {
                                                    i = R.id.top_bar;
                                                    ConstraintLayout constraintLayout2 = (ConstraintLayout) ViewBindings.findChildViewById(view, R.id.top_bar);
                                                    if (constraintLayout2 != null) {
                                                        i = R.id.tv_loading;
                                                        TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tv_loading);
                                                        if (textView != null) {
                                                            // The root is cast to ConstraintLayout. A layout
                                                            // whose root is another type throws here instead of
                                                            // being logged.
                                                            return new ActivityCodeqrBinding((ConstraintLayout) view, materialCardView, constraintLayout, frameLayout, imageView, materialCardView2, imageView2, imageView3, frameLayout2, circularProgressIndicator, roundedFrameLayout, scanView, constraintLayout2, textView);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // When a view is missing, the error is logged and a NullPointerException is thrown.
        ErrorLogger.logError("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
        // The resource name is looked up again for the exception message, so both the log entry
        // and the exception carry the same text.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    @NonNull
    public static ActivityCodeqrBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        // The parent is passed so the root's layout attributes resolve, but attachToRoot is false;
        // attaching happens only through the z flag. When z is true, viewGroup must be non-null or
        // addView throws a NullPointerException.
        View inflate = layoutInflater.inflate(R.layout.activity_codeqr, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        // bind runs after the optional addView. If a required view is missing, the exception comes
        // after the inflated tree has already been added to viewGroup.
        return bind(inflate);
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same view object that was passed to bind.
        return this.rootView;
    }

    @NonNull
    public static ActivityCodeqrBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // With a null parent, the root's layout attributes have no parent to resolve against, and
        // nothing is attached.
        return inflate(layoutInflater, null, false);
    }
}
