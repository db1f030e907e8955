/*
 * Binds the music_chart layout's views to typed final fields: a list, a loading overlay with
 * progress bar, and a group of text views for weekly figures. Either inflate overload loads the
 * layout and passes its root to bind. bind looks up fourteen children by id in a fixed order and
 * casts the root to TraceRelativeLayout. Only a complete set of views yields a binding; the first
 * missing id is logged through ErrorLogger and thrown as a NullPointerException.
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

/**
 * Every public field is a child found by id; the root is reachable only through getRoot().
 */
public final class MusicChartBinding implements ViewBinding {
  /**
   * Holds the inflated root; it is never looked up by id, only cast in bind.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final LinearLayout layoutData;

  @NonNull
  public final LinearLayout layoutWeeklyRank;

  @NonNull
  public final TraceLinearLayout loadingOverlay;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvList;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPercent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  @NonNull
  public final TraceTextView tvWeeklyHours;

  @NonNull
  public final TraceTextView tvWeeklyMinutes;

  @NonNull
  public final TraceTextView tvWeeklyRankNumber;

  @NonNull
  public final TraceTextView tvWeeklyRankPrefix;

  @NonNull
  public final TraceTextView tvWeeklyRankSuffix;

  /**
   * Called only from bind once all fourteen lookups have returned non-null, so no field is ever
   * null.
   */
  private MusicChartBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceImageView endClose, @NonNull LinearLayout layoutData,
      @NonNull LinearLayout layoutWeeklyRank, @NonNull TraceLinearLayout loadingOverlay,
      @NonNull TraceProgressBar progressLoading, @NonNull RecyclerView rvList,
      @NonNull RelativeLayout topContent, @NonNull TraceTextView tvPercent,
      @NonNull TraceTextView tvPlaylistTitle0, @NonNull TraceTextView tvWeeklyHours,
      @NonNull TraceTextView tvWeeklyMinutes, @NonNull TraceTextView tvWeeklyRankNumber,
      @NonNull TraceTextView tvWeeklyRankPrefix, @NonNull TraceTextView tvWeeklyRankSuffix) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.layoutData = layoutData;
    this.layoutWeeklyRank = layoutWeeklyRank;
    this.loadingOverlay = loadingOverlay;
    this.progressLoading = progressLoading;
    this.rvList = rvList;
    this.topContent = topContent;
    this.tvPercent = tvPercent;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
    this.tvWeeklyHours = tvWeeklyHours;
    this.tvWeeklyMinutes = tvWeeklyMinutes;
    this.tvWeeklyRankNumber = tvWeeklyRankNumber;
    this.tvWeeklyRankPrefix = tvWeeklyRankPrefix;
    this.tvWeeklyRankSuffix = tvWeeklyRankSuffix;
  }

  /**
   * Returns the root already typed as TraceRelativeLayout, so callers can use that type without
   * casting.
   */
  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached with a null parent; the root then has no layout params until a caller adds
   * it to a container.
   */
  @NonNull
  public static MusicChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root; passing parent lets
    // the root's layout params be built for that container.
    View root = inflater.inflate(R.layout.music_chart, parent, false);
    // Manual attachment keeps root, not parent, as the view handed to bind. A true flag with a
    // null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicChartBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // Each failed check breaks here to the error path with id set to the view that was missing.
    // Lookups follow the written order, so if both rv_list and tv_percent are absent, only rv_list
    // is reported.
    missingId: {
      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.layout_data;
      LinearLayout layoutData = ViewBindings.findChildViewById(rootView, id);
      if (layoutData == null) {
        break missingId;
      }

      id = R.id.layout_weekly_rank;
      LinearLayout layoutWeeklyRank = ViewBindings.findChildViewById(rootView, id);
      if (layoutWeeklyRank == null) {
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

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.top_content;
      RelativeLayout topContent = ViewBindings.findChildViewById(rootView, id);
      if (topContent == null) {
        break missingId;
      }

      id = R.id.tv_percent;
      TraceTextView tvPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent == null) {
        break missingId;
      }

      // This id mixes case, unlike the others, and must match the layout's id exactly for the
      // lookup to find the view.
      id = R.id.tv_playlistTitle0;
      TraceTextView tvPlaylistTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      id = R.id.tv_weekly_hours;
      TraceTextView tvWeeklyHours = ViewBindings.findChildViewById(rootView, id);
      if (tvWeeklyHours == null) {
        break missingId;
      }

      id = R.id.tv_weekly_minutes;
      TraceTextView tvWeeklyMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tvWeeklyMinutes == null) {
        break missingId;
      }

      id = R.id.tv_weekly_rank_number;
      TraceTextView tvWeeklyRankNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvWeeklyRankNumber == null) {
        break missingId;
      }

      id = R.id.tv_weekly_rank_prefix;
      TraceTextView tvWeeklyRankPrefix = ViewBindings.findChildViewById(rootView, id);
      if (tvWeeklyRankPrefix == null) {
        break missingId;
      }

      id = R.id.tv_weekly_rank_suffix;
      TraceTextView tvWeeklyRankSuffix = ViewBindings.findChildViewById(rootView, id);
      if (tvWeeklyRankSuffix == null) {
        break missingId;
      }

      // The root cast happens only after every child lookup has passed, so a missing child is
      // reported before a wrong root type could raise ClassCastException.
      return new MusicChartBinding((TraceRelativeLayout) rootView, endClose, layoutData,
          layoutWeeklyRank, loadingOverlay, progressLoading, rvList, topContent, tvPercent,
          tvPlaylistTitle0, tvWeeklyHours, tvWeeklyMinutes, tvWeeklyRankNumber, tvWeeklyRankPrefix,
          tvWeeklyRankSuffix);
    }
    // Reached only by a break; id holds the last id assigned, which is the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // The same message is logged and thrown, so the log and the stack trace name the same missing
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
