/*
 * Binds the batch_editor layout, a TraceRelativeLayout root with fifteen required child views:
 * five LinearLayouts, two RelativeLayouts, a FrameLayout overlay, a progress indicator, a
 * RecyclerView and five TraceTextViews. Callers get a binding through either inflate overload,
 * which inflates the layout and passes the root to bind, or by calling bind on a tree they
 * inflated themselves. bind resolves the children one by one in a fixed order and stops at the
 * first absent ID, so a returned binding has all fifteen fields set.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class BatchEditorBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot, typed as TraceRelativeLayout because bind
   * casts the root to that class.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  /**
   * All public view fields are final and set once in the constructor; pointing one at a different
   * view requires a new binding from bind.
   */
  @NonNull
  public final LinearLayout actionCollectPlaylist;

  @NonNull
  public final LinearLayout actionDelete;

  @NonNull
  public final LinearLayout actionDownload;

  @NonNull
  public final LinearLayout actionLike;

  @NonNull
  public final LinearLayout bottomActionBar;

  @NonNull
  public final RelativeLayout contentContainer;

  /**
   * loadingOverlay and progressLoading are looked up independently, so each is required on its own
   * even if one sits inside the other.
   */
  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final CircularProgressIndicator progressLoading;

  /**
   * Bound as the base RecyclerView type; nothing here sets its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvBatch;

  @NonNull
  public final RelativeLayout titleContent;

  @NonNull
  public final TraceTextView tvChoose;

  @NonNull
  public final TraceTextView tvClear;

  @NonNull
  public final TraceTextView tvDelete;

  @NonNull
  public final TraceTextView tvDone;

  @NonNull
  public final TraceTextView tvTitle;

  /**
   * Argument order matches the order in which bind resolves the views, and bind is the only caller
   * because the constructor is private.
   */
  private BatchEditorBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull LinearLayout actionCollectPlaylist, @NonNull LinearLayout actionDelete,
      @NonNull LinearLayout actionDownload, @NonNull LinearLayout actionLike,
      @NonNull LinearLayout bottomActionBar, @NonNull RelativeLayout contentContainer,
      @NonNull FrameLayout loadingOverlay, @NonNull CircularProgressIndicator progressLoading,
      @NonNull RecyclerView rvBatch, @NonNull RelativeLayout titleContent,
      @NonNull TraceTextView tvChoose, @NonNull TraceTextView tvClear,
      @NonNull TraceTextView tvDelete, @NonNull TraceTextView tvDone,
      @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.actionCollectPlaylist = actionCollectPlaylist;
    this.actionDelete = actionDelete;
    this.actionDownload = actionDownload;
    this.actionLike = actionLike;
    this.bottomActionBar = bottomActionBar;
    this.contentContainer = contentContainer;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvBatch = rvBatch;
    this.titleContent = titleContent;
    this.tvChoose = tvChoose;
    this.tvClear = tvClear;
    this.tvDelete = tvDelete;
    this.tvDone = tvDone;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BatchEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BatchEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only to build the root's LayoutParams; the explicit addView keeps
    // attaching optional and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.batch_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BatchEditorBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so when a break leaves the block, id names the missing
    // view. Example: with tv_clear absent, the eleven lookups before it succeed, id is
    // R.id.tv_clear at the break, and tv_delete, tv_done and tv_title are never searched.
    missingId: {
      id = R.id.action_collect_playlist;
      LinearLayout actionCollectPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (actionCollectPlaylist == null) {
        break missingId;
      }

      id = R.id.action_delete;
      LinearLayout actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.action_download;
      LinearLayout actionDownload = ViewBindings.findChildViewById(rootView, id);
      if (actionDownload == null) {
        break missingId;
      }

      id = R.id.action_like;
      LinearLayout actionLike = ViewBindings.findChildViewById(rootView, id);
      if (actionLike == null) {
        break missingId;
      }

      id = R.id.bottom_action_bar;
      LinearLayout bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
        break missingId;
      }

      id = R.id.content_container;
      RelativeLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      // The declared type of each local receives the result of the generic findChildViewById, so a
      // view of an incompatible class throws ClassCastException at this assignment instead of
      // yielding null.
      CircularProgressIndicator progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_batch;
      RecyclerView rvBatch = ViewBindings.findChildViewById(rootView, id);
      if (rvBatch == null) {
        break missingId;
      }

      id = R.id.title_content;
      RelativeLayout titleContent = ViewBindings.findChildViewById(rootView, id);
      if (titleContent == null) {
        break missingId;
      }

      id = R.id.tv_choose;
      TraceTextView tvChoose = ViewBindings.findChildViewById(rootView, id);
      if (tvChoose == null) {
        break missingId;
      }

      id = R.id.tv_clear;
      TraceTextView tvClear = ViewBindings.findChildViewById(rootView, id);
      if (tvClear == null) {
        break missingId;
      }

      id = R.id.tv_delete;
      TraceTextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      id = R.id.tv_done;
      TraceTextView tvDone = ViewBindings.findChildViewById(rootView, id);
      if (tvDone == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting the root to TraceRelativeLayout is the last check; a layout whose root has another
      // class fails here even though every child was found.
      return new BatchEditorBinding((TraceRelativeLayout) rootView, actionCollectPlaylist,
          actionDelete, actionDownload, actionLike, bottomActionBar, contentContainer,
          loadingOverlay, progressLoading, rvBatch, titleContent, tvChoose, tvClear, tvDelete, tvDone,
          tvTitle);
    }
    // Reached only through a break. getResourceName yields the package-qualified name of the
    // missing ID for the log, and the method then throws a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
      // Callers should not expect a null return: the method either returns a complete binding or
      // throws.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
