/*
 * Gives typed access to the views of the item_keyword layout. inflate builds the view tree and
 * passes its root to bind. bind looks up the go card, the icon and the title by id, in that order,
 * and keeps them with the ConstraintLayout root in final fields. The first null lookup stops the
 * sequence, so each call reports at most one missing id.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemKeywordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TraceMaterialCardView go;

  @NonNull
  public final TraceImageView icon;

  @NonNull
  public final TraceTextView title;

  private ItemKeywordBinding(@NonNull ConstraintLayout rootView,
      @NonNull TraceMaterialCardView go, @NonNull TraceImageView icon,
      @NonNull TraceTextView title) {
    this.rootView = rootView;
    this.go = go;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKeywordBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root is not part of any hierarchy until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeywordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching
    // happens in the explicit addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_keyword, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeywordBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported when that view is missing.
    int id;
    missingId: {
      // Example: if go is found but icon is not, id stays R.id.icon, the title lookup never runs,
      // and the message below names icon.
      id = R.id.go;
      TraceMaterialCardView go = ViewBindings.findChildViewById(rootView, id);
      if (go == null) {
        break missingId;
      }

      id = R.id.icon;
      TraceImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TraceTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other type throws ClassCastException once all
      // three children are found.
      return new ItemKeywordBinding((ConstraintLayout) rootView, go, icon, title);
    }
    // Callers get a NullPointerException here and the log names the id that was not found.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
