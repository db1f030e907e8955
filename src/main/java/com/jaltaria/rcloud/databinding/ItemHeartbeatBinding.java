/*
 * Binds the item_heartbeat layout and exposes its seven children as typed final fields, with
 * getRoot returning the RelativeLayout root. inflate creates the tree under an optional parent and
 * passes the inflated root to bind. bind fetches each child below that root in a fixed order and
 * builds the binding only when all are present. A missing child's resource name is sent to
 * ErrorLogger.error and the same message is thrown as a NullPointerException.
 * ItemHeartbeatPageBinding also calls bind directly on views already inside its own layout.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class ItemHeartbeatBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TraceMaterialCardView cardContent;

  @NonNull
  public final TraceMaterialCardView coverContainer;

  @NonNull
  public final TraceImageView ivCover;

  /**
   * ivMore and ivMoreGone are separate views with separate ids; bind requires both to exist even
   * though they share a type.
   */
  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivMoreGone;

  @NonNull
  public final TraceTextView tvMusicArtist;

  @NonNull
  public final TraceTextView tvMusicName;

  private ItemHeartbeatBinding(@NonNull RelativeLayout rootView,
      @NonNull TraceMaterialCardView cardContent,
      @NonNull TraceMaterialCardView coverContainer, @NonNull TraceImageView ivCover,
      @NonNull ImageView ivMore, @NonNull ImageView ivMoreGone,
      @NonNull TraceTextView tvMusicArtist, @NonNull TraceTextView tvMusicName) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.coverContainer = coverContainer;
    this.ivCover = ivCover;
    this.ivMore = ivMore;
    this.ivMoreGone = ivMoreGone;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeartbeatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeartbeatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_heartbeat, parent, false);
    // Attaching after inflation keeps root as the item view, which bind needs; the parent must be
    // non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeartbeatBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    // bind is public so an outer binding can wrap a view it did not inflate. The lookups search
    // only within the view passed in, so the same ids can appear in several copies of this layout
    // without clashing.
    missingId: {
      // Setting id before the lookup lets a break report this view; for example, a tree without
      // card_content exits here and the message names card_content.
      id = R.id.card_content;
      TraceMaterialCardView cardContent = ViewBindings.findChildViewById(rootView, id);
      if (cardContent == null) {
        break missingId;
      }

      id = R.id.cover_container;
      TraceMaterialCardView coverContainer = ViewBindings.findChildViewById(rootView, id);
      if (coverContainer == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      TraceImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.iv_more_gone;
      ImageView ivMoreGone = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreGone == null) {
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

      // The cast requires the passed root to be a RelativeLayout. A caller passing some other view
      // gets a ClassCastException rather than the missing-view error.
      return new ItemHeartbeatBinding((RelativeLayout) rootView, cardContent, coverContainer,
          ivCover, ivMore, ivMoreGone, tvMusicArtist, tvMusicName);
    }
    // Converts the id to its package:type/entry resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
