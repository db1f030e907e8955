/*
 * Binds overlay_fullscreen_blank, exposing its inner FrameLayout and its root card. Only one child
 * lookup happens. The card field is the root view itself, so overlayCard and getRoot() return the
 * same object. If the FrameLayout is absent, bind logs the resource name and throws a
 * NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import unnamed.ErrorLogger;

public final class OverlayFullscreenBlankBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final FrameLayout overlayBlankRoot;

  /**
   * Same object as rootView and getRoot(), exposed under a second name.
   */
  @NonNull
  public final TraceMaterialCardView overlayCard;

  private OverlayFullscreenBlankBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull FrameLayout overlayBlankRoot, @NonNull TraceMaterialCardView overlayCard) {
    this.rootView = rootView;
    this.overlayBlankRoot = overlayBlankRoot;
    this.overlayCard = overlayCard;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayFullscreenBlankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayFullscreenBlankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent while attaching is left to addView; attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.overlay_fullscreen_blank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayFullscreenBlankBinding bind(@NonNull View rootView) {
    int id;
    // A single lookup, so a failure here always reports overlayBlankRoot.
    missingId: {
      id = R.id.overlayBlankRoot;
      FrameLayout overlayBlankRoot = ViewBindings.findChildViewById(rootView, id);
      if (overlayBlankRoot == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches among rootView's children, so the root cannot be
      // found that way; it is reused by casting instead, and this step cannot take the missing-id
      // path.
      TraceMaterialCardView overlayCard = (TraceMaterialCardView) rootView;

      return new OverlayFullscreenBlankBinding((TraceMaterialCardView) rootView, overlayBlankRoot,
          overlayCard);
    }
    // Runs only after the break above, with id still set to overlayBlankRoot.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
