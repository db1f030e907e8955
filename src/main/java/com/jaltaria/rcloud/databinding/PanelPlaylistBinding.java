/*
 * Gives typed access to the views of the panel_playlist layout: a loading overlay with its
 * progress bar, and a RecyclerView. inflate builds the tree and passes its root to bind, which
 * finds the three required children in order and builds the binding only when all exist, logging
 * and throwing otherwise. The root must be a TraceLinearLayout and fills both the root field and
 * contentContainer.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceProgressBar;

import unnamed.ErrorLogger;

public final class PanelPlaylistBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  /**
   * Same object as the root: bind passes rootLayout for both, and this field has no lookup of its
   * own.
   */
  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final TraceLinearLayout loadingOverlay;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvPlaylist;

  private PanelPlaylistBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceLinearLayout contentContainer, @NonNull TraceLinearLayout loadingOverlay,
      @NonNull TraceProgressBar progressLoading, @NonNull RecyclerView rvPlaylist) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvPlaylist = rvPlaylist;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters, so inflate returns the layout's own root.
    // addView attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.panel_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelPlaylistBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast happens before any lookup, so a root of another type throws a ClassCastException
      // and never reaches the missing-id path.
      TraceLinearLayout rootLayout = (TraceLinearLayout) rootView;

      // id is set before each search, so a break leaves it naming the first view not found, which
      // the failure path logs before throwing.
      id = R.id.loading_overlay;
      TraceLinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      TraceProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_playlist;
      RecyclerView rvPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylist == null) {
        break missingId;
      }

      // Argument order must match the constructor: the root, contentContainer, then the three
      // views found above.
      return new PanelPlaylistBinding(rootLayout, rootLayout, loadingOverlay, progressLoading,
          rvPlaylist);
    }
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
