/*
 * Wraps the overlay_color_selection layout so callers get typed references to its next card,
 * colour display card, colour picker and text field instead of looking each one up by id. Both
 * inflate overloads build the view tree and then hand it to bind. Callers can also call bind
 * directly on a view inflated elsewhere. bind checks for all four children before it constructs
 * the object. If a child is absent, bind logs the resource name through ErrorLogger and throws a
 * NullPointerException with the same message.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceCardView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.widget.ColorPickerView;

import unnamed.ErrorLogger;

public final class OverlayColorSelectionBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  @NonNull
  public final TraceCardView cardNext;

  @NonNull
  public final CardView colorDisplay;

  @NonNull
  public final ColorPickerView colorPicker;

  @NonNull
  public final EditText etColor;

  /**
   * Private, so instances come only from bind, after every argument has been found non-null.
   */
  private OverlayColorSelectionBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceCardView cardNext, @NonNull CardView colorDisplay,
      @NonNull ColorPickerView colorPicker, @NonNull EditText etColor) {
    this.rootView = rootView;
    this.cardNext = cardNext;
    this.colorDisplay = colorDisplay;
    this.colorPicker = colorPicker;
    this.etColor = etColor;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    // Returns the view handed to bind, cast to TraceLinearLayout; no new view is created here.
    return rootView;
  }

  @NonNull
  public static OverlayColorSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false leaves the root detached and without layout params from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayColorSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attachToParent is false, so LayoutInflater can build layout
    // params from it; the attach itself is done by addView below, and calling with attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.overlay_color_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayColorSelectionBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it still holds the id that was not
    // found. Lookups run card_next, color_display, color_picker, et_color, and the first missing
    // one is the one reported.
    missingId: {
      id = R.id.card_next;
      TraceCardView cardNext = ViewBindings.findChildViewById(rootView, id);
      if (cardNext == null) {
        break missingId;
      }

      id = R.id.color_display;
      CardView colorDisplay = ViewBindings.findChildViewById(rootView, id);
      if (colorDisplay == null) {
        break missingId;
      }

      id = R.id.color_picker;
      ColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      id = R.id.et_color;
      EditText etColor = ViewBindings.findChildViewById(rootView, id);
      if (etColor == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a TraceLinearLayout, for example a root from
      // another layout.
      return new OverlayColorSelectionBinding((TraceLinearLayout) rootView, cardNext, colorDisplay,
          colorPicker, etColor);
    }
    // getResourceName turns the numeric id into its full package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
