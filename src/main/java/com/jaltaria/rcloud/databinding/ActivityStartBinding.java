/*
 * Binds the activity_start layout, whose root is a TraceLinearLayout holding a TraceImageView, and
 * exposes that image view as a field. inflate creates the tree and calls bind. bind searches for
 * start_image among the root's descendants and returns a binding only when the view exists;
 * otherwise it logs and throws.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;

import unnamed.ErrorLogger;

public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  @NonNull
  public final TraceImageView startImage;

  private ActivityStartBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceImageView startImage) {
    this.rootView = rootView;
    this.startImage = startImage;
  }

  /**
   * Returns the narrower root type, so callers can use TraceLinearLayout members without casting.
   */
  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation borrows parent only for LayoutParams; the separate addView needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.start_image;
      // Only descendants are searched, so a root that itself carries start_image would still fail
      // this lookup.
      TraceImageView startImage = ViewBindings.findChildViewById(rootView, id);
      if (startImage == null) {
        break missingId;
      }

      // The root must be a TraceLinearLayout, or this cast throws ClassCastException.
      return new ActivityStartBinding((TraceLinearLayout) rootView, startImage);
    }
    // Logs the missing ID and throws a NullPointerException when start_image is absent.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
