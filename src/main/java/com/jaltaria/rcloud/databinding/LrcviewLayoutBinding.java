/*
 * Binds the views of R.layout.lrcview_layout to typed final fields so callers reach them without
 * repeated lookups. Either inflate overload loads the layout and hands its root to bind. bind
 * finds each required child by id in a fixed order, casts the root itself to TraceRelativeLayout,
 * and passes every view to the private constructor. A binding is built only when every lookup
 * succeeds; otherwise the first missing id is logged through ErrorLogger and then thrown as a
 * NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.ui.RlyricView;

import unnamed.ErrorLogger;

public final class LrcviewLayoutBinding implements ViewBinding {
  /**
   * The inflated root, typed as TraceRelativeLayout; the same object is also exposed publicly as
   * content.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomActions;

  /**
   * Not looked up by id: bind assigns the root view itself here, so content and getRoot() are the
   * same object for every instance.
   */
  @NonNull
  public final TraceRelativeLayout content;

  @NonNull
  public final RelativeLayout content1;

  @NonNull
  public final ImageView coverBg;

  @NonNull
  public final MaterialCardView coverContent;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final MaterialCardView lrcStyle;

  @NonNull
  public final RlyricView lyricView;

  @NonNull
  public final ImageView share;

  @NonNull
  public final MaterialCardView shareContent;

  @NonNull
  public final TextView tvMusicArtist;

  @NonNull
  public final TextView tvMusicName;

  /**
   * Only bind calls this, after all twelve lookups have returned non-null, so every field holds a
   * view from one inflated hierarchy.
   */
  private LrcviewLayoutBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull RelativeLayout bottomActions, @NonNull TraceRelativeLayout content,
      @NonNull RelativeLayout content1, @NonNull ImageView coverBg,
      @NonNull MaterialCardView coverContent, @NonNull ImageView coverImage,
      @NonNull ConstraintLayout layoutContent, @NonNull MaterialCardView lrcStyle,
      @NonNull RlyricView lyricView, @NonNull ImageView share,
      @NonNull MaterialCardView shareContent, @NonNull TextView tvMusicArtist,
      @NonNull TextView tvMusicName) {
    this.rootView = rootView;
    this.bottomActions = bottomActions;
    this.content = content;
    this.content1 = content1;
    this.coverBg = coverBg;
    this.coverContent = coverContent;
    this.coverImage = coverImage;
    this.layoutContent = layoutContent;
    this.lrcStyle = lrcStyle;
    this.lyricView = lyricView;
    this.share = share;
    this.shareContent = shareContent;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
  }

  /**
   * Narrows ViewBinding's View return type to TraceRelativeLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no container from which to build layout params for
   * the root.
   */
  @NonNull
  public static LrcviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LrcviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here in every case, so inflate returns the layout's own root rather
    // than parent; parent is still passed so the root gets layout params that match it.
    View root = inflater.inflate(R.layout.lrcview_layout, parent, false);
    // Attaching by hand keeps root as the value handed to bind. parent must be non-null whenever
    // attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LrcviewLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // A failed lookup breaks out of this block, skipping the return and falling through to the
    // error path with id still holding the failing id. Checks run in the order written, so if both
    // bottom_actions and share are absent, the message names bottom_actions.
    missingId: {
      id = R.id.bottom_actions;
      RelativeLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because findChildViewById looks only below the
      // view it is given. A root of another type throws ClassCastException here, after
      // bottom_actions has already been checked.
      TraceRelativeLayout content = (TraceRelativeLayout) rootView;

      id = R.id.content1;
      RelativeLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.cover_bg;
      ImageView coverBg = ViewBindings.findChildViewById(rootView, id);
      if (coverBg == null) {
        break missingId;
      }

      id = R.id.cover_content;
      MaterialCardView coverContent = ViewBindings.findChildViewById(rootView, id);
      if (coverContent == null) {
        break missingId;
      }

      id = R.id.cover_image;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.layout_content;
      ConstraintLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.lrc_style;
      MaterialCardView lrcStyle = ViewBindings.findChildViewById(rootView, id);
      if (lrcStyle == null) {
        break missingId;
      }

      id = R.id.lyric_view;
      RlyricView lyricView = ViewBindings.findChildViewById(rootView, id);
      if (lyricView == null) {
        break missingId;
      }

      id = R.id.share;
      ImageView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.share_content;
      MaterialCardView shareContent = ViewBindings.findChildViewById(rootView, id);
      if (shareContent == null) {
        break missingId;
      }

      id = R.id.tv_music_artist;
      TextView tvMusicArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicArtist == null) {
        break missingId;
      }

      id = R.id.tv_music_name;
      TextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicName == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast again for the private root
      // field, the same object as content.
      return new LrcviewLayoutBinding((TraceRelativeLayout) rootView, bottomActions, content,
          content1, coverBg, coverContent, coverImage, layoutContent, lrcStyle, lyricView, share,
          shareContent, tvMusicArtist, tvMusicName);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view rather than showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // The failure is logged before the throw, so it is recorded even if a caller catches the
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
