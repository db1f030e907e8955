/*
 * Binds panel_hz, a TraceRelativeLayout root with a close icon, a RecyclerView player list, a top
 * RelativeLayout and a title text view. The inflate overloads inflate the layout and pass the root
 * to bind. bind can also wrap a view inflated elsewhere. bind looks up all four children in order
 * and builds the object only when every one is present. Otherwise it logs the missing resource
 * name through ErrorLogger and throws a NullPointerException. Three of its ids are shared with the
 * panel_feedback and panel_bottom_custom binders.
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

public final class PanelHzBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final RecyclerView listPlayer;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  /**
   * Private; bind is the only caller, and it passes only non-null views.
   */
  private PanelHzBinding(@NonNull TraceRelativeLayout rootView, @NonNull TraceImageView endClose,
      @NonNull RecyclerView listPlayer, @NonNull RelativeLayout topContent,
      @NonNull TraceTextView tvPlaylistTitle0) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.listPlayer = listPlayer;
    this.topContent = topContent;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    // Returns the view given to bind, cast to TraceRelativeLayout.
    return rootView;
  }

  @NonNull
  public static PanelHzBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelHzBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater uses parent only to build layout params here; addView performs the attach, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.panel_hz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelHzBinding bind(@NonNull View rootView) {
    int id;
    // Order is end_close, list_player, top_content, tv_playlistTitle0. id is set before each
    // lookup, so after a break it names the first missing child.
    missingId: {
      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.list_player;
      RecyclerView listPlayer = ViewBindings.findChildViewById(rootView, id);
      if (listPlayer == null) {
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

      // A root that is not a TraceRelativeLayout causes a ClassCastException at this cast, after
      // all four lookups have passed.
      return new PanelHzBinding((TraceRelativeLayout) rootView, endClose, listPlayer, topContent,
          tvPlaylistTitle0);
    }
    // getResourceName converts the int id into its package:id/name form, so the log and the
    // exception both show a readable id.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
