/*
 * Binds the card_new layout, whose root is a TraceMaterialCardView, to typed fields for its image,
 * text and nested card views. inflate produces the view tree and forwards the root to bind. bind
 * resolves ten children by ID in a fixed order, then constructs the binding with all of them plus
 * the root. The root appears twice in the result, as rootView behind getRoot and again as the
 * public field xxx, so both refer to the same object.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class CardNewBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  /**
   * cardHardware and cardQuality share the root's class, but unlike xxx they are separate
   * descendants found by ID.
   */
  @NonNull
  public final TraceMaterialCardView cardHardware;

  @NonNull
  public final TraceMaterialCardView cardQuality;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TraceImageView ivCover;

  @NonNull
  public final TraceImageView ivHardware;

  /**
   * Typed as ShapeableImageView, the only image field not typed as TraceImageView, so a layout
   * that changes its class breaks the cast in bind.
   */
  @NonNull
  public final ShapeableImageView ivTypeIcon;

  @NonNull
  public final TraceTextView tvHardware;

  @NonNull
  public final TraceTextView tvMusicArtist;

  @NonNull
  public final TraceTextView tvMusicName;

  @NonNull
  public final TraceTextView tvQuality;

  /**
   * Public alias of the root view: bind fills it with the same cast of rootView, giving callers
   * field access to what getRoot returns.
   */
  @NonNull
  public final TraceMaterialCardView xxx;

  private CardNewBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceMaterialCardView cardHardware, @NonNull TraceMaterialCardView cardQuality,
      @NonNull CardView cardView, @NonNull TraceImageView ivCover,
      @NonNull TraceImageView ivHardware, @NonNull ShapeableImageView ivTypeIcon,
      @NonNull TraceTextView tvHardware, @NonNull TraceTextView tvMusicArtist,
      @NonNull TraceTextView tvMusicName, @NonNull TraceTextView tvQuality,
      @NonNull TraceMaterialCardView xxx) {
    this.rootView = rootView;
    this.cardHardware = cardHardware;
    this.cardQuality = cardQuality;
    this.cardView = cardView;
    this.ivCover = ivCover;
    this.ivHardware = ivHardware;
    this.ivTypeIcon = ivTypeIcon;
    this.tvHardware = tvHardware;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
    this.tvQuality = tvQuality;
    this.xxx = xxx;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only supplies LayoutParams for the root; attachToParent true requires a
    // non-null parent for the addView below.
    View root = inflater.inflate(R.layout.card_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardNewBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so the error path names the first of the ten IDs that is
    // absent. For example, a missing iv_hardware stops the search after card_hardware,
    // card_quality, card_view and iv_cover have been found.
    missingId: {
      id = R.id.card_hardware;
      TraceMaterialCardView cardHardware = ViewBindings.findChildViewById(rootView, id);
      if (cardHardware == null) {
        break missingId;
      }

      id = R.id.card_quality;
      TraceMaterialCardView cardQuality = ViewBindings.findChildViewById(rootView, id);
      if (cardQuality == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      TraceImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_hardware;
      TraceImageView ivHardware = ViewBindings.findChildViewById(rootView, id);
      if (ivHardware == null) {
        break missingId;
      }

      id = R.id.iv_type_icon;
      ShapeableImageView ivTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTypeIcon == null) {
        break missingId;
      }

      id = R.id.tv_hardware;
      TraceTextView tvHardware = ViewBindings.findChildViewById(rootView, id);
      if (tvHardware == null) {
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

      id = R.id.tv_quality;
      TraceTextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
        break missingId;
      }

      // xxx is taken from rootView by a cast rather than looked up by ID, because
      // findChildViewById searches only descendants and never returns the root.
      TraceMaterialCardView xxx = (TraceMaterialCardView) rootView;

      // If the root is not a TraceMaterialCardView, the cast that assigns xxx has already thrown
      // before this repeated cast is reached.
      return new CardNewBinding((TraceMaterialCardView) rootView, cardHardware, cardQuality,
          cardView, ivCover, ivHardware, ivTypeIcon, tvHardware, tvMusicArtist, tvMusicName,
          tvQuality, xxx);
    }
    // Logs the missing ID and throws a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
      // This path returns nothing, so callers get either a complete binding with every field set
      // or an exception.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
