/*
 * Binds the loading_dialog layout: a TraceMaterialCardView root holding a TraceProgressBar and a
 * TraceTextView. inflate builds the tree and passes its root to bind, which finds the two children
 * by id and wraps them with the root. If either child is absent, its resource name is logged
 * through ErrorLogger.e and a NullPointerException is thrown instead.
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
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceProgressBar;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class LoadingDialogBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final TraceTextView tvTitle;

  private LoadingDialogBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceProgressBar progressLoading, @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.progressLoading = progressLoading;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater builds no LayoutParams from the root's XML attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // progress_loading is checked first, so when both children are missing the report names
      // progress_loading and tv_title is never searched.
      id = R.id.progress_loading;
      TraceProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast comes last, so a wrong root type surfaces only once both children are found.
      return new LoadingDialogBinding((TraceMaterialCardView) rootView, progressLoading, tvTitle);
    }
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
