/*
 * Binds the include_details layout, whose root is a TraceMaterialCardView, to thirty typed fields
 * for cards, images, text views, an input field and two RecyclerViews. The inflate overloads
 * inflate the layout and hand the root to bind. bind runs twenty-nine descendant lookups in a
 * fixed order, plus one cast of the root itself, and calls the private constructor only when every
 * lookup has found a view. The root is stored twice, as rootView behind getRoot and as the public
 * cardView. A missing child ends in a logged resource name and a NullPointerException, so callers
 * never get a partly filled binding.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceProgressBar;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.widget.JaltaRiaImage;

import unnamed.ErrorLogger;

public final class IncludeDetailsBinding implements ViewBinding {
  /**
   * The layout's top-level view. getRoot exposes it, and the same object is also published as
   * cardView.
   */
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final LinearLayout backLinear1;

  /**
   * Despite the name, this is a CollapsingToolbarLayout, as the lookup in bind requires.
   */
  @NonNull
  public final CollapsingToolbarLayout backLinear2;

  @NonNull
  public final TraceMaterialCardView backLinear3;

  /**
   * cardShare and cardState are typed as plain MaterialCardView, unlike the Trace card types used
   * for the other cards. The declared type fixes what bind expects to find under each id.
   */
  @NonNull
  public final MaterialCardView cardShare;

  @NonNull
  public final MaterialCardView cardState;

  /**
   * Holds the same object as rootView, assigned by casting in bind rather than by lookup.
   */
  @NonNull
  public final TraceMaterialCardView cardView;

  @NonNull
  public final TraceMaterialCardView coveLayout;

  @NonNull
  public final RelativeLayout coveRelativeLayout;

  /**
   * A child found by id inside the root, not the binding's root; getRoot returns the card.
   */
  @NonNull
  public final TraceRelativeLayout detailsRoot;

  @NonNull
  public final EditText edit;

  @NonNull
  public final TraceImageView endClose;

  /**
   * The only field typed JaltaRiaImage; the view with id iv_cover must be of that type.
   */
  @NonNull
  public final JaltaRiaImage ivCover;

  @NonNull
  public final TraceImageView ivGps;

  @NonNull
  public final TraceImageView ivIcon;

  @NonNull
  public final TraceImageView ivOperate;

  @NonNull
  public final TraceImageView ivSearch;

  @NonNull
  public final TraceImageView ivState;

  @NonNull
  public final LinearLayout ll1;

  @NonNull
  public final TraceLinearLayout loadingLayout;

  /**
   * Both musicList and searchResultList are RecyclerViews. Each is bound by its own id (music_list
   * and search_result_list), so the two stay distinct.
   */
  @NonNull
  public final RecyclerView musicList;

  @NonNull
  public final LinearLayout playAll;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final AppBarLayout rvAppBarLayout;

  @NonNull
  public final RecyclerView searchResultList;

  @NonNull
  public final TraceImageView startSearch;

  @NonNull
  public final TraceTextView tvPlaylistCount;

  @NonNull
  public final TraceTextView tvPlaylistDescription;

  @NonNull
  public final TraceTextView tvPlaylistTitle;

  /**
   * A plain TextView, unlike the TraceTextView used for tvPlaylistTitle and the other playlist
   * text fields.
   */
  @NonNull
  public final TextView tvPlaylistTitle0;

  @NonNull
  public final TraceTextView tvState;

  /**
   * Private, so bind is its only caller. The thirty-one parameters must line up with the argument
   * order in bind; many neighbours share a type, such as the six TraceImageView parameters, and a
   * swap would compile but mix up the fields.
   */
  private IncludeDetailsBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull LinearLayout backLinear1, @NonNull CollapsingToolbarLayout backLinear2,
      @NonNull TraceMaterialCardView backLinear3, @NonNull MaterialCardView cardShare,
      @NonNull MaterialCardView cardState, @NonNull TraceMaterialCardView cardView,
      @NonNull TraceMaterialCardView coveLayout, @NonNull RelativeLayout coveRelativeLayout,
      @NonNull TraceRelativeLayout detailsRoot, @NonNull EditText edit,
      @NonNull TraceImageView endClose, @NonNull JaltaRiaImage ivCover,
      @NonNull TraceImageView ivGps, @NonNull TraceImageView ivIcon,
      @NonNull TraceImageView ivOperate, @NonNull TraceImageView ivSearch,
      @NonNull TraceImageView ivState, @NonNull LinearLayout ll1,
      @NonNull TraceLinearLayout loadingLayout, @NonNull RecyclerView musicList,
      @NonNull LinearLayout playAll, @NonNull TraceProgressBar progressLoading,
      @NonNull AppBarLayout rvAppBarLayout, @NonNull RecyclerView searchResultList,
      @NonNull TraceImageView startSearch, @NonNull TraceTextView tvPlaylistCount,
      @NonNull TraceTextView tvPlaylistDescription, @NonNull TraceTextView tvPlaylistTitle,
      @NonNull TextView tvPlaylistTitle0, @NonNull TraceTextView tvState) {
    this.rootView = rootView;
    this.backLinear1 = backLinear1;
    this.backLinear2 = backLinear2;
    this.backLinear3 = backLinear3;
    this.cardShare = cardShare;
    this.cardState = cardState;
    this.cardView = cardView;
    this.coveLayout = coveLayout;
    this.coveRelativeLayout = coveRelativeLayout;
    this.detailsRoot = detailsRoot;
    this.edit = edit;
    this.endClose = endClose;
    this.ivCover = ivCover;
    this.ivGps = ivGps;
    this.ivIcon = ivIcon;
    this.ivOperate = ivOperate;
    this.ivSearch = ivSearch;
    this.ivState = ivState;
    this.ll1 = ll1;
    this.loadingLayout = loadingLayout;
    this.musicList = musicList;
    this.playAll = playAll;
    this.progressLoading = progressLoading;
    this.rvAppBarLayout = rvAppBarLayout;
    this.searchResultList = searchResultList;
    this.startSearch = startSearch;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistDescription = tvPlaylistDescription;
    this.tvPlaylistTitle = tvPlaylistTitle;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
    this.tvState = tvState;
  }

  /**
   * Returns the TraceMaterialCardView root, the same instance held in cardView.
   */
  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card has no container layout parameters and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. parent only shapes the root's layout
    // parameters, and attaching happens below when requested.
    View root = inflater.inflate(R.layout.include_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind follows the attach, so a missing child throws after the card has already been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static IncludeDetailsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // The lookups run in the order of the constructor's parameters, skipping cardView. If
      // several ids are absent, only the first in this order is reported; for example, with both
      // edit and tv_state missing, the edit id is named.
      id = R.id.back_Linear1;
      LinearLayout backLinear1 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear1 == null) {
        break missingId;
      }

      id = R.id.back_Linear2;
      CollapsingToolbarLayout backLinear2 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear2 == null) {
        break missingId;
      }

      id = R.id.back_Linear3;
      TraceMaterialCardView backLinear3 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear3 == null) {
        break missingId;
      }

      id = R.id.card_share;
      MaterialCardView cardShare = ViewBindings.findChildViewById(rootView, id);
      if (cardShare == null) {
        break missingId;
      }

      id = R.id.card_state;
      MaterialCardView cardState = ViewBindings.findChildViewById(rootView, id);
      if (cardState == null) {
        break missingId;
      }

      // The root cannot be found this way, because findChildViewById searches only below it. It is
      // cast instead, and a root of another type throws ClassCastException here, after the first
      // five lookups have already passed.
      TraceMaterialCardView cardView = (TraceMaterialCardView) rootView;

      id = R.id.coveLayout;
      TraceMaterialCardView coveLayout = ViewBindings.findChildViewById(rootView, id);
      if (coveLayout == null) {
        break missingId;
      }

      id = R.id.coveRelativeLayout;
      RelativeLayout coveRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (coveRelativeLayout == null) {
        break missingId;
      }

      // details_root is looked up as a descendant like any other child, even though its name
      // suggests a root.
      id = R.id.details_root;
      TraceRelativeLayout detailsRoot = ViewBindings.findChildViewById(rootView, id);
      if (detailsRoot == null) {
        break missingId;
      }

      id = R.id.edit;
      EditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      JaltaRiaImage ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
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

      id = R.id.iv_state;
      TraceImageView ivState = ViewBindings.findChildViewById(rootView, id);
      if (ivState == null) {
        break missingId;
      }

      id = R.id.ll_1;
      LinearLayout ll1 = ViewBindings.findChildViewById(rootView, id);
      if (ll1 == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      TraceLinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      // The list views are looked up only for presence and type; bind sets no adapter or layout
      // manager on them.
      id = R.id.music_list;
      RecyclerView musicList = ViewBindings.findChildViewById(rootView, id);
      if (musicList == null) {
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

      id = R.id.rv_appBarLayout;
      AppBarLayout rvAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (rvAppBarLayout == null) {
        break missingId;
      }

      id = R.id.search_result_list;
      RecyclerView searchResultList = ViewBindings.findChildViewById(rootView, id);
      if (searchResultList == null) {
        break missingId;
      }

      id = R.id.start_search;
      TraceImageView startSearch = ViewBindings.findChildViewById(rootView, id);
      if (startSearch == null) {
        break missingId;
      }

      id = R.id.tv_playlistCount;
      TraceTextView tvPlaylistCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistCount == null) {
        break missingId;
      }

      id = R.id.tv_playlistDescription;
      TraceTextView tvPlaylistDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistDescription == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle;
      TraceTextView tvPlaylistTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle == null) {
        break missingId;
      }

      // The lookup returns whatever view has this id, and the assignment to TextView accepts any
      // TextView subclass.
      id = R.id.tv_playlistTitle0;
      TextView tvPlaylistTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TraceTextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as cardView, so both fields refer to the same
      // card.
      return new IncludeDetailsBinding((TraceMaterialCardView) rootView, backLinear1, backLinear2,
          backLinear3, cardShare, cardState, cardView, coveLayout, coveRelativeLayout, detailsRoot,
          edit, endClose, ivCover, ivGps, ivIcon, ivOperate, ivSearch, ivState, ll1, loadingLayout,
          musicList, playAll, progressLoading, rvAppBarLayout, searchResultList, startSearch,
          tvPlaylistCount, tvPlaylistDescription, tvPlaylistTitle, tvPlaylistTitle0, tvState);
    }
    // getResourceName gives the "package:type/name" form of the failing id for the log; a
    // NullPointerException is thrown and no binding is built.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is built once per call and used for both the log and the exception, so the two
    // always name the same id.
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
