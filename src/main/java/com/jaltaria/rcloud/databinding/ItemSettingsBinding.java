/*
 * Binds the item_settings layout, whose root is a TraceLinearLayout holding one required
 * TraceSwitchItem child. inflate builds the tree and passes it to bind, which fetches that child
 * by id and builds the holder. If the child is absent, bind logs its resource name through
 * ErrorLogger.e and throws NullPointerException.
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
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceSwitchItem;

import unnamed.ErrorLogger;

public final class ItemSettingsBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  /**
   * This refers to the same view as the private root; bind fills both from one cast of rootView.
   */
  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final TraceSwitchItem textContainer;

  private ItemSettingsBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceLinearLayout contentContainer, @NonNull TraceSwitchItem textContainer) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.textContainer = textContainer;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates without a parent and leaves attaching to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings, parent, false);
    // With attachToParent true the parent cannot be null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      TraceLinearLayout contentContainer = (TraceLinearLayout) rootView;

      // Only one id is checked, so a break here always reports text_container.
      id = R.id.text_container;
      TraceSwitchItem textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      return new ItemSettingsBinding((TraceLinearLayout) rootView, contentContainer,
          textContainer);
    }
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
