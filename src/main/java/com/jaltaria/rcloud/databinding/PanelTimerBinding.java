/*
 * Wraps the views of the panel_timer layout so callers reach them through typed final fields
 * instead of repeated lookups. Either inflate overload builds the view tree and passes it to bind.
 * bind finds each child by id, checks that it is present, and only then calls the private
 * constructor, so a finished binding never holds a null field. bind can also be called on a tree
 * inflated elsewhere, as long as its root is a LinearLayout. That root is both what getRoot
 * returns and the contentContainer field.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.widget.TimeScaleView;

import unnamed.ErrorLogger;

public final class PanelTimerBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind fills it with the same object it puts in
   * contentContainer.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TraceMaterialCardView cardStart;

  /**
   * Not looked up by id: bind assigns the root view itself here, so changing this field's type
   * means changing the root's type too.
   */
  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final TraceImageView ivExitApp;

  @NonNull
  public final TraceImageView ivUntilEnd;

  @NonNull
  public final LinearLayout layoutExitApp;

  @NonNull
  public final LinearLayout layoutUntilEnd;

  @NonNull
  public final TimeScaleView timeScale;

  @NonNull
  public final TextView tvStart;

  @NonNull
  public final TraceTextView tvTitle;

  private PanelTimerBinding(@NonNull LinearLayout rootView,
      @NonNull TraceMaterialCardView cardStart, @NonNull LinearLayout contentContainer,
      @NonNull TraceImageView ivExitApp, @NonNull TraceImageView ivUntilEnd,
      @NonNull LinearLayout layoutExitApp, @NonNull LinearLayout layoutUntilEnd,
      @NonNull TimeScaleView timeScale, @NonNull TextView tvStart, @NonNull TraceTextView tvTitle) {
    this.rootView = rootView;
    this.cardStart = cardStart;
    this.contentContainer = contentContainer;
    this.ivExitApp = ivExitApp;
    this.ivUntilEnd = ivUntilEnd;
    this.layoutExitApp = layoutExitApp;
    this.layoutUntilEnd = layoutUntilEnd;
    this.timeScale = timeScale;
    this.tvStart = tvStart;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelTimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is done by hand below; attachToParent set to true therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.panel_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelTimerBinding bind(@NonNull View rootView) {
    // Holds the id currently being searched. When a lookup fails, the block is left with id still
    // set, so the message names the first missing view. For example, if only tv_start is absent,
    // the checks from card_start through time_scale pass and id ends as R.id.tv_start.
    int id;
    missingId: {
      id = R.id.card_start;
      // findChildViewById searches below rootView, not rootView itself, and returns null when no
      // view matches.
      TraceMaterialCardView cardStart = ViewBindings.findChildViewById(rootView, id);
      if (cardStart == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException rather than the
      // NullPointerException below.
      LinearLayout contentContainer = (LinearLayout) rootView;

      id = R.id.iv_exit_app;
      TraceImageView ivExitApp = ViewBindings.findChildViewById(rootView, id);
      if (ivExitApp == null) {
        break missingId;
      }

      id = R.id.iv_until_end;
      TraceImageView ivUntilEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivUntilEnd == null) {
        break missingId;
      }

      id = R.id.layout_exit_app;
      LinearLayout layoutExitApp = ViewBindings.findChildViewById(rootView, id);
      if (layoutExitApp == null) {
        break missingId;
      }

      id = R.id.layout_until_end;
      LinearLayout layoutUntilEnd = ViewBindings.findChildViewById(rootView, id);
      if (layoutUntilEnd == null) {
        break missingId;
      }

      id = R.id.time_scale;
      TimeScaleView timeScale = ViewBindings.findChildViewById(rootView, id);
      if (timeScale == null) {
        break missingId;
      }

      id = R.id.tv_start;
      TextView tvStart = ViewBindings.findChildViewById(rootView, id);
      if (tvStart == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TraceTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only after all eight lookups succeed.
      return new PanelTimerBinding((LinearLayout) rootView, cardStart, contentContainer, ivExitApp,
          ivUntilEnd, layoutExitApp, layoutUntilEnd, timeScale, tvStart, tvTitle);
    }
    // Reached only through a break. The int id is turned into its resource name so the logged and
    // thrown messages are readable.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
