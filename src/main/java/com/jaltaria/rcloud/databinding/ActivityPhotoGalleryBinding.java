/*
 * Wraps the activity_photo_gallery layout, a LinearLayout root with one FrameLayout child, so
 * callers get that child as a typed field. inflate builds the tree and passes it to bind. bind
 * looks up the single child by ID and either returns a binding or logs and throws when the child
 * is missing.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ActivityPhotoGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always non-null, because bind constructs the binding only after finding this view.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  private ActivityPhotoGalleryBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive the root's LayoutParams; attaching happens through
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_photo_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoGalleryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated root is not a LinearLayout.
      return new ActivityPhotoGalleryBinding((LinearLayout) rootView, fragmentContainer);
    }
    // Logs the resource name of fragment_container and throws a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
