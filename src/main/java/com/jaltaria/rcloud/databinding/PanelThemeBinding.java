/*
 * Wraps an inflated panel_theme view tree rooted at a TraceRelativeLayout. It exposes four theme
 * text buttons, a segment card with its indicator card, a color switch item, a color list
 * container, two linear layouts, a close image and a top bar. Either inflate overload inflates the
 * layout and passes its root to bind. bind searches the descendants for each id in a fixed order
 * and hands the results to the private constructor, whose public final fields then stay fixed for
 * the instance.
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
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceSwitchItem;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

/**
 * Holds twelve views of R.layout.panel_theme, all of them required. Dropping any looked-up id from
 * the layout makes bind log that id and throw a NullPointerException.
 */
public final class PanelThemeBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceTextView btnThemeDark;

  @NonNull
  public final TraceTextView btnThemeDim;

  @NonNull
  public final TraceTextView btnThemeLight;

  @NonNull
  public final TraceTextView btnThemeSystem;

  @NonNull
  public final TraceLinearLayout colorListContainer;

  @NonNull
  public final TraceSwitchItem colorSwitch;

  @NonNull
  public final TraceLinearLayout contentLinear;

  @NonNull
  public final TraceLinearLayout divider;

  @NonNull
  public final TraceImageView ivClose;

  @NonNull
  public final TraceMaterialCardView themeSegment;

  @NonNull
  public final TraceMaterialCardView themeSegmentIndicator;

  @NonNull
  public final RelativeLayout topBar;

  /**
   * Private; bind is the only caller, and it passes non-null views found under the same root.
   */
  private PanelThemeBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceTextView btnThemeDark, @NonNull TraceTextView btnThemeDim,
      @NonNull TraceTextView btnThemeLight, @NonNull TraceTextView btnThemeSystem,
      @NonNull TraceLinearLayout colorListContainer, @NonNull TraceSwitchItem colorSwitch,
      @NonNull TraceLinearLayout contentLinear, @NonNull TraceLinearLayout divider,
      @NonNull TraceImageView ivClose, @NonNull TraceMaterialCardView themeSegment,
      @NonNull TraceMaterialCardView themeSegmentIndicator, @NonNull RelativeLayout topBar) {
    this.rootView = rootView;
    this.btnThemeDark = btnThemeDark;
    this.btnThemeDim = btnThemeDim;
    this.btnThemeLight = btnThemeLight;
    this.btnThemeSystem = btnThemeSystem;
    this.colorListContainer = colorListContainer;
    this.colorSwitch = colorSwitch;
    this.contentLinear = contentLinear;
    this.divider = divider;
    this.ivClose = ivClose;
    this.themeSegment = themeSegment;
    this.themeSegmentIndicator = themeSegmentIndicator;
    this.topBar = topBar;
  }

  /**
   * The return type narrows ViewBinding's View to TraceRelativeLayout, matching the cast made in
   * bind, so callers need no cast.
   */
  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelThemeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the root is returned detached, with no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the parent, when given, only shapes the root's layout params, and
    // the addView below attaches it once, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.panel_theme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelThemeBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Example: if the four btnTheme lookups succeed but colorListContainer is absent, id holds
    // R.id.colorListContainer at the break, that name is logged, and the seven later ids are never
    // searched.
    missingId: {
      // The four theme buttons are checked first, so a layout missing several views reports a
      // button id before any later one.
      id = R.id.btnThemeDark;
      TraceTextView btnThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeDark == null) {
        break missingId;
      }

      id = R.id.btnThemeDim;
      TraceTextView btnThemeDim = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeDim == null) {
        break missingId;
      }

      id = R.id.btnThemeLight;
      TraceTextView btnThemeLight = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeLight == null) {
        break missingId;
      }

      id = R.id.btnThemeSystem;
      TraceTextView btnThemeSystem = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeSystem == null) {
        break missingId;
      }

      id = R.id.colorListContainer;
      TraceLinearLayout colorListContainer = ViewBindings.findChildViewById(rootView, id);
      if (colorListContainer == null) {
        break missingId;
      }

      id = R.id.color_switch;
      TraceSwitchItem colorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (colorSwitch == null) {
        break missingId;
      }

      id = R.id.content_linear;
      TraceLinearLayout contentLinear = ViewBindings.findChildViewById(rootView, id);
      if (contentLinear == null) {
        break missingId;
      }

      id = R.id.divider;
      TraceLinearLayout divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.iv_close;
      TraceImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.themeSegment;
      TraceMaterialCardView themeSegment = ViewBindings.findChildViewById(rootView, id);
      if (themeSegment == null) {
        break missingId;
      }

      id = R.id.themeSegmentIndicator;
      TraceMaterialCardView themeSegmentIndicator = ViewBindings.findChildViewById(rootView, id);
      if (themeSegmentIndicator == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // ClassCastException arises here if the root is not a TraceRelativeLayout, even after all
      // twelve lookups pass.
      return new PanelThemeBinding((TraceRelativeLayout) rootView, btnThemeDark, btnThemeDim,
          btnThemeLight, btnThemeSystem, colorListContainer, colorSwitch, contentLinear, divider,
          ivClose, themeSegment, themeSegmentIndicator, topBar);
    }
    // getResourceName converts the failing numeric id to its package:type/entry name for both
    // messages.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
