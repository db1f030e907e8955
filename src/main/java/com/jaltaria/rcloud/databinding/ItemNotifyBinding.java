/*
 * Wraps the item_notify layout, exposing only its RelativeLayout root. No children are looked up,
 * so bind only casts the root. The root that inflate passes to bind always comes straight from the
 * inflater.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaltaria.rcloud.R;

import unnamed.ErrorLogger;

public final class ItemNotifyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ItemNotifyBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params; attaching uses addView, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotifyBinding bind(@NonNull View rootView) {
    // With a null rootView, bind skips the cast, passes "rootView" to ErrorLogger.e and returns
    // null. A non-null root that is not a RelativeLayout throws ClassCastException.
    if (rootView != null) {
      return new ItemNotifyBinding((RelativeLayout) rootView);
    }
    ErrorLogger.e("rootView");
    return null;
  }
}
