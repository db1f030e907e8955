/*
 * Wraps the views of the panel_notify layout in one object with typed, non-null fields. Callers
 * either inflate the layout, which builds the view tree and passes its root to bind, or call bind
 * on a root they already have. bind looks up four required children by id in a fixed order. It
 * builds the object only when every one is found, and otherwise logs the first missing id and
 * throws a NullPointerException. The root must be a TraceRelativeLayout, because bind casts it.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.widget.TagTabLayout;

import unnamed.ErrorLogger;

public final class PanelNotifyBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final TagTabLayout tagTabLayout;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final ViewPager2 viewPager;

  private PanelNotifyBinding(@NonNull TraceRelativeLayout rootView, @NonNull TraceImageView endClose,
      @NonNull TagTabLayout tagTabLayout, @NonNull RelativeLayout topContent,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.tagTabLayout = tagTabLayout;
    this.topContent = topContent;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflated root gets layout parameters from it. attachToRoot stays
    // false so inflate returns that root rather than the parent, and attaching is done by hand
    // below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.panel_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelNotifyBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id naming the view that was not found. For
    // example, if tagTabLayout is missing, end_close is found and the break carries
    // R.id.tagTabLayout to the failure path.
    missingId: {
      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.tagTabLayout;
      TagTabLayout tagTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tagTabLayout == null) {
        break missingId;
      }

      id = R.id.top_content;
      RelativeLayout topContent = ViewBindings.findChildViewById(rootView, id);
      if (topContent == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new PanelNotifyBinding((TraceRelativeLayout) rootView, endClose, tagTabLayout,
          topContent, viewPager);
    }
    // Turns the failing id into its full resource name for both the log entry and the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
