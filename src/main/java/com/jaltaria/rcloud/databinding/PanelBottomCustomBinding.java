/*
 * Binds panel_bottom_custom, a TraceRelativeLayout root holding a custom bottom bar display, a
 * close icon, two RecyclerViews, a top RelativeLayout and a title text view. The inflate overloads
 * build the view tree and pass it to bind; bind can also wrap a view inflated elsewhere. bind
 * looks up all six children in order. It returns an instance only when every lookup succeeds.
 * Otherwise it logs the missing resource name through ErrorLogger and throws a
 * NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.widget.CustomBottomBarDisplay;

import unnamed.ErrorLogger;

public final class PanelBottomCustomBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final CustomBottomBarDisplay bottomBar;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final RecyclerView listView;

  /**
   * A second list, separate from listView and bound to the id list_view_1.
   */
  @NonNull
  public final RecyclerView listView1;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  /**
   * Private; bind is the only caller, after all six lookups have succeeded.
   */
  private PanelBottomCustomBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull CustomBottomBarDisplay bottomBar, @NonNull TraceImageView endClose,
      @NonNull RecyclerView listView, @NonNull RecyclerView listView1,
      @NonNull RelativeLayout topContent, @NonNull TraceTextView tvPlaylistTitle0) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.endClose = endClose;
    this.listView = listView;
    this.listView1 = listView1;
    this.topContent = topContent;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelBottomCustomBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelBottomCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false gives correct layout params without attaching; the later
    // addView attaches, and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_bottom_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelBottomCustomBinding bind(@NonNull View rootView) {
    int id;
    // Order is bottomBar, end_close, list_view, list_view_1, top_content, tv_playlistTitle0. id is
    // updated before each lookup, so the message names the first one missing.
    missingId: {
      id = R.id.bottomBar;
      CustomBottomBarDisplay bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.list_view;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.list_view_1;
      RecyclerView listView1 = ViewBindings.findChildViewById(rootView, id);
      if (listView1 == null) {
        break missingId;
      }

      id = R.id.top_content;
      RelativeLayout topContent = ViewBindings.findChildViewById(rootView, id);
      if (topContent == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle0;
      TraceTextView tvPlaylistTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a TraceRelativeLayout.
      return new PanelBottomCustomBinding((TraceRelativeLayout) rootView, bottomBar, endClose,
          listView, listView1, topContent, tvPlaylistTitle0);
    }
    // The message is built once and used both for the log and for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
