/*
 * Binds the item_home_section_daily_recommend layout, a LinearLayout holding a RecyclerView and a
 * title text view. inflate creates the tree and calls bind, which looks up the RecyclerView first
 * and then the title. It builds the binding only when both are found. Otherwise the first absent
 * id's resource name goes to ErrorLogger.error and is thrown as a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemHomeSectionDailyRecommendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the view is bound here; any adapter or layout manager must be set by the caller through
   * this field.
   */
  @NonNull
  public final RecyclerView rvDailyRecommend;

  @NonNull
  public final TraceTextView tvTitle;

  private ItemHomeSectionDailyRecommendBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvDailyRecommend, @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.rvDailyRecommend = rvDailyRecommend;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeSectionDailyRecommendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeSectionDailyRecommendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent for LayoutParams but without attaching, so root remains the section
    // view passed to bind.
    View root = inflater.inflate(R.layout.item_home_section_daily_recommend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeSectionDailyRecommendBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // Lookup order sets which id is reported when several are absent: if both are missing,
      // rv_daily_recommend is the one named.
      id = R.id.rv_daily_recommend;
      RecyclerView rvDailyRecommend = ViewBindings.findChildViewById(rootView, id);
      if (rvDailyRecommend == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast directly because findChildViewById looks only below it; a root of another
      // type throws ClassCastException.
      return new ItemHomeSectionDailyRecommendBinding((LinearLayout) rootView, rvDailyRecommend,
          tvTitle);
    }
    // Turns the failing id into a package:type/entry name for the log line and the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
