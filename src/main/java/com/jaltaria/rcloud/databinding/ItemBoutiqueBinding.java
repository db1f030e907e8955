/*
 * Wraps the item_boutique layout, whose root is a LinearLayout, and exposes its four children as
 * typed final fields. inflate creates the view tree and passes its root to bind. bind finds each
 * child below the root by id in a fixed order and builds the binding only if all four are present.
 * The first missing id is turned into its resource name, logged through ErrorLogger.error and
 * thrown as a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.widget.CardViewCreator;

import unnamed.ErrorLogger;

public final class ItemBoutiqueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TraceMaterialCardView cardContent;

  @NonNull
  public final TraceImageView tagImage;

  @NonNull
  public final TraceTextView tagName;

  /**
   * Typed as CardViewCreator, so the view with id tagPlayCount in the layout must be of that class
   * for the generic lookup's result to be assigned here.
   */
  @NonNull
  public final CardViewCreator tagPlayCount;

  private ItemBoutiqueBinding(@NonNull LinearLayout rootView,
      @NonNull TraceMaterialCardView cardContent, @NonNull TraceImageView tagImage,
      @NonNull TraceTextView tagName, @NonNull CardViewCreator tagPlayCount) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.tagImage = tagImage;
    this.tagName = tagName;
    this.tagPlayCount = tagPlayCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBoutiqueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBoutiqueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater derive LayoutParams from the
    // parent. Attaching afterwards keeps root as the inflated view rather than the parent.
    View root = inflater.inflate(R.layout.item_boutique, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBoutiqueBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the first id that was not
      // found.
      id = R.id.card_content;
      TraceMaterialCardView cardContent = ViewBindings.findChildViewById(rootView, id);
      if (cardContent == null) {
        break missingId;
      }

      id = R.id.tagImage;
      TraceImageView tagImage = ViewBindings.findChildViewById(rootView, id);
      if (tagImage == null) {
        break missingId;
      }

      id = R.id.tagName;
      TraceTextView tagName = ViewBindings.findChildViewById(rootView, id);
      if (tagName == null) {
        break missingId;
      }

      id = R.id.tagPlayCount;
      CardViewCreator tagPlayCount = ViewBindings.findChildViewById(rootView, id);
      if (tagPlayCount == null) {
        break missingId;
      }

      // The root is cast rather than looked up, since findChildViewById only searches beneath it.
      // A root that is not a LinearLayout throws ClassCastException.
      return new ItemBoutiqueBinding((LinearLayout) rootView, cardContent, tagImage, tagName,
          tagPlayCount);
    }
    // Resolves the failing id to its package:type/entry name, such as one ending in id/tagName, so
    // the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
