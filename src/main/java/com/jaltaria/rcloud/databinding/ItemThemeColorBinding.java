/*
 * Binds the item_theme_color layout, whose root is a TraceMaterialCardView with five required
 * children: a TraceCardView, two TraceTextViews, a TraceImageView and a TraceRelativeLayout.
 * inflate builds the view tree and passes it to bind, which looks up those children by id and
 * stops at the first one that is absent. A complete set yields the holder. Otherwise the missing
 * id's resource name goes to ErrorLogger.e and a NullPointerException is thrown.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceCardView;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemThemeColorBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final TraceCardView cardColor;

  @NonNull
  public final TraceTextView colorName;

  @NonNull
  public final TraceTextView colorString;

  @NonNull
  public final TraceImageView ivState;

  @NonNull
  public final TraceRelativeLayout rlContent;

  private ItemThemeColorBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceCardView cardColor, @NonNull TraceTextView colorName,
      @NonNull TraceTextView colorString, @NonNull TraceImageView ivState,
      @NonNull TraceRelativeLayout rlContent) {
    this.rootView = rootView;
    this.cardColor = cardColor;
    this.colorName = colorName;
    this.colorString = colorString;
    this.ivState = ivState;
    this.rlContent = rlContent;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThemeColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThemeColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_theme_color, parent, false);
    // addView runs only after inflation, so attachToParent true with a null parent fails here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemeColorBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Each id is stored before its lookup, so a break leaves it pointing at the view that
      // failed; a layout lacking color_string reports color_string even though card_color and
      // color_name were found.
      id = R.id.card_color;
      TraceCardView cardColor = ViewBindings.findChildViewById(rootView, id);
      if (cardColor == null) {
        break missingId;
      }

      id = R.id.color_name;
      TraceTextView colorName = ViewBindings.findChildViewById(rootView, id);
      if (colorName == null) {
        break missingId;
      }

      id = R.id.color_string;
      TraceTextView colorString = ViewBindings.findChildViewById(rootView, id);
      if (colorString == null) {
        break missingId;
      }

      id = R.id.iv_state;
      TraceImageView ivState = ViewBindings.findChildViewById(rootView, id);
      if (ivState == null) {
        break missingId;
      }

      id = R.id.rl_content;
      TraceRelativeLayout rlContent = ViewBindings.findChildViewById(rootView, id);
      if (rlContent == null) {
        break missingId;
      }

      // Because the cast comes last, a root of the wrong type shows up as ClassCastException only
      // after all five lookups succeed.
      return new ItemThemeColorBinding((TraceMaterialCardView) rootView, cardColor, colorName,
          colorString, ivState, rlContent);
    }
    // getResourceName maps the int id back to its package:id/name string for the message.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
