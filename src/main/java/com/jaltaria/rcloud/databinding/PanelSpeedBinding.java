/*
 * Wraps an inflated panel_speed view tree whose TraceLinearLayout root is exposed both through
 * getRoot and as contentContainer, alongside a list and a title. inflate builds the tree and
 * passes it to bind. bind checks the two child ids in order and throws a logged
 * NullPointerException naming the first one missing.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelSpeedBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final TraceTextView title;

  private PanelSpeedBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceLinearLayout contentContainer, @NonNull RecyclerView listView,
      @NonNull TraceTextView title) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.listView = listView;
    this.title = title;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelSpeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelSpeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here; attaching happens below and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.panel_speed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelSpeedBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The root cast comes before any lookup, so a root of the wrong type fails with
      // ClassCastException before either id is checked; id is first assigned only after it.
      TraceLinearLayout contentContainer = (TraceLinearLayout) rootView;

      id = R.id.listView;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.title;
      TraceTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new PanelSpeedBinding((TraceLinearLayout) rootView, contentContainer, listView,
          title);
    }
    // Only reachable by a break, after which id holds R.id.listView or R.id.title.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
