/*
 * Binds the item_floating_color layout: a MaterialCardView root that holds a single CardView found
 * by id. inflate builds the views and calls bind. bind either returns the binding or, when
 * inner_color_card is absent, reports that id's name through ErrorLogger.error and throws a
 * NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ItemFloatingColorBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final CardView innerColorCard;

  private ItemFloatingColorBinding(@NonNull MaterialCardView rootView,
      @NonNull CardView innerColorCard) {
    this.rootView = rootView;
    this.innerColorCard = innerColorCard;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFloatingColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFloatingColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; it is attached by hand so that bind gets the card
    // itself and not the parent.
    View root = inflater.inflate(R.layout.item_floating_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFloatingColorBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.inner_color_card;
      CardView innerColorCard = ViewBindings.findChildViewById(rootView, id);
      if (innerColorCard == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws ClassCastException.
      return new ItemFloatingColorBinding((MaterialCardView) rootView, innerColorCard);
    }
    // With only one lookup, a failure here can only name inner_color_card.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
