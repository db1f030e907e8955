/*
 * Gives typed access to the close icon and the folder RecyclerView inside overlay_folder_selector,
 * whose root is a TraceMaterialCardView. The inflate overloads inflate the layout and pass the
 * result to bind, which can also be used on an already inflated view. If either child id is
 * absent, bind logs the resource name through ErrorLogger and throws a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import unnamed.ErrorLogger;

public final class OverlayFolderSelectorBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final TraceImageView ivClose;

  @NonNull
  public final RecyclerView rvFolders;

  private OverlayFolderSelectorBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceImageView ivClose, @NonNull RecyclerView rvFolders) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.rvFolders = rvFolders;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayFolderSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is left unattached, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayFolderSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.overlay_folder_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayFolderSelectorBinding bind(@NonNull View rootView) {
    int id;
    // iv_close is checked before rv_folders, so when both are missing the message names iv_close.
    missingId: {
      id = R.id.iv_close;
      TraceImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.rv_folders;
      RecyclerView rvFolders = ViewBindings.findChildViewById(rootView, id);
      if (rvFolders == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a TraceMaterialCardView.
      return new OverlayFolderSelectorBinding((TraceMaterialCardView) rootView, ivClose,
          rvFolders);
    }
    // The name is logged before the throw, so the failure reaches ErrorLogger even if a caller
    // catches the exception.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
