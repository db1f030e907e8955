/*
 * Binds the item_recent_playlist layout. inflate builds the view tree from the layout resource and
 * passes its root to bind, which callers may also call directly on a view they inflated
 * themselves. bind looks up six required children by id and packs them, with the root, into one
 * holder whose fields cannot change. If a child is absent, the resource name of the first missing
 * id goes to ErrorLogger.e and a NullPointerException is thrown, so a holder with a null view
 * never exists.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ItemRecentPlaylistBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * This is the same object that getRoot() returns, held under a second name; bind fills both from
   * one cast of rootView.
   */
  @NonNull
  public final MaterialCardView cardContent;

  @NonNull
  public final ShapeableImageView ivAvatar0;

  @NonNull
  public final ImageView ivBg;

  @NonNull
  public final CardView ivLeftBadge;

  @NonNull
  public final TextView tvLeft;

  @NonNull
  public final TextView tvPlaylistCount;

  @NonNull
  public final TextView tvPlaylistTitle;

  private ItemRecentPlaylistBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardContent, @NonNull ShapeableImageView ivAvatar0,
      @NonNull ImageView ivBg, @NonNull CardView ivLeftBadge, @NonNull TextView tvLeft,
      @NonNull TextView tvPlaylistCount, @NonNull TextView tvPlaylistTitle) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.ivAvatar0 = ivAvatar0;
    this.ivBg = ivBg;
    this.ivLeftBadge = ivLeftBadge;
    this.tvLeft = tvLeft;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistTitle = tvPlaylistTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the inflater build the root's
    // LayoutParams from the parent, while the flag below alone decides whether the root is
    // attached.
    View root = inflater.inflate(R.layout.item_recent_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentPlaylistBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a MaterialCardView throws
      // ClassCastException without ever reaching the missing-id report.
      MaterialCardView cardContent = (MaterialCardView) rootView;

      // id is reassigned before each lookup, so on a break it holds the first view not found; if
      // iv_avatar0 is found but iv_bg is not, the report names iv_bg and no later id is checked.
      id = R.id.iv_avatar0;
      ShapeableImageView ivAvatar0 = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar0 == null) {
        break missingId;
      }

      id = R.id.iv_bg;
      ImageView ivBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.iv_left_badge;
      CardView ivLeftBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivLeftBadge == null) {
        break missingId;
      }

      id = R.id.tv_left;
      TextView tvLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvLeft == null) {
        break missingId;
      }

      id = R.id.tv_playlistCount;
      TextView tvPlaylistCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistCount == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle;
      TextView tvPlaylistTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle == null) {
        break missingId;
      }

      return new ItemRecentPlaylistBinding((MaterialCardView) rootView, cardContent, ivAvatar0,
          ivBg, ivLeftBadge, tvLeft, tvPlaylistCount, tvPlaylistTitle);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, so the message
    // reads as the layout id rather than a number.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
