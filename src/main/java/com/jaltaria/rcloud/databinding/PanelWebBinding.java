/*
 * Wraps the views of the panel_web layout in typed final fields: a WebView, a progress indicator,
 * a SmartRefreshLayout, a title text and a header with an image view. Both inflate overloads
 * inflate the layout and pass the tree to bind. bind looks up six children by id, stops at the
 * first one that is absent, and builds the binding only when every one is present. The root must
 * be a TraceRelativeLayout, because bind casts it to that type.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import unnamed.ErrorLogger;

public final class PanelWebBinding implements ViewBinding {
  /**
   * The only field filled without an id lookup; bind casts its argument to TraceRelativeLayout and
   * stores it here.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView ivEnd;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final SmartRefreshLayout refreshLayoutPage;

  @NonNull
  public final RelativeLayout topContent;

  /**
   * Found by id like every other child, so a layout that renames or drops the web view makes bind
   * throw.
   */
  @NonNull
  public final WebView web;

  @NonNull
  public final TraceTextView webTitle;

  private PanelWebBinding(@NonNull TraceRelativeLayout rootView, @NonNull TraceImageView ivEnd,
      @NonNull LinearProgressIndicator progress, @NonNull SmartRefreshLayout refreshLayoutPage,
      @NonNull RelativeLayout topContent, @NonNull WebView web,
      @NonNull TraceTextView webTitle) {
    this.rootView = rootView;
    this.ivEnd = ivEnd;
    this.progress = progress;
    this.refreshLayoutPage = refreshLayoutPage;
    this.topContent = topContent;
    this.web = web;
    this.webTitle = webTitle;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent lets the inflater build the root's layout params; adding the root to the
    // parent is done separately, so that step needs a non-null parent.
    View root = inflater.inflate(R.layout.panel_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelWebBinding bind(@NonNull View rootView) {
    // Keeps the id last tried so the failure message can name it after a break leaves the block.
    int id;
    missingId: {
      id = R.id.iv_end;
      // findChildViewById returns null for an id that no view below rootView carries.
      TraceImageView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.refreshLayoutPage;
      SmartRefreshLayout refreshLayoutPage = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayoutPage == null) {
        break missingId;
      }

      id = R.id.top_content;
      RelativeLayout topContent = ViewBindings.findChildViewById(rootView, id);
      if (topContent == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.web_title;
      TraceTextView webTitle = ViewBindings.findChildViewById(rootView, id);
      if (webTitle == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed.
      return new PanelWebBinding((TraceRelativeLayout) rootView, ivEnd, progress,
          refreshLayoutPage, topContent, web, webTitle);
    }
    // Converts the int id to its resource name for the logged message and for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
