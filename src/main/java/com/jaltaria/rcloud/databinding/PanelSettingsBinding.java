/*
 * Wraps an inflated panel_settings view tree rooted at a TraceRelativeLayout and exposes a close
 * image, five RecyclerViews, a top container and a title as typed public fields. Either inflate
 * overload inflates the layout and passes its root to bind, which looks up all eight children by
 * id in a fixed order. The private constructor runs only when every lookup succeeds. Otherwise
 * bind logs the first missing id's resource name and throws a NullPointerException, so callers can
 * use each field without a null check.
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

public final class PanelSettingsBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final RecyclerView listCache;

  @NonNull
  public final RecyclerView listGeneral;

  @NonNull
  public final RecyclerView listPlayer;

  @NonNull
  public final RecyclerView listPreference;

  @NonNull
  public final RecyclerView listProfile;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  private PanelSettingsBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceImageView endClose, @NonNull RecyclerView listCache,
      @NonNull RecyclerView listGeneral, @NonNull RecyclerView listPlayer,
      @NonNull RecyclerView listPreference, @NonNull RecyclerView listProfile,
      @NonNull RelativeLayout topContent, @NonNull TraceTextView tvPlaylistTitle0) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.listCache = listCache;
    this.listGeneral = listGeneral;
    this.listPlayer = listPlayer;
    this.listPreference = listPreference;
    this.listProfile = listProfile;
    this.topContent = topContent;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root detached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the parent only supplies layout params, and addView below
    // attaches when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.panel_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelSettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Lookups stop at the first null: if list_player is absent, end_close, list_cache and
    // list_general have been found, id is R.id.list_player at the break, and the last four ids are
    // never searched.
    missingId: {
      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.list_cache;
      RecyclerView listCache = ViewBindings.findChildViewById(rootView, id);
      if (listCache == null) {
        break missingId;
      }

      id = R.id.list_general;
      RecyclerView listGeneral = ViewBindings.findChildViewById(rootView, id);
      if (listGeneral == null) {
        break missingId;
      }

      id = R.id.list_player;
      RecyclerView listPlayer = ViewBindings.findChildViewById(rootView, id);
      if (listPlayer == null) {
        break missingId;
      }

      id = R.id.list_preference;
      RecyclerView listPreference = ViewBindings.findChildViewById(rootView, id);
      if (listPreference == null) {
        break missingId;
      }

      id = R.id.list_profile;
      RecyclerView listProfile = ViewBindings.findChildViewById(rootView, id);
      if (listProfile == null) {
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

      // Casting the root throws ClassCastException if the given view is not a TraceRelativeLayout,
      // even when all eight children were found.
      return new PanelSettingsBinding((TraceRelativeLayout) rootView, endClose, listCache,
          listGeneral, listPlayer, listPreference, listProfile, topContent, tvPlaylistTitle0);
    }
    // Reached only through a break, so id names exactly one missing view; getResourceName gives
    // its package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
