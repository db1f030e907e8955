/*
 * Gives typed access to the views of the item_media layout: a RelativeLayout root with seventeen
 * public view references. Sixteen of them are found by id among the root's descendants, and
 * rlLayout is the root itself. inflate builds the tree and hands the root to bind. bind checks
 * every id in a fixed order and returns a holder only when all sixteen lookups are non-null. The
 * first null result stops the sequence, leaves its id in id, and ends in the shared error path;
 * getRoot returns the same object as rlLayout.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TraceMaterialCardView cardCount;

  @NonNull
  public final TraceMaterialCardView cardImage;

  @NonNull
  public final LinearLayout centerLayout;

  /**
   * Typed as plain ImageView, so any ImageView subclass with this id is accepted.
   */
  @NonNull
  public final ImageView cover;

  @NonNull
  public final TraceImageView earphone;

  @NonNull
  public final LinearLayout iconLayout;

  @NonNull
  public final TraceImageView iconMore;

  @NonNull
  public final TraceImageView iconPlay;

  /**
   * Found by id like the other children, so it is a descendant of the root and a different view
   * from rootView and rlLayout.
   */
  @NonNull
  public final RelativeLayout itemContainer;

  @NonNull
  public final TraceImageView ivRoute;

  @NonNull
  public final LinearLayout leftText;

  @NonNull
  public final TraceImageView opeIcon;

  /**
   * Same object as rootView; it comes from casting the root, not from an id lookup.
   */
  @NonNull
  public final RelativeLayout rlLayout;

  @NonNull
  public final TraceTextView tvCount;

  @NonNull
  public final TraceTextView tvMusicArtist;

  @NonNull
  public final TraceTextView tvMusicName;

  @NonNull
  public final TraceTextView tvNumber;

  private ItemMediaBinding(@NonNull RelativeLayout rootView,
      @NonNull TraceMaterialCardView cardCount, @NonNull TraceMaterialCardView cardImage,
      @NonNull LinearLayout centerLayout, @NonNull ImageView cover,
      @NonNull TraceImageView earphone, @NonNull LinearLayout iconLayout,
      @NonNull TraceImageView iconMore, @NonNull TraceImageView iconPlay,
      @NonNull RelativeLayout itemContainer, @NonNull TraceImageView ivRoute,
      @NonNull LinearLayout leftText, @NonNull TraceImageView opeIcon,
      @NonNull RelativeLayout rlLayout, @NonNull TraceTextView tvCount,
      @NonNull TraceTextView tvMusicArtist, @NonNull TraceTextView tvMusicName,
      @NonNull TraceTextView tvNumber) {
    this.rootView = rootView;
    this.cardCount = cardCount;
    this.cardImage = cardImage;
    this.centerLayout = centerLayout;
    this.cover = cover;
    this.earphone = earphone;
    this.iconLayout = iconLayout;
    this.iconMore = iconMore;
    this.iconPlay = iconPlay;
    this.itemContainer = itemContainer;
    this.ivRoute = ivRoute;
    this.leftText = leftText;
    this.opeIcon = opeIcon;
    this.rlLayout = rlLayout;
    this.tvCount = tvCount;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
    this.tvNumber = tvNumber;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with no parent, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; if attachToParent is true, a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported when that view is missing.
    int id;
    missingId: {
      // Each step sets id before its lookup, so on a break id names exactly the view that was not
      // found. Each result is cast to its declared type at the assignment, so a view with the
      // right id but an unrelated class throws ClassCastException instead of breaking.
      id = R.id.card_count;
      TraceMaterialCardView cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.card_image;
      TraceMaterialCardView cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.center_layout;
      LinearLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.earphone;
      TraceImageView earphone = ViewBindings.findChildViewById(rootView, id);
      if (earphone == null) {
        break missingId;
      }

      id = R.id.icon_layout;
      LinearLayout iconLayout = ViewBindings.findChildViewById(rootView, id);
      if (iconLayout == null) {
        break missingId;
      }

      id = R.id.icon_more;
      TraceImageView iconMore = ViewBindings.findChildViewById(rootView, id);
      if (iconMore == null) {
        break missingId;
      }

      id = R.id.icon_play;
      TraceImageView iconPlay = ViewBindings.findChildViewById(rootView, id);
      if (iconPlay == null) {
        break missingId;
      }

      id = R.id.item_container;
      RelativeLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.iv_route;
      TraceImageView ivRoute = ViewBindings.findChildViewById(rootView, id);
      if (ivRoute == null) {
        break missingId;
      }

      id = R.id.left_text;
      LinearLayout leftText = ViewBindings.findChildViewById(rootView, id);
      if (leftText == null) {
        break missingId;
      }

      id = R.id.ope_icon;
      TraceImageView opeIcon = ViewBindings.findChildViewById(rootView, id);
      if (opeIcon == null) {
        break missingId;
      }

      // The root cast sits between the ope_icon and tv_Count lookups. A non-RelativeLayout root
      // therefore throws ClassCastException only after the first twelve ids are found; if one of
      // those twelve is missing, the missing-id error comes first.
      RelativeLayout rlLayout = (RelativeLayout) rootView;

      // Example: if tv_Count is absent, id is R.id.tv_Count at the break, and the artist, name and
      // number lookups are skipped.
      id = R.id.tv_Count;
      TraceTextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_music_artist;
      TraceTextView tvMusicArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicArtist == null) {
        break missingId;
      }

      id = R.id.tv_music_name;
      TraceTextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicName == null) {
        break missingId;
      }

      id = R.id.tv_number;
      TraceTextView tvNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvNumber == null) {
        break missingId;
      }

      // This second cast of rootView cannot fail, because the rlLayout cast already proved it is a
      // RelativeLayout.
      return new ItemMediaBinding((RelativeLayout) rootView, cardCount, cardImage, centerLayout,
          cover, earphone, iconLayout, iconMore, iconPlay, itemContainer, ivRoute, leftText, opeIcon,
          rlLayout, tvCount, tvMusicArtist, tvMusicName, tvNumber);
    }
    // Logs the resource name of the first id not found, then throws a NullPointerException.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
