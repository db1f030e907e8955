/*
 * Wraps an inflated panel_sharer view tree rooted at a LinearLayout, exposing two
 * ShapeableImageViews, two plain TextViews and three TraceTextViews as typed fields. inflate
 * produces the tree and hands it to bind. bind finds each of the seven children by id in order and
 * builds the instance through the private constructor only when none is missing. The first missing
 * id is logged via ErrorLogger.e and thrown as a NullPointerException.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class PanelSharerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final TextView tvCloseButton;

  @NonNull
  public final TraceTextView tvInformation;

  @NonNull
  public final TraceTextView tvName;

  @NonNull
  public final TextView tvOpenButton;

  @NonNull
  public final ShapeableImageView userAvatar;

  @NonNull
  public final TraceTextView userName;

  private PanelSharerBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView ivCover,
      @NonNull TextView tvCloseButton, @NonNull TraceTextView tvInformation,
      @NonNull TraceTextView tvName, @NonNull TextView tvOpenButton,
      @NonNull ShapeableImageView userAvatar, @NonNull TraceTextView userName) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.tvCloseButton = tvCloseButton;
    this.tvInformation = tvInformation;
    this.tvName = tvName;
    this.tvOpenButton = tvOpenButton;
    this.userAvatar = userAvatar;
    this.userName = userName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelSharerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelSharerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater only uses the parent for layout params; the explicit addView
    // below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_sharer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelSharerBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Each id is stored before its lookup, so at a break id names the view that failed; with
    // iv_cover and tv_close_button present but tv_Information absent, that id is reported and the
    // four later ids are skipped.
    missingId: {
      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_close_button;
      TextView tvCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (tvCloseButton == null) {
        break missingId;
      }

      id = R.id.tv_Information;
      TraceTextView tvInformation = ViewBindings.findChildViewById(rootView, id);
      if (tvInformation == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TraceTextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_open_button;
      TextView tvOpenButton = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenButton == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ShapeableImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_name;
      TraceTextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // The cast of rootView throws ClassCastException if the root is not a LinearLayout.
      return new PanelSharerBinding((LinearLayout) rootView, ivCover, tvCloseButton, tvInformation,
          tvName, tvOpenButton, userAvatar, userName);
    }
    // getResourceName renders the failing id as package:type/entry for both the log and the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
