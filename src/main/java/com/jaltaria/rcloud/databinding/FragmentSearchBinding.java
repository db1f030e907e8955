/*
 * Gives typed access to the views of the fragment_search layout. inflate builds the layout from
 * the inflater, optionally adds it to a parent, and hands the root to bind; bind can also be
 * called directly on a root inflated elsewhere. bind resolves twenty-one required IDs in a fixed
 * order, reuses the root itself as searchContainer, and only then calls the private constructor,
 * so no instance exists with an unset field. A missing ID stops the process with a logged message
 * and a NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.FlowLayout;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceProgressBar;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;

import unnamed.ErrorLogger;

public final class FragmentSearchBinding implements ViewBinding {
  /**
   * Same view as searchContainer; both come from the one root that bind was given, and getRoot
   * returns this field.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final TraceImageView cancelKeyword;

  @NonNull
  public final FlowLayout chipGroupHistory;

  @NonNull
  public final TraceMaterialCardView cloudType;

  @NonNull
  public final TraceMaterialCardView coolmeType;

  @NonNull
  public final RelativeLayout deleteLayout;

  @NonNull
  public final RelativeLayout deleteLayoutSearch;

  @NonNull
  public final TraceImageView deleteSearchLog;

  @NonNull
  public final TraceImageView deleteSearchLogSearch;

  @NonNull
  public final EditText edit;

  @NonNull
  public final TraceImageView iv0;

  @NonNull
  public final TraceImageView ivClearEdit;

  @NonNull
  public final TraceImageView ivClearMain;

  @NonNull
  public final TraceImageView ivQrcode;

  @NonNull
  public final TraceLinearLayout loadingOverlay;

  @NonNull
  public final LinearLayout openScan;

  @NonNull
  public final RelativeLayout openSearchLayout;

  @NonNull
  public final TraceProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvContent;

  /**
   * The only field not looked up by ID; bind sets it to the root cast to TraceRelativeLayout.
   */
  @NonNull
  public final TraceRelativeLayout searchContainer;

  @NonNull
  public final TraceLinearLayout searchLayout;

  @NonNull
  public final TraceImageView shutSearchLayout;

  @NonNull
  public final TraceImageView startSearch;

  /**
   * Only bind calls this, and only once every lookup has returned a view.
   */
  private FragmentSearchBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull TraceImageView cancelKeyword, @NonNull FlowLayout chipGroupHistory,
      @NonNull TraceMaterialCardView cloudType, @NonNull TraceMaterialCardView coolmeType,
      @NonNull RelativeLayout deleteLayout, @NonNull RelativeLayout deleteLayoutSearch,
      @NonNull TraceImageView deleteSearchLog, @NonNull TraceImageView deleteSearchLogSearch,
      @NonNull EditText edit, @NonNull TraceImageView iv0, @NonNull TraceImageView ivClearEdit,
      @NonNull TraceImageView ivClearMain, @NonNull TraceImageView ivQrcode,
      @NonNull TraceLinearLayout loadingOverlay, @NonNull LinearLayout openScan,
      @NonNull RelativeLayout openSearchLayout, @NonNull TraceProgressBar progressLoading,
      @NonNull RecyclerView rvContent, @NonNull TraceRelativeLayout searchContainer,
      @NonNull TraceLinearLayout searchLayout, @NonNull TraceImageView shutSearchLayout,
      @NonNull TraceImageView startSearch) {
    this.rootView = rootView;
    this.cancelKeyword = cancelKeyword;
    this.chipGroupHistory = chipGroupHistory;
    this.cloudType = cloudType;
    this.coolmeType = coolmeType;
    this.deleteLayout = deleteLayout;
    this.deleteLayoutSearch = deleteLayoutSearch;
    this.deleteSearchLog = deleteSearchLog;
    this.deleteSearchLogSearch = deleteSearchLogSearch;
    this.edit = edit;
    this.iv0 = iv0;
    this.ivClearEdit = ivClearEdit;
    this.ivClearMain = ivClearMain;
    this.ivQrcode = ivQrcode;
    this.loadingOverlay = loadingOverlay;
    this.openScan = openScan;
    this.openSearchLayout = openSearchLayout;
    this.progressLoading = progressLoading;
    this.rvContent = rvContent;
    this.searchContainer = searchContainer;
    this.searchLayout = searchLayout;
    this.shutSearchLayout = shutSearchLayout;
    this.startSearch = startSearch;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching; the caller is left to add getRoot()
    // to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater uses parent only for the root's layout
    // params. Attaching happens in the next step, which needs a non-null parent when
    // attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is added before binding, so a failure in bind leaves it attached to parent.
    return bind(root);
  }

  /**
   * rootView must be the root of a fragment_search layout and must be a TraceRelativeLayout. On
   * the first missing ID, the method logs it and throws a NullPointerException.
   */
  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so that the failing ID survives the break. For example, with
    // every view present except iv_Qrcode, the first twelve lookups succeed, id becomes
    // R.id.iv_Qrcode, its lookup returns null, and the message is built from that ID.
    int id;
    // Each failed check breaks out of this block and skips the return, so the code after the block
    // runs only for a missing ID.
    missingId: {
      // Assigning id before each lookup is what lets the error path name the right resource;
      // reordering these pairs changes which ID is reported first.
      id = R.id.cancel_keyword;
      // findChildViewById is generic, so the cast to TraceImageView happens at this assignment; a
      // view with this ID but another class throws ClassCastException, which is not caught here.
      TraceImageView cancelKeyword = ViewBindings.findChildViewById(rootView, id);
      if (cancelKeyword == null) {
        break missingId;
      }

      id = R.id.chip_group_history;
      FlowLayout chipGroupHistory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupHistory == null) {
        break missingId;
      }

      id = R.id.cloud_type;
      TraceMaterialCardView cloudType = ViewBindings.findChildViewById(rootView, id);
      if (cloudType == null) {
        break missingId;
      }

      id = R.id.coolme_type;
      TraceMaterialCardView coolmeType = ViewBindings.findChildViewById(rootView, id);
      if (coolmeType == null) {
        break missingId;
      }

      id = R.id.delete_layout;
      RelativeLayout deleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (deleteLayout == null) {
        break missingId;
      }

      id = R.id.delete_layout_search;
      RelativeLayout deleteLayoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (deleteLayoutSearch == null) {
        break missingId;
      }

      id = R.id.delete_search_log;
      TraceImageView deleteSearchLog = ViewBindings.findChildViewById(rootView, id);
      if (deleteSearchLog == null) {
        break missingId;
      }

      id = R.id.delete_search_log_search;
      TraceImageView deleteSearchLogSearch = ViewBindings.findChildViewById(rootView, id);
      if (deleteSearchLogSearch == null) {
        break missingId;
      }

      id = R.id.edit;
      // Typed as EditText, so the layout may hold an EditText or any subclass of it under this ID.
      EditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.iv_0;
      TraceImageView iv0 = ViewBindings.findChildViewById(rootView, id);
      if (iv0 == null) {
        break missingId;
      }

      id = R.id.iv_clear_edit;
      TraceImageView ivClearEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivClearEdit == null) {
        break missingId;
      }

      id = R.id.iv_clear_main;
      TraceImageView ivClearMain = ViewBindings.findChildViewById(rootView, id);
      if (ivClearMain == null) {
        break missingId;
      }

      id = R.id.iv_Qrcode;
      TraceImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      TraceLinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.open_scan;
      LinearLayout openScan = ViewBindings.findChildViewById(rootView, id);
      if (openScan == null) {
        break missingId;
      }

      id = R.id.open_search_layout;
      RelativeLayout openSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (openSearchLayout == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      TraceProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_content;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      // Not a lookup: the root is reused. A root of another class throws ClassCastException here,
      // after the eighteen lookups before it have passed.
      TraceRelativeLayout searchContainer = (TraceRelativeLayout) rootView;

      id = R.id.search_layout;
      TraceLinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.shut_search_layout;
      TraceImageView shutSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (shutSearchLayout == null) {
        break missingId;
      }

      id = R.id.start_search;
      TraceImageView startSearch = ViewBindings.findChildViewById(rootView, id);
      if (startSearch == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups found a view; searchContainer and the first
      // argument are the same object.
      return new FragmentSearchBinding((TraceRelativeLayout) rootView, cancelKeyword,
          chipGroupHistory, cloudType, coolmeType, deleteLayout, deleteLayoutSearch, deleteSearchLog,
          deleteSearchLogSearch, edit, iv0, ivClearEdit, ivClearMain, ivQrcode, loadingOverlay,
          openScan, openSearchLayout, progressLoading, rvContent, searchContainer, searchLayout,
          shutSearchLayout, startSearch);
    }
    // Resolves the ID still held in id to its resource name, in package:type/entry form, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Logged through ErrorLogger.e before the throw; the exception message is the same string.
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // No fields are bound on this path. The caller gets a NullPointerException instead of a
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
