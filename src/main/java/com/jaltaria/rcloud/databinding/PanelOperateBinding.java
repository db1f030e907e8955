/*
 * Gives typed access to the views of the panel_operate layout. inflate builds the view tree and
 * passes its root to bind, which checks the required children in a fixed order and returns a
 * binding only if each is found. Two included sub-layouts are found as plain views and handed to
 * OperateStripBinding.bind, so they are exposed as nested bindings rather than raw views. The root
 * itself fills two fields and must be a TraceLinearLayout.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelOperateBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  /**
   * Not looked up by id: bind passes the root for this field as well, so it is the same object
   * that getRoot returns.
   */
  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final TraceImageView coverImage;

  /**
   * Nested bindings for the two included strips, each built from the view found under
   * include_audio or include_content; their children are reached through these objects.
   */
  @NonNull
  public final OperateStripBinding includeAudio;

  @NonNull
  public final OperateStripBinding includeContent;

  @NonNull
  public final MaterialCardView ivCover;

  @NonNull
  public final TraceImageView ivLike;

  @NonNull
  public final TraceMaterialCardView likeCard;

  @NonNull
  public final TraceTextView tvMusicArtist;

  @NonNull
  public final TraceTextView tvMusicName;

  private PanelOperateBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceLinearLayout contentContainer, @NonNull TraceImageView coverImage,
      @NonNull OperateStripBinding includeAudio, @NonNull OperateStripBinding includeContent,
      @NonNull MaterialCardView ivCover, @NonNull TraceImageView ivLike,
      @NonNull TraceMaterialCardView likeCard, @NonNull TraceTextView tvMusicArtist,
      @NonNull TraceTextView tvMusicName) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.coverImage = coverImage;
    this.includeAudio = includeAudio;
    this.includeContent = includeContent;
    this.ivCover = ivCover;
    this.ivLike = ivLike;
    this.likeCard = likeCard;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelOperateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelOperateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation. Attaching is done separately so
    // that inflate returns the layout's own root, and a non-null parent is needed when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.panel_operate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelOperateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a TraceLinearLayout fails with a
      // ClassCastException rather than through the missing-id path below.
      TraceLinearLayout rootLayout = (TraceLinearLayout) rootView;

      id = R.id.cover_image;
      TraceImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.include_audio;
      View includeAudio = ViewBindings.findChildViewById(rootView, id);
      if (includeAudio == null) {
        break missingId;
      }
      // Built as soon as the view is found, before the later lookups run. Any exception from
      // OperateStripBinding.bind leaves this method directly and skips the logging path below.
      OperateStripBinding binding_includeAudio = OperateStripBinding.bind(includeAudio);

      id = R.id.include_content;
      View includeContent = ViewBindings.findChildViewById(rootView, id);
      if (includeContent == null) {
        break missingId;
      }
      OperateStripBinding binding_includeContent = OperateStripBinding.bind(includeContent);

      id = R.id.iv_cover;
      MaterialCardView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_like;
      TraceImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.like_card;
      TraceMaterialCardView likeCard = ViewBindings.findChildViewById(rootView, id);
      if (likeCard == null) {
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

      // rootLayout is passed twice, once as the root and once as contentContainer. The argument
      // order must match the constructor's parameter list.
      return new PanelOperateBinding(rootLayout, rootLayout,
          coverImage, binding_includeAudio, binding_includeContent, ivCover, ivLike, likeCard,
          tvMusicArtist, tvMusicName);
    }
    // Reached only through a break. id still holds the lookup that failed, which is logged by
    // resource name. The method then throws a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
