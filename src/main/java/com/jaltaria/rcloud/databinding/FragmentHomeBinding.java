/*
 * Gives typed access to the views of the home screen layout, either by inflating that layout or by
 * attaching to a view tree that is already inflated. Both inflate overloads end in bind. bind
 * looks up each required child by its resource id in a fixed order and stops at the first one it
 * cannot find. The found views are passed through the private constructor into final fields, so a
 * returned binding has every field set. A missing view is logged with ErrorLogger and then thrown
 * as a NullPointerException that names the id.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import unnamed.ErrorLogger;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final Button btnRetry;

  /**
   * This view is not looked up as a child: bind casts the root view itself to fill this field, so
   * it is the same object that getRoot returns.
   */
  @NonNull
  public final TraceRelativeLayout homeContainer;

  @NonNull
  public final TraceImageView ivNotify;

  @NonNull
  public final TraceImageView ivSettings;

  @NonNull
  public final TraceLinearLayout layoutError;

  @NonNull
  public final TraceMaterialCardView newNotify;

  @NonNull
  public final TraceMaterialCardView newUpdate;

  @NonNull
  public final TraceLinearLayout progressLoading;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvHomeSections;

  @NonNull
  public final TraceRelativeLayout topBar;

  @NonNull
  public final TraceTextView tvErrors;

  @NonNull
  public final TraceTextView tvTitle;

  private FragmentHomeBinding(@NonNull TraceRelativeLayout rootView, @NonNull Button btnRetry,
      @NonNull TraceRelativeLayout homeContainer, @NonNull TraceImageView ivNotify,
      @NonNull TraceImageView ivSettings, @NonNull TraceLinearLayout layoutError,
      @NonNull TraceMaterialCardView newNotify, @NonNull TraceMaterialCardView newUpdate,
      @NonNull TraceLinearLayout progressLoading, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull RecyclerView rvHomeSections, @NonNull TraceRelativeLayout topBar,
      @NonNull TraceTextView tvErrors, @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.homeContainer = homeContainer;
    this.ivNotify = ivNotify;
    this.ivSettings = ivSettings;
    this.layoutError = layoutError;
    this.newNotify = newNotify;
    this.newUpdate = newUpdate;
    this.progressLoading = progressLoading;
    this.refreshLayout = refreshLayout;
    this.rvHomeSections = rvHomeSections;
    this.topBar = topBar;
    this.tvErrors = tvErrors;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  /**
   * The view is created without a container and is left detached, so the caller must add getRoot()
   * to a hierarchy.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false and added to the parent afterwards.
    // This keeps root as the layout's own top view, which bind needs, rather than the parent that
    // an attaching inflate returns. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // id is set before every lookup, so after a break it names the view that was missing.
    int id;
    // A break leaves this block at the first missing view and skips the return. For example, if
    // iv_notify is absent, control exits with id equal to R.id.iv_notify, and iv_settings and the
    // views after it are never searched.
    missingId: {
      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      // The root is cast rather than searched, so this step cannot end the lookups; a root of any
      // other type throws ClassCastException here.
      TraceRelativeLayout homeContainer = (TraceRelativeLayout) rootView;

      id = R.id.iv_notify;
      TraceImageView ivNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivNotify == null) {
        break missingId;
      }

      id = R.id.iv_settings;
      TraceImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivSettings == null) {
        break missingId;
      }

      id = R.id.layout_error;
      TraceLinearLayout layoutError = ViewBindings.findChildViewById(rootView, id);
      if (layoutError == null) {
        break missingId;
      }

      id = R.id.new_notify;
      TraceMaterialCardView newNotify = ViewBindings.findChildViewById(rootView, id);
      if (newNotify == null) {
        break missingId;
      }

      id = R.id.new_update;
      TraceMaterialCardView newUpdate = ViewBindings.findChildViewById(rootView, id);
      if (newUpdate == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      TraceLinearLayout progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rv_home_sections;
      RecyclerView rvHomeSections = ViewBindings.findChildViewById(rootView, id);
      if (rvHomeSections == null) {
        break missingId;
      }

      id = R.id.top_bar;
      TraceRelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_errors;
      TraceTextView tvErrors = ViewBindings.findChildViewById(rootView, id);
      if (tvErrors == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new FragmentHomeBinding((TraceRelativeLayout) rootView, btnRetry, homeContainer,
          ivNotify, ivSettings, layoutError, newNotify, newUpdate, progressLoading, refreshLayout,
          rvHomeSections, topBar, tvErrors, tvTitle);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, so a missing
    // tv_title gives Missing required view with ID: package:id/tv_title. The message is logged
    // before the throw, so it is recorded even if a caller catches the exception.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

  }
}
