/*
 * Binds the item_home_section_heartbeat layout: a LinearLayout with a title text view and a
 * ViewPager2. inflate creates the tree and calls bind, which looks up the title and then the
 * pager. It returns a binding only when both exist. Otherwise the first absent id's name is passed
 * to ErrorLogger.error and thrown as a NullPointerException.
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
import androidx.viewpager2.widget.ViewPager2;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemHomeSectionHeartbeatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TraceTextView tvTitle;

  /**
   * Only the pager view is bound here; its adapter and pages are left to the caller.
   */
  @NonNull
  public final ViewPager2 vpHeartbeat;

  private ItemHomeSectionHeartbeatBinding(@NonNull LinearLayout rootView,
      @NonNull TraceTextView tvTitle, @NonNull ViewPager2 vpHeartbeat) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.vpHeartbeat = vpHeartbeat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeSectionHeartbeatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeSectionHeartbeatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides LayoutParams only; attaching separately keeps root as the section view.
    View root = inflater.inflate(R.layout.item_home_section_heartbeat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeSectionHeartbeatBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // tv_title is checked first, so if both children are absent the error names tv_title, not
      // vp_heartbeat.
      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vp_heartbeat;
      ViewPager2 vpHeartbeat = ViewBindings.findChildViewById(rootView, id);
      if (vpHeartbeat == null) {
        break missingId;
      }

      // Built only when both lookups succeed; the cast throws ClassCastException if the root is
      // not a LinearLayout.
      return new ItemHomeSectionHeartbeatBinding((LinearLayout) rootView, tvTitle, vpHeartbeat);
    }
    // Resolves the numeric id to its resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
