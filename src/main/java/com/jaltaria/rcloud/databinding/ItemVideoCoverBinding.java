/*
 * Binds the item_video_cover layout, a MaterialCardView root with two required ImageView children.
 * inflate builds the tree and passes the root to bind, which finds both images by id before
 * wrapping them. A missing image is logged by resource name through ErrorLogger.e and then thrown
 * as NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ItemVideoCoverBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivBadge;

  @NonNull
  public final ImageView ivCover;

  /**
   * This is the same object as the root from getRoot(); bind takes it from the root cast, not from
   * a lookup.
   */
  @NonNull
  public final MaterialCardView videoCard;

  private ItemVideoCoverBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivBadge,
      @NonNull ImageView ivCover, @NonNull MaterialCardView videoCard) {
    this.rootView = rootView;
    this.ivBadge = ivBadge;
    this.ivCover = ivCover;
    this.videoCard = videoCard;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoCoverBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving the caller to add the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_video_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoCoverBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // If ivBadge is absent, the break happens before ivCover is searched, so only ivBadge
      // appears in the report.
      id = R.id.ivBadge;
      ImageView ivBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivBadge == null) {
        break missingId;
      }

      id = R.id.ivCover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root that is not a MaterialCardView passes the
      // child checks and then throws ClassCastException here.
      MaterialCardView videoCard = (MaterialCardView) rootView;

      return new ItemVideoCoverBinding((MaterialCardView) rootView, ivBadge, ivCover, videoCard);
    }
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
