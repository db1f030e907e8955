/*
 * Wraps the views of the photo_cut layout, whose root is a RelativeLayout, in typed final fields.
 * The inflate overloads create the tree and hand it to bind. bind resolves five children by id and
 * reuses the root itself for the photoCutRoot field. If any child is absent, bind logs and throws
 * instead of returning a binding.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.card.MaterialCardView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import unnamed.ErrorLogger;

public final class PhotoCutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomBar;

  @NonNull
  public final TraceMaterialCardView btnNext;

  @NonNull
  public final MaterialCardView cropFrame;

  /**
   * Declared as a TextView, unlike the image view type the field of the same name has in
   * PanelWebBinding.
   */
  @NonNull
  public final TextView ivEnd;

  /**
   * Holds the same object as the private root field, because bind assigns the root here rather
   * than looking it up.
   */
  @NonNull
  public final RelativeLayout photoCutRoot;

  @NonNull
  public final PhotoView photoView;

  private PhotoCutBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout bottomBar,
      @NonNull TraceMaterialCardView btnNext, @NonNull MaterialCardView cropFrame,
      @NonNull TextView ivEnd, @NonNull RelativeLayout photoCutRoot, @NonNull PhotoView photoView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnNext = btnNext;
    this.cropFrame = cropFrame;
    this.ivEnd = ivEnd;
    this.photoCutRoot = photoCutRoot;
    this.photoView = photoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoCutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoCutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below and needs a non-null parent
    // when requested.
    View root = inflater.inflate(R.layout.photo_cut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoCutBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the id of the first view that was
    // not found.
    int id;
    missingId: {
      id = R.id.bottom_bar;
      RelativeLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_next;
      TraceMaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.crop_frame;
      MaterialCardView cropFrame = ViewBindings.findChildViewById(rootView, id);
      if (cropFrame == null) {
        break missingId;
      }

      id = R.id.iv_end;
      TextView ivEnd = ViewBindings.findChildViewById(rootView, id);
      if (ivEnd == null) {
        break missingId;
      }

      // Placed between lookups, so a root that is not a RelativeLayout throws ClassCastException
      // before photo_view is searched.
      RelativeLayout photoCutRoot = (RelativeLayout) rootView;

      id = R.id.photo_view;
      PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      // The root is cast again here; this is the same object already stored in photoCutRoot.
      return new PhotoCutBinding((RelativeLayout) rootView, bottomBar, btnNext, cropFrame, ivEnd,
          photoCutRoot, photoView);
    }
    // Reached only through a break; the resource name makes the missing id readable in both the
    // log and the exception.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
