/*
 * Wraps an inflated panel_quality view tree, whose root is a NestedScrollView, and exposes five of
 * its descendants as typed public fields. Both inflate overloads inflate the layout and pass the
 * root to bind. bind looks up each required child by id in a fixed order and calls the private
 * constructor only once all five are found. Otherwise it names the first missing id through
 * ErrorLogger.e and throws a NullPointerException, so an instance never holds a null view.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelQualityBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TraceMaterialCardView cloudType;

  @NonNull
  public final TraceMaterialCardView coolmeType;

  @NonNull
  public final RecyclerView rvQuality;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TraceTextView tvTitle;

  private PanelQualityBinding(@NonNull NestedScrollView rootView,
      @NonNull TraceMaterialCardView cloudType, @NonNull TraceMaterialCardView coolmeType,
      @NonNull RecyclerView rvQuality, @NonNull RelativeLayout topBar,
      @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.cloudType = cloudType;
    this.coolmeType = coolmeType;
    this.rvQuality = rvQuality;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelQualityBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching returns the root detached and without layout params from any
    // parent; use the three-argument form to get them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelQualityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build the root's layout params for that
    // parent while attaching is done once below; attachToParent true needs a non-null parent
    // because addView is called on it.
    View root = inflater.inflate(R.layout.panel_quality, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelQualityBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Example: if cloud_type and coolme_type are found but rv_quality is not, id still holds
    // R.id.rv_quality at the break, so that name is reported and top_bar and tv_title are never
    // searched.
    missingId: {
      id = R.id.cloud_type;
      TraceMaterialCardView cloudType = ViewBindings.findChildViewById(rootView, id);
      if (cloudType == null) {
        break missingId;
      }

      id = R.id.coolme_type;
      TraceMaterialCardView coolmeType = ViewBindings.findChildViewById(rootView, id);
      if (coolmeType == null) {
        break missingId;
      }

      id = R.id.rv_quality;
      RecyclerView rvQuality = ViewBindings.findChildViewById(rootView, id);
      if (rvQuality == null) {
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

      // The cast throws ClassCastException when bind gets a root that is not a NestedScrollView.
      return new PanelQualityBinding((NestedScrollView) rootView, cloudType, coolmeType, rvQuality,
          topBar, tvTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the log line and
    // the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
