/*
 * Binds the item_slider_setting layout: a LinearLayout root with two TraceImageViews, a SliderView
 * and three TraceTextViews. inflate creates the tree from the layout resource and passes the root
 * to bind. bind resolves all six children by id in a fixed order and only then builds the holder.
 * The first id that resolves to nothing is logged by resource name through ErrorLogger.e and
 * raised as a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.widget.SliderView;

import unnamed.ErrorLogger;

public final class ItemSliderSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TraceImageView ivMinus;

  @NonNull
  public final TraceImageView ivPlus;

  @NonNull
  public final SliderView sliderView;

  @NonNull
  public final TraceTextView tvSubtitle;

  @NonNull
  public final TraceTextView tvTitle;

  @NonNull
  public final TraceTextView tvValue;

  private ItemSliderSettingBinding(@NonNull LinearLayout rootView, @NonNull TraceImageView ivMinus,
      @NonNull TraceImageView ivPlus, @NonNull SliderView sliderView,
      @NonNull TraceTextView tvSubtitle, @NonNull TraceTextView tvTitle,
      @NonNull TraceTextView tvValue) {
    this.rootView = rootView;
    this.ivMinus = ivMinus;
    this.ivPlus = ivPlus;
    this.sliderView = sliderView;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.tvValue = tvValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSliderSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSliderSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is passed only to shape the root's LayoutParams; attaching happens
    // separately, so bind receives the same root either way.
    View root = inflater.inflate(R.layout.item_slider_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSliderSettingBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Lookups run in the order iv_minus, iv_plus, slider_view, tv_subtitle, tv_title, tv_value,
      // and id is set before each one. If both slider_view and tv_value are missing, only
      // slider_view is reported.
      id = R.id.iv_minus;
      TraceImageView ivMinus = ViewBindings.findChildViewById(rootView, id);
      if (ivMinus == null) {
        break missingId;
      }

      id = R.id.iv_plus;
      TraceImageView ivPlus = ViewBindings.findChildViewById(rootView, id);
      if (ivPlus == null) {
        break missingId;
      }

      id = R.id.slider_view;
      SliderView sliderView = ViewBindings.findChildViewById(rootView, id);
      if (sliderView == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TraceTextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_value;
      TraceTextView tvValue = ViewBindings.findChildViewById(rootView, id);
      if (tvValue == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a missing child is reported before a
      // wrong root type could raise ClassCastException.
      return new ItemSliderSettingBinding((LinearLayout) rootView, ivMinus, ivPlus, sliderView,
          tvSubtitle, tvTitle, tvValue);
    }
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
