/*
 * Wraps the views of the panel_user_info layout in typed final fields. The layout's
 * TraceRelativeLayout root holds four RecyclerView lists, an image view, a RelativeLayout and a
 * text view. The inflate overloads create the tree from the layout and hand it to bind, which
 * resolves every child before the private constructor runs. A caller that inflates the layout some
 * other way can call bind directly, provided the root type and all seven ids match.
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

import unnamed.ErrorLogger;

public final class PanelUserInfoBinding implements ViewBinding {
  /**
   * Not looked up by id; this is the view given to bind, cast to TraceRelativeLayout, and getRoot
   * returns it.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  /**
   * The four lists are separate views with their own ids. bind finds and checks each one on its
   * own, from list_view0 up to list_view3.
   */
  @NonNull
  public final RecyclerView listView0;

  @NonNull
  public final RecyclerView listView1;

  @NonNull
  public final RecyclerView listView2;

  @NonNull
  public final RecyclerView listView3;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  private PanelUserInfoBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceImageView endClose, @NonNull RecyclerView listView0,
      @NonNull RecyclerView listView1, @NonNull RecyclerView listView2,
      @NonNull RecyclerView listView3, @NonNull RelativeLayout topContent,
      @NonNull TraceTextView tvPlaylistTitle0) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.listView0 = listView0;
    this.listView1 = listView1;
    this.listView2 = listView2;
    this.listView3 = listView3;
    this.topContent = topContent;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelUserInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelUserInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens in the next step, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_user_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds a binding only when every id below is found under rootView. Otherwise it logs the first
   * absent id and throws a NullPointerException.
   */
  @NonNull
  public static PanelUserInfoBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so its value at the break names the absent view. For example,
    // if list_view2 is missing, the lookups for end_close, list_view0 and list_view1 pass and id
    // holds R.id.list_view2.
    int id;
    missingId: {
      id = R.id.end_close;
      // The search covers descendants of rootView only, so an id placed on the root itself would
      // never match.
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.list_view0;
      RecyclerView listView0 = ViewBindings.findChildViewById(rootView, id);
      if (listView0 == null) {
        break missingId;
      }

      id = R.id.list_view1;
      RecyclerView listView1 = ViewBindings.findChildViewById(rootView, id);
      if (listView1 == null) {
        break missingId;
      }

      id = R.id.list_view2;
      RecyclerView listView2 = ViewBindings.findChildViewById(rootView, id);
      if (listView2 == null) {
        break missingId;
      }

      id = R.id.list_view3;
      RecyclerView listView3 = ViewBindings.findChildViewById(rootView, id);
      if (listView3 == null) {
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

      // The root cast comes last, so a root of the wrong type raises ClassCastException only after
      // all seven lookups have passed.
      return new PanelUserInfoBinding((TraceRelativeLayout) rootView, endClose, listView0, listView1,
          listView2, listView3, topContent, tvPlaylistTitle0);
    }
    // Reached only through a break from one of the failed checks above.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
