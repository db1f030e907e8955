/*
 * Binds the landscape_lyrics layout, a TraceRelativeLayout root with ten required children:
 * ImageViews, MaterialCardViews, an RlyricView, a TraceImageView, a SliderView and two TextViews.
 * inflate creates the tree from the layout resource and hands its root to bind. bind looks up the
 * children by id in a fixed order and builds the holder only when every one exists. The first
 * missing id is logged by resource name through ErrorLogger.e and then thrown as
 * NullPointerException, so callers never see a holder with a null field.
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

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.ui.RlyricView;
import com.jaltaria.rcloud.widget.SliderView;

import unnamed.ErrorLogger;

public final class LandscapeLyricsBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final ImageView backgroundBlur;

  @NonNull
  public final MaterialCardView coverContent;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final TraceMaterialCardView exitLandscapeButton;

  @NonNull
  public final RlyricView lyricView;

  @NonNull
  public final TraceImageView playPauseButton;

  @NonNull
  public final TraceMaterialCardView playPauseLayout;

  @NonNull
  public final SliderView seekBarView;

  @NonNull
  public final TextView tvMusicArtist;

  @NonNull
  public final TextView tvMusicName;

  private LandscapeLyricsBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull ImageView backgroundBlur, @NonNull MaterialCardView coverContent,
      @NonNull ImageView coverImage, @NonNull TraceMaterialCardView exitLandscapeButton,
      @NonNull RlyricView lyricView, @NonNull TraceImageView playPauseButton,
      @NonNull TraceMaterialCardView playPauseLayout, @NonNull SliderView seekBarView,
      @NonNull TextView tvMusicArtist, @NonNull TextView tvMusicName) {
    this.rootView = rootView;
    this.backgroundBlur = backgroundBlur;
    this.coverContent = coverContent;
    this.coverImage = coverImage;
    this.exitLandscapeButton = exitLandscapeButton;
    this.lyricView = lyricView;
    this.playPauseButton = playPauseButton;
    this.playPauseLayout = playPauseLayout;
    this.seekBarView = seekBarView;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LandscapeLyricsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LandscapeLyricsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root LayoutParams from its XML
    // attributes; the root is added afterwards only if requested, and bind sees the same root
    // either way.
    View root = inflater.inflate(R.layout.landscape_lyrics, parent, false);
    if (attachToParent) {
      // parent is dereferenced here, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LandscapeLyricsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Ten lookups follow, each preceded by setting id, so a break always carries the id of the
      // first absent view; if cover_image and tv_music_name are both missing, only cover_image is
      // reported.
      id = R.id.background_blur;
      ImageView backgroundBlur = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBlur == null) {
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

      id = R.id.exit_landscape_button;
      TraceMaterialCardView exitLandscapeButton = ViewBindings.findChildViewById(rootView, id);
      if (exitLandscapeButton == null) {
        break missingId;
      }

      id = R.id.lyric_view;
      // The declared type of each local fixes the type that findChildViewById returns. A child
      // whose class differs throws ClassCastException at this assignment rather than breaking out.
      RlyricView lyricView = ViewBindings.findChildViewById(rootView, id);
      if (lyricView == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      TraceImageView playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.play_pauseLayout;
      TraceMaterialCardView playPauseLayout = ViewBindings.findChildViewById(rootView, id);
      if (playPauseLayout == null) {
        break missingId;
      }

      id = R.id.seekBar_View;
      SliderView seekBarView = ViewBindings.findChildViewById(rootView, id);
      if (seekBarView == null) {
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

      // The root is cast to TraceRelativeLayout only after all ten lookups succeed.
      return new LandscapeLyricsBinding((TraceRelativeLayout) rootView, backgroundBlur, coverContent,
          coverImage, exitLandscapeButton, lyricView, playPauseButton, playPauseLayout,
          seekBarView, tvMusicArtist, tvMusicName);
    }
    // getResourceName resolves the int id to a package:id/name string, for example one ending in
    // id/lyric_view when the RlyricView is absent.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
