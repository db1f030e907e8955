/*
 * Binds panel_feedback, giving typed access to a close icon, a top RelativeLayout and a title text
 * view under a TraceRelativeLayout root. The inflate overloads inflate the layout and call bind;
 * bind also accepts a view inflated elsewhere. The same three ids are looked up by the
 * PanelBottomCustomBinding and PanelHzBinding binders. Since bind checks only these ids and the
 * root type, a root from those layouts would also pass here. A missing child is logged through
 * ErrorLogger and thrown as a NullPointerException.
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

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelFeedbackBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  /**
   * Private; only bind creates instances, after all three lookups return non-null views.
   */
  private PanelFeedbackBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceImageView endClose, @NonNull RelativeLayout topContent,
      @NonNull TraceTextView tvPlaylistTitle0) {
    this.rootView = rootView;
    this.endClose = endClose;
    this.topContent = topContent;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached; the caller adds getRoot() where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent shapes the layout params while the attach is deferred to addView; attachToParent true
    // with a null parent fails in addView.
    View root = inflater.inflate(R.layout.panel_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run end_close, top_content, tv_playlistTitle0, and id keeps the last one tried. A
    // break therefore reports the first child that was not found.
    missingId: {
      id = R.id.end_close;
      TraceImageView endClose = ViewBindings.findChildViewById(rootView, id);
      if (endClose == null) {
        break missingId;
      }

      id = R.id.top_content;
      RelativeLayout topContent = ViewBindings.findChildViewById(rootView, id);
      if (topContent == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle0;
      TraceTextView tvPlaylistTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a TraceRelativeLayout.
      return new PanelFeedbackBinding((TraceRelativeLayout) rootView, endClose, topContent,
          tvPlaylistTitle0);
    }
    // Logs before throwing, so the missing id is recorded even if a caller catches the
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
