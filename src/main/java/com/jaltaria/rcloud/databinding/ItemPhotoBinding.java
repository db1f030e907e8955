/*
 * Gives typed access to the views of the item_photo layout. inflate builds the view tree, and bind
 * looks up seven children by id in declaration order. Only when all seven are found does bind keep
 * them, with the MaterialCardView root, in final fields. The first null lookup ends the sequence
 * and reaches the shared error path, which names that id; getRoot returns the cast root.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import unnamed.ErrorLogger;

public final class ItemPhotoBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TraceMaterialCardView cardSelect;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final RelativeLayout rlSelectContainer;

  @NonNull
  public final CardView tvContent;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvSelectNumber;

  /**
   * Typed as plain View, so any view with this id satisfies the lookup.
   */
  @NonNull
  public final View viewSelectedOverlay;

  private ItemPhotoBinding(@NonNull MaterialCardView rootView,
      @NonNull TraceMaterialCardView cardSelect, @NonNull ImageView ivPhoto,
      @NonNull RelativeLayout rlSelectContainer, @NonNull CardView tvContent,
      @NonNull TextView tvDuration, @NonNull TextView tvSelectNumber,
      @NonNull View viewSelectedOverlay) {
    this.rootView = rootView;
    this.cardSelect = cardSelect;
    this.ivPhoto = ivPhoto;
    this.rlSelectContainer = rlSelectContainer;
    this.tvContent = tvContent;
    this.tvDuration = tvDuration;
    this.tvSelectNumber = tvSelectNumber;
    this.viewSelectedOverlay = viewSelectedOverlay;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root; the caller is responsible for adding it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only sets layout params; the explicit addView below
    // requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported when that view is missing.
    int id;
    missingId: {
      // Example: if card_select and iv_photo are found but rl_select_container is not, id stays
      // R.id.rl_select_container and the remaining four lookups never run.
      id = R.id.card_select;
      TraceMaterialCardView cardSelect = ViewBindings.findChildViewById(rootView, id);
      if (cardSelect == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.rl_select_container;
      RelativeLayout rlSelectContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlSelectContainer == null) {
        break missingId;
      }

      id = R.id.tv_content;
      // The result is cast to CardView at this assignment, so a view with this id of another class
      // throws ClassCastException rather than breaking to the missing-id path.
      CardView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_select_number;
      TextView tvSelectNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectNumber == null) {
        break missingId;
      }

      id = R.id.view_selected_overlay;
      View viewSelectedOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedOverlay == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; a root that is not a MaterialCardView then
      // throws ClassCastException.
      return new ItemPhotoBinding((MaterialCardView) rootView, cardSelect, ivPhoto, rlSelectContainer,
          tvContent, tvDuration, tvSelectNumber, viewSelectedOverlay);
    }
    // On a missing view, logs the name of its id and throws a NullPointerException.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
