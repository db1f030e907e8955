/*
 * Wraps an inflated panel_queue view tree rooted at a TraceLinearLayout and exposes its card,
 * image, list and title descendants plus the root itself as typed fields. inflate builds the tree
 * and hands it to bind, which checks four child ids in order before calling the private
 * constructor. The first absent id is logged and thrown as a NullPointerException.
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
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelQueueBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  @NonNull
  public final TraceMaterialCardView cardContent1;

  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final TraceImageView gps;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final TraceTextView title;

  private PanelQueueBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceMaterialCardView cardContent1, @NonNull TraceLinearLayout contentContainer,
      @NonNull TraceImageView gps, @NonNull RecyclerView listView, @NonNull TraceTextView title) {
    this.rootView = rootView;
    this.cardContent1 = cardContent1;
    this.contentContainer = contentContainer;
    this.gps = gps;
    this.listView = listView;
    this.title = title;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelQueueBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root gets no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.panel_queue, parent, false);
    // Attaching is done here rather than by the inflater, so the parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelQueueBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.card_content1;
      TraceMaterialCardView cardContent1 = ViewBindings.findChildViewById(rootView, id);
      if (cardContent1 == null) {
        break missingId;
      }

      // No lookup here: contentContainer is the root itself, so it and rootView hold the same
      // object and no missing-id check applies to it; a root of another type fails with
      // ClassCastException.
      TraceLinearLayout contentContainer = (TraceLinearLayout) rootView;

      id = R.id.gps;
      TraceImageView gps = ViewBindings.findChildViewById(rootView, id);
      if (gps == null) {
        break missingId;
      }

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

      return new PanelQueueBinding((TraceLinearLayout) rootView, cardContent1, contentContainer, gps,
          listView, title);
    }
    // id holds whichever of the four lookups failed first, since each assignment comes before its
    // null check.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
