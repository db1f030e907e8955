/*
 * Binds the viewpage_share layout, whose only required child is nullContainer. inflate inflates
 * R.layout.viewpage_share and passes the root to bind. bind looks up that single child and, when
 * it is found, casts the root and builds the binding.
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
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;

import unnamed.ErrorLogger;

public final class ViewpageShareBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceLinearLayout nullContainer;

  /**
   * Private, so bind is the only way to create an instance, and only after nullContainer has been
   * found.
   */
  private ViewpageShareBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceLinearLayout nullContainer) {
    this.rootView = rootView;
    this.nullContainer = nullContainer;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewpageShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is returned detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewpageShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout root; the parent, if given, still
    // supplies layout params.
    View root = inflater.inflate(R.layout.viewpage_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewpageShareBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the view that is missing.
    int id;
    // id is set before the lookup so the failure path can report which view was absent.
    missingId: {
      id = R.id.null_container;
      TraceLinearLayout nullContainer = ViewBindings.findChildViewById(rootView, id);
      // A missing nullContainer is logged by resource name, and a NullPointerException is thrown.
      if (nullContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a TraceRelativeLayout.
      return new ViewpageShareBinding((TraceRelativeLayout) rootView, nullContainer);
    }
    // Resolves the id to its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
		ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
