/*
 * Binds the father_dialog_ui layout, whose root is a TraceMaterialCardView, to the card itself and
 * a ViewStub inside it. inflate builds the tree, and bind casts the root and then looks up the
 * stub by id.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

import unnamed.ErrorLogger;

public final class FatherDialogUiBinding implements ViewBinding {
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final TraceMaterialCardView cardMain;

  /**
   * A ViewStub is removed from the tree once inflated, so bind has to run before the stub is
   * inflated. After that, the lookup by R.id.vs finds nothing unless the inflated view took that
   * id.
   */
  @NonNull
  public final ViewStub vs;

  private FatherDialogUiBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceMaterialCardView cardMain, @NonNull ViewStub vs) {
    this.rootView = rootView;
    this.cardMain = cardMain;
    this.vs = vs;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FatherDialogUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FatherDialogUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.father_dialog_ui, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true. The inflater was given attachToRoot
      // false, so it returns this root, not the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FatherDialogUiBinding bind(@NonNull View rootView) {
    // The root card is also the main card.
    TraceMaterialCardView cardMain = (TraceMaterialCardView) rootView;
    // vs is the only child looked up, so a missing vs is the only way to reach the log and the
    // NullPointerException.
    int id = R.id.vs;
    // The root cast above runs first, so a root of the wrong class throws ClassCastException
    // before vs is searched.
    ViewStub vs = (ViewStub) ViewBindings.findChildViewById(rootView, id);
    if (vs != null) {
      return new FatherDialogUiBinding(cardMain, cardMain, vs);
    }
    ErrorLogger.error("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
