/*
 * Binds the exoplayer_activity layout, rooted at a ConstraintLayout, to a RelativeLayout content
 * area and a Media3 PlayerView. inflate builds the tree and passes its root to bind. bind finds
 * both children by id and fails with a logged NullPointerException if either is absent.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ExoplayerActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout mainContentLayout;

  /**
   * Looked up by R.id.video_View, with a capital V; the id in the layout must match that spelling.
   */
  @NonNull
  public final PlayerView videoView;

  private ExoplayerActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout mainContentLayout, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.mainContentLayout = mainContentLayout;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoplayerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExoplayerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root, not the parent, for bind to
    // use.
    View root = inflater.inflate(R.layout.exoplayer_activity, parent, false);
    if (attachToParent) {
      // Needs parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExoplayerActivityBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, reported if it is missing.
    int id;
    missingId: {
      id = R.id.main_content_layout;
      // main_content_layout is checked first, so if both children are missing, only it is named in
      // the log and the exception.
      RelativeLayout mainContentLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainContentLayout == null) {
        break missingId;
      }

      id = R.id.video_View;
      PlayerView videoView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after both lookups pass.
      return new ExoplayerActivityBinding((ConstraintLayout) rootView, mainContentLayout, videoView);
    }
    // Only reached after a break, with id naming the missing view. It is logged and a
    // NullPointerException is thrown.
    ErrorLogger.error("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
