/*
 * Binds the data_and_caching layout, rooted at a TraceRelativeLayout, to a close icon, two
 * RecyclerViews, a top RelativeLayout and a title text. inflate creates the tree and hands its
 * root to bind, which looks up the five children in field order and passes them to the private
 * constructor. A child that is not found is logged through ErrorLogger with its resource name, and
 * bind then ends with a NullPointerException.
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

public final class DataAndCachingBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  /**
   * listView0 and listView1 share the type RecyclerView. Only their ids, list_view0 and
   * list_view1, tell them apart, so swapping the constructor arguments would still compile.
   */
  @NonNull
  public final RecyclerView listView0;

  @NonNull
  public final RecyclerView listView1;

  /**
   * A plain RelativeLayout, so any RelativeLayout or subclass at this id passes the cast.
   */
  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  private DataAndCachingBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceImageView endClose, @NonNull RecyclerView listView0,
      @NonNull RecyclerView listView1, @NonNull RelativeLayout topContent,
      @NonNull TraceTextView tvPlaylistTitle0) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.listView0 = listView0;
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
  public static DataAndCachingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DataAndCachingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's own root for bind; with true it
    // would return the parent.
    View root = inflater.inflate(R.layout.data_and_caching, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataAndCachingBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, reported if it is missing.
    int id;
    missingId: {
      id = R.id.end_close;
      // With end_close and list_view0 found but list_view1 absent, the break leaves id at
      // R.id.list_view1, and top_content and tv_playlistTitle0 are never checked.
      TraceImageView endClose = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.list_view0;
      RecyclerView listView0 = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (listView0 == null) {
        break missingId;
      }

      id = R.id.list_view1;
      RecyclerView listView1 = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (listView1 == null) {
        break missingId;
      }

      id = R.id.top_content;
      RelativeLayout topContent = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (topContent == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle0;
      TraceTextView tvPlaylistTitle0 = (TraceTextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      // The root is cast only after all five lookups pass; a root of another class throws
      // ClassCastException here.
      return new DataAndCachingBinding((TraceRelativeLayout) rootView, endClose, listView0,
          listView1, topContent, tvPlaylistTitle0);
    }
    // Only reached after a break, with id naming the missing view. It is logged and a
    // NullPointerException is thrown.
    ErrorLogger.error("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
