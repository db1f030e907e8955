/*
 * Wraps the views of the panel_update layout, whose root must be a TraceRelativeLayout, in typed
 * final fields. Both inflate overloads build the tree and pass it to bind. bind looks up seven
 * children by id in a fixed order and calls the private constructor only once all of them are
 * found. The first child it cannot find ends the lookup: its resource name goes to
 * ErrorLogger.error and a NullPointerException is thrown, so no partly filled binding escapes.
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
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelUpdateBinding implements ViewBinding {
  /**
   * Returned by getRoot. Unlike the public fields, this view is not found by id; it is the view
   * handed to bind.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceMaterialCardView btnDownload;

  @NonNull
  public final TraceImageView endClose;

  @NonNull
  public final RelativeLayout topContent;

  @NonNull
  public final TraceTextView tvDownloadProgress;

  @NonNull
  public final TraceTextView tvDownloadText;

  @NonNull
  public final TraceTextView tvPlaylistTitle0;

  @NonNull
  public final TraceTextView tvUpdateContent;

  private PanelUpdateBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceMaterialCardView btnDownload, @NonNull TraceImageView endClose,
      @NonNull RelativeLayout topContent, @NonNull TraceTextView tvDownloadProgress,
      @NonNull TraceTextView tvDownloadText, @NonNull TraceTextView tvPlaylistTitle0,
      @NonNull TraceTextView tvUpdateContent) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.endClose = endClose;
    this.topContent = topContent;
    this.tvDownloadProgress = tvDownloadProgress;
    this.tvDownloadText = tvDownloadText;
    this.tvPlaylistTitle0 = tvPlaylistTitle0;
    this.tvUpdateContent = tvUpdateContent;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here and done manually after inflation, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.panel_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelUpdateBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it still names the view that was not
    // found.
    int id;
    missingId: {
      id = R.id.btn_download;
      // Returns null when no view below rootView carries this id; the root itself is not checked.
      TraceMaterialCardView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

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

      id = R.id.tv_download_progress;
      TraceTextView tvDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadProgress == null) {
        break missingId;
      }

      id = R.id.tv_download_text;
      TraceTextView tvDownloadText = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadText == null) {
        break missingId;
      }

      id = R.id.tv_playlistTitle0;
      TraceTextView tvPlaylistTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle0 == null) {
        break missingId;
      }

      id = R.id.tv_update_content;
      TraceTextView tvUpdateContent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateContent == null) {
        break missingId;
      }

      // A root that is not a TraceRelativeLayout fails here with ClassCastException, even though
      // every child was already found.
      return new PanelUpdateBinding((TraceRelativeLayout) rootView, btnDownload, endClose,
          topContent, tvDownloadProgress, tvDownloadText, tvPlaylistTitle0, tvUpdateContent);
    }
    // The resource name turns the numeric id into a readable form for both the log line and the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
