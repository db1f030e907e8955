/*
 * Binds the material_toast layout, whose root is a TraceMaterialCardView, to typed fields for its
 * icon and text. inflate loads the layout and passes its root to bind. bind looks up toast_icon
 * and toast_text and reuses the root itself as toastLayoutRoot. If either lookup fails, the
 * missing id is logged through ErrorLogger and thrown as a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import unnamed.ErrorLogger;

public final class MaterialToastBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final ImageView toastIcon;

  /**
   * Same object as the private rootView, because bind casts the root instead of searching for it.
   */
  @NonNull
  public final TraceMaterialCardView toastLayoutRoot;

  @NonNull
  public final TextView toastText;

  private MaterialToastBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull ImageView toastIcon, @NonNull TraceMaterialCardView toastLayoutRoot,
      @NonNull TextView toastText) {
    this.rootView = rootView;
    this.toastIcon = toastIcon;
    this.toastLayoutRoot = toastLayoutRoot;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static MaterialToastBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated card gets no layout params until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaterialToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated card rather than parent. parent must be non-null
    // when attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.material_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaterialToastBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // toast_icon is checked before toast_text, so when both are absent the error names toast_icon.
    missingId: {
      id = R.id.toast_icon;
      ImageView toastIcon = ViewBindings.findChildViewById(rootView, id);
      if (toastIcon == null) {
        break missingId;
      }

      // A root that is not a TraceMaterialCardView throws ClassCastException here, not the
      // NullPointerException used for missing children.
      TraceMaterialCardView toastLayoutRoot = (TraceMaterialCardView) rootView;

      id = R.id.toast_text;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      return new MaterialToastBinding((TraceMaterialCardView) rootView, toastIcon,
          toastLayoutRoot, toastText);
    }
    // The id left over from the failed lookup is resolved to its resource name for both the log
    // entry and the exception.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
