/*
 * Binds the views of the viewpage_playlist layout to typed, final fields. inflate inflates
 * R.layout.viewpage_playlist and passes the root to bind. bind looks up nine required children in
 * declaration order and builds the binding only if all of them are found. When any lookup fails,
 * bind logs that view's resource name and throws, so every returned binding has non-null fields.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceProgressBar;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ViewpagePlaylistBinding implements ViewBinding {
  /**
   * Exposed through getRoot as its concrete TraceRelativeLayout type.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  /**
   * createPlaylist and importPlaylist are plain LinearLayouts, so bind's generic lookups for them
   * are typed to that class.
   */
  @NonNull
  public final LinearLayout createPlaylist;

  @NonNull
  public final LinearLayout importPlaylist;

  @NonNull
  public final TraceImageView listLandscape;

  @NonNull
  public final TraceImageView listThree;

  @NonNull
  public final TraceLinearLayout loadingOverlay;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvPlaylist;

  /**
   * Unlike the top bars in the other page bindings here, this one is a plain RelativeLayout, so
   * code that expects a TraceRelativeLayout cannot use it directly.
   */
  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TraceTextView tvTitle;

  /**
   * Private; reached only from bind, after each of the nine arguments has passed its null check.
   */
  private ViewpagePlaylistBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull LinearLayout createPlaylist, @NonNull LinearLayout importPlaylist,
      @NonNull TraceImageView listLandscape, @NonNull TraceImageView listThree,
      @NonNull TraceLinearLayout loadingOverlay, @NonNull TraceProgressBar progressLoading,
      @NonNull RecyclerView rvPlaylist, @NonNull RelativeLayout topBar,
      @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.createPlaylist = createPlaylist;
    this.importPlaylist = importPlaylist;
    this.listLandscape = listLandscape;
    this.listThree = listThree;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvPlaylist = rvPlaylist;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewpagePlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root comes back detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewpagePlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout's own root rather than the parent,
    // while still using the parent to build layout params.
    View root = inflater.inflate(R.layout.viewpage_playlist, parent, false);
    if (attachToParent) {
      // Attaching by hand here requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewpagePlaylistBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Because id is set before each lookup, a break leaves it pointing at the failed view. For
    // example, if both list_three and tv_title are missing, the message names list_three, which is
    // checked earlier.
    missingId: {
      id = R.id.create_playlist;
      LinearLayout createPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (createPlaylist == null) {
        break missingId;
      }

      id = R.id.import_playlist;
      LinearLayout importPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (importPlaylist == null) {
        break missingId;
      }

      id = R.id.list_landscape;
      TraceImageView listLandscape = ViewBindings.findChildViewById(rootView, id);
      if (listLandscape == null) {
        break missingId;
      }

      id = R.id.list_three;
      TraceImageView listThree = ViewBindings.findChildViewById(rootView, id);
      if (listThree == null) {
        break missingId;
      }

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

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; throws ClassCastException if the root is not
      // a TraceRelativeLayout.
      return new ViewpagePlaylistBinding((TraceRelativeLayout) rootView, createPlaylist,
          importPlaylist, listLandscape, listThree, loadingOverlay, progressLoading, rvPlaylist,
          topBar, tvTitle);
    }
    // Converts the numeric id into its package:type/entry resource name for the log and exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
		// The message is logged before the throw, so it is recorded even if the exception is
		// caught.
		ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // Callers get a NullPointerException whenever any required view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
