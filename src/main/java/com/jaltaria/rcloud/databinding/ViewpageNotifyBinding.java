/*
 * Wraps the root of the viewpage_notify layout. No child views are bound by id, so bind only casts
 * the root and stores it.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;

import unnamed.ErrorLogger;

public final class ViewpageNotifyBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  /**
   * The root is the only state this binding holds.
   */
  private ViewpageNotifyBinding(@NonNull TraceRelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewpageNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewpageNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.viewpage_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewpageNotifyBinding bind(@NonNull View rootView) {
    // A null rootView is logged and makes bind return null instead of a binding, so direct callers
    // of bind must handle a null result.
    if (rootView == null) {
			ErrorLogger.e("rootView");
      return null;
    }

    // Throws ClassCastException if the root is not a TraceRelativeLayout.
    return new ViewpageNotifyBinding((TraceRelativeLayout) rootView);
  }
}
