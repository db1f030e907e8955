/*
 * Binds the views of the viewpage_history layout to typed, final fields for the screen that uses
 * it. inflate inflates R.layout.viewpage_history and passes the root to bind. bind resolves
 * thirteen required children one after another, in the order their fields are declared. Only when
 * every lookup succeeds does bind reach the private constructor. The first missing view stops the
 * sequence: its resource name is logged and an exception is thrown, so no partly filled binding is
 * ever returned. The root must be a TraceRelativeLayout, because bind casts it.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceProgressBar;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ViewpageHistoryBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete TraceRelativeLayout type, so callers can use the root
   * without a cast.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceMaterialCardView backLinear3;

  /**
   * Present in this layout along with ivSort; these two are the only fields that set this binding
   * apart from the down-page binding's set.
   */
  @NonNull
  public final TraceImageView ivGps;

  @NonNull
  public final TraceImageView ivIcon;

  @NonNull
  public final TraceImageView ivOperate;

  @NonNull
  public final TraceImageView ivSearch;

  @NonNull
  public final TraceImageView ivSort;

  @NonNull
  public final TraceLinearLayout loadingOverlay;

  @NonNull
  public final TraceLinearLayout nullContainer;

  /**
   * A plain LinearLayout rather than a Trace type, so the lookup in bind is typed to LinearLayout.
   */
  @NonNull
  public final LinearLayout playAll;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvSong;

  @NonNull
  public final TraceRelativeLayout topBar;

  @NonNull
  public final TraceTextView tvPlaylistCount;

  /**
   * Private; bind calls it only after all thirteen lookups have returned non-null views.
   */
  private ViewpageHistoryBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceMaterialCardView backLinear3, @NonNull TraceImageView ivGps,
      @NonNull TraceImageView ivIcon, @NonNull TraceImageView ivOperate,
      @NonNull TraceImageView ivSearch, @NonNull TraceImageView ivSort,
      @NonNull TraceLinearLayout loadingOverlay, @NonNull TraceLinearLayout nullContainer,
      @NonNull LinearLayout playAll, @NonNull TraceProgressBar progressLoading,
      @NonNull RecyclerView rvSong, @NonNull TraceRelativeLayout topBar,
      @NonNull TraceTextView tvPlaylistCount) {
    this.rootView = rootView;
    this.backLinear3 = backLinear3;
    this.ivGps = ivGps;
    this.ivIcon = ivIcon;
    this.ivOperate = ivOperate;
    this.ivSearch = ivSearch;
    this.ivSort = ivSort;
    this.loadingOverlay = loadingOverlay;
    this.nullContainer = nullContainer;
    this.playAll = playAll;
    this.progressLoading = progressLoading;
    this.rvSong = rvSong;
    this.topBar = topBar;
    this.tvPlaylistCount = tvPlaylistCount;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewpageHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewpageHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout root itself, not the
    // parent. Passing parent still lets it create matching layout params.
    View root = inflater.inflate(R.layout.viewpage_history, parent, false);
    if (attachToParent) {
      // Adds the root manually when asked, which requires a non-null parent in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewpageHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // id is reassigned before each lookup, so after a break it holds the id of the view that
    // failed. For example, with iv_gps and tv_playlistCount both absent, the message names iv_gps
    // because it is checked second and stops the sequence.
    missingId: {
      id = R.id.back_Linear3;
      TraceMaterialCardView backLinear3 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear3 == null) {
        break missingId;
      }

      id = R.id.iv_gps;
      TraceImageView ivGps = ViewBindings.findChildViewById(rootView, id);
      if (ivGps == null) {
        break missingId;
      }

      id = R.id.iv_icon;
      TraceImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.iv_operate;
      TraceImageView ivOperate = ViewBindings.findChildViewById(rootView, id);
      if (ivOperate == null) {
        break missingId;
      }

      id = R.id.iv_search;
      TraceImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.iv_sort;
      TraceImageView ivSort = ViewBindings.findChildViewById(rootView, id);
      if (ivSort == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      TraceLinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.null_container;
      TraceLinearLayout nullContainer = ViewBindings.findChildViewById(rootView, id);
      if (nullContainer == null) {
        break missingId;
      }

      id = R.id.play_all;
      LinearLayout playAll = ViewBindings.findChildViewById(rootView, id);
      if (playAll == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      TraceProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_song;
      RecyclerView rvSong = ViewBindings.findChildViewById(rootView, id);
      if (rvSong == null) {
        break missingId;
      }

      id = R.id.top_bar;
      TraceRelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_playlistCount;
      TraceTextView tvPlaylistCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistCount == null) {
        break missingId;
      }

      // Reached only after every lookup passes; the cast throws ClassCastException if the root is
      // not a TraceRelativeLayout.
      return new ViewpageHistoryBinding((TraceRelativeLayout) rootView, backLinear3, ivGps, ivIcon,
          ivOperate, ivSearch, ivSort, loadingOverlay, nullContainer, playAll, progressLoading,
          rvSong, topBar, tvPlaylistCount);
    }
    // Resolves the failing numeric id to its package:type/entry resource name for the message
    // text.
    String missingId = rootView.getResources().getResourceName(id);
		// Logs the message through ErrorLogger.e first, so the missing view is recorded even when
		// the exception is caught upstream.
		ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // Callers get a NullPointerException whenever any required view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
