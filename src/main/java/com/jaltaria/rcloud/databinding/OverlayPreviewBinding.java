/*
 * Gives typed access to the overlay_preview layout: the root card plus eleven children found by
 * id, among them a ViewPager2, two RelativeLayout bars, text buttons and a selection count label.
 * The inflate overloads inflate the layout and call bind, which can also take a view inflated
 * elsewhere. bind checks every child in a fixed order and builds the object only when all of them
 * are found. If a child is absent, bind logs the resource name through ErrorLogger and throws a
 * NullPointerException.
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
import androidx.viewpager2.widget.ViewPager2;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class OverlayPreviewBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final CardView badge;

  @NonNull
  public final TraceLinearLayout bottomBar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TraceTextView btnConfirm;

  @NonNull
  public final TraceTextView btnEdit;

  @NonNull
  public final TraceMaterialCardView cardSelect;

  /**
   * Refers to the same view as rootView; it is taken from the root, not looked up by id.
   */
  @NonNull
  public final TraceMaterialCardView overlayCard;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final RelativeLayout rlContent;

  @NonNull
  public final RelativeLayout rlSelectContainer;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvSelectNumber;

  /**
   * Private, so an instance exists only after bind has found all eleven children and cast the
   * root.
   */
  private OverlayPreviewBinding(@NonNull TraceMaterialCardView rootView, @NonNull CardView badge,
      @NonNull TraceLinearLayout bottomBar, @NonNull ImageView btnBack,
      @NonNull TraceTextView btnConfirm, @NonNull TraceTextView btnEdit,
      @NonNull TraceMaterialCardView cardSelect, @NonNull TraceMaterialCardView overlayCard,
      @NonNull ViewPager2 pager, @NonNull RelativeLayout rlContent,
      @NonNull RelativeLayout rlSelectContainer, @NonNull RelativeLayout topBar,
      @NonNull TextView tvSelectNumber) {
    this.rootView = rootView;
    this.badge = badge;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.btnEdit = btnEdit;
    this.cardSelect = cardSelect;
    this.overlayCard = overlayCard;
    this.pager = pager;
    this.rlContent = rlContent;
    this.rlSelectContainer = rlSelectContainer;
    this.topBar = topBar;
    this.tvSelectNumber = tvSelectNumber;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    // Returns the same card that overlayCard holds.
    return rootView;
  }

  @NonNull
  public static OverlayPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is detached; the caller adds getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params even with false here; when attachToParent is true, addView
    // below requires parent to be non-null.
    View root = inflater.inflate(R.layout.overlay_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go badge, bottom_bar, btn_back, btn_confirm, btn_edit, card_select, then pager
    // through tv_select_number. id is rewritten before each lookup, so the first one that fails is
    // the id named in the error.
    missingId: {
      id = R.id.badge;
      CardView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      TraceLinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      TraceTextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      TraceTextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.card_select;
      TraceMaterialCardView cardSelect = ViewBindings.findChildViewById(rootView, id);
      if (cardSelect == null) {
        break missingId;
      }

      // The root is cast here, between lookups. If it is not a TraceMaterialCardView, a
      // ClassCastException is thrown before pager and the later ids are checked, so a missing
      // later child is not reported in that case.
      TraceMaterialCardView overlayCard = (TraceMaterialCardView) rootView;

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.rl_content;
      RelativeLayout rlContent = ViewBindings.findChildViewById(rootView, id);
      if (rlContent == null) {
        break missingId;
      }

      id = R.id.rl_select_container;
      RelativeLayout rlSelectContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlSelectContainer == null) {
        break missingId;
      }

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_select_number;
      TextView tvSelectNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectNumber == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and overlayCard end up as
      // the same reference.
      return new OverlayPreviewBinding((TraceMaterialCardView) rootView, badge, bottomBar, btnBack,
          btnConfirm, btnEdit, cardSelect, overlayCard, pager, rlContent, rlSelectContainer, topBar,
          tvSelectNumber);
    }
    // Reached only by a break, with id holding the child that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
