/*
 * Binds the activity_notify_test layout to typed fields: a LinearLayout root, seven Buttons and
 * one TextView. Callers get an instance from inflate, which builds the view tree and hands it to
 * bind, or by calling bind on a tree they already have. bind looks up each child by ID in a fixed
 * order. It either builds the binding with every view present or logs and throws at the first
 * absent one, so a returned instance never holds a null field.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ActivityNotifyTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCreateGlobal;

  @NonNull
  public final Button btnCreatePersonal;

  @NonNull
  public final Button btnGetGlobalList;

  @NonNull
  public final Button btnGetList;

  @NonNull
  public final Button btnHasNew;

  @NonNull
  public final Button btnMarkGlobalRead;

  @NonNull
  public final Button btnMarkRead;

  /**
   * The only TextView among the bound views; every other public field is a Button.
   */
  @NonNull
  public final TextView tvResult;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityNotifyTestBinding(@NonNull LinearLayout rootView, @NonNull Button btnCreateGlobal,
      @NonNull Button btnCreatePersonal, @NonNull Button btnGetGlobalList,
      @NonNull Button btnGetList, @NonNull Button btnHasNew, @NonNull Button btnMarkGlobalRead,
      @NonNull Button btnMarkRead, @NonNull TextView tvResult) {
    this.rootView = rootView;
    this.btnCreateGlobal = btnCreateGlobal;
    this.btnCreatePersonal = btnCreatePersonal;
    this.btnGetGlobalList = btnGetGlobalList;
    this.btnGetList = btnGetList;
    this.btnHasNew = btnHasNew;
    this.btnMarkGlobalRead = btnMarkGlobalRead;
    this.btnMarkRead = btnMarkRead;
    this.tvResult = tvResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotifyTestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build LayoutParams from, so the root's layout_*
    // attributes are not applied and the tree stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotifyTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build the root's LayoutParams from
    // the parent without attaching it; addView below attaches it only when asked.
    View root = inflater.inflate(R.layout.activity_notify_test, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotifyTestBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every lookup exit to the same error path, and id holds the ID of the
    // lookup that failed, so the report names the first missing view in this order. Example: if
    // btnGetList is absent, id is R.id.btnGetList at the break, and btnHasNew onward are never
    // searched.
    missingId: {
      id = R.id.btnCreateGlobal;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches.
      Button btnCreateGlobal = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGlobal == null) {
        break missingId;
      }

      id = R.id.btnCreatePersonal;
      Button btnCreatePersonal = ViewBindings.findChildViewById(rootView, id);
      if (btnCreatePersonal == null) {
        break missingId;
      }

      id = R.id.btnGetGlobalList;
      Button btnGetGlobalList = ViewBindings.findChildViewById(rootView, id);
      if (btnGetGlobalList == null) {
        break missingId;
      }

      id = R.id.btnGetList;
      Button btnGetList = ViewBindings.findChildViewById(rootView, id);
      if (btnGetList == null) {
        break missingId;
      }

      id = R.id.btnHasNew;
      Button btnHasNew = ViewBindings.findChildViewById(rootView, id);
      if (btnHasNew == null) {
        break missingId;
      }

      id = R.id.btnMarkGlobalRead;
      Button btnMarkGlobalRead = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkGlobalRead == null) {
        break missingId;
      }

      id = R.id.btnMarkRead;
      Button btnMarkRead = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkRead == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all lookups have succeeded.
      return new ActivityNotifyTestBinding((LinearLayout) rootView, btnCreateGlobal,
          btnCreatePersonal, btnGetGlobalList, btnGetList, btnHasNew, btnMarkGlobalRead,
          btnMarkRead, tvResult);
    }
    // Reached only through a break. The missing view's resource name is logged and a
    // NullPointerException is thrown.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
      // The message repeats the logged text, so the failure reaches both the log and the caller's
      // stack trace, and no partial binding is ever returned.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
