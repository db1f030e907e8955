/*
 * Gives typed access to the views of the item_may_0 layout, whose root is itself a
 * TraceMaterialCardView. bind casts the root first. It then looks up three cover images, an artist
 * text and a title text in a fixed order, and the first null result is reported by its id. The
 * root is stored twice, as rootView and as cardContainer, so both fields and getRoot refer to the
 * same object.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemMay0Binding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  /**
   * Same object as rootView; bind fills both from the one root view rather than by an id lookup.
   */
  @NonNull
  public final TraceMaterialCardView cardContainer;

  @NonNull
  public final ShapeableImageView ivCover1;

  @NonNull
  public final ShapeableImageView ivCover2;

  @NonNull
  public final ShapeableImageView ivCover3;

  @NonNull
  public final TraceTextView tvArtist;

  @NonNull
  public final TraceTextView tvTitle;

  private ItemMay0Binding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceMaterialCardView cardContainer, @NonNull ShapeableImageView ivCover1,
      @NonNull ShapeableImageView ivCover2, @NonNull ShapeableImageView ivCover3,
      @NonNull TraceTextView tvArtist, @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.ivCover1 = ivCover1;
    this.ivCover2 = ivCover2;
    this.ivCover3 = ivCover3;
    this.tvArtist = tvArtist;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMay0Binding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached, with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMay0Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is true, the view is added through
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_may_0, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMay0Binding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported when that view is missing.
    int id;
    missingId: {
      // This cast comes before any lookup, so a root of another type throws ClassCastException
      // even when every child exists. cardContainer can never reach the missing-id path.
      TraceMaterialCardView cardContainer = (TraceMaterialCardView) rootView;

      // The covers are checked one by one. Example: if iv_cover_2 is absent, id stays
      // R.id.iv_cover_2, and cover 3, the artist and the title are never looked up.
      id = R.id.iv_cover_1;
      ShapeableImageView ivCover1 = ViewBindings.findChildViewById(rootView, id);
      if (ivCover1 == null) {
        break missingId;
      }

      id = R.id.iv_cover_2;
      ShapeableImageView ivCover2 = ViewBindings.findChildViewById(rootView, id);
      if (ivCover2 == null) {
        break missingId;
      }

      id = R.id.iv_cover_3;
      ShapeableImageView ivCover3 = ViewBindings.findChildViewById(rootView, id);
      if (ivCover3 == null) {
        break missingId;
      }

      id = R.id.tv_artist;
      TraceTextView tvArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvArtist == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This second cast of rootView cannot fail, because the same cast already succeeded at the
      // top of the block.
      return new ItemMay0Binding((TraceMaterialCardView) rootView, cardContainer, ivCover1, ivCover2,
          ivCover3, tvArtist, tvTitle);
    }
    // Reached only when a lookup returned null; it logs that id's resource name and
    // throws a NullPointerException.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
