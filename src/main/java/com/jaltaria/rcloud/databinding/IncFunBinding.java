/*
 * Binds the inc_fun layout to typed fields. The layout has four LinearLayout buttons (check,
 * invite, local, rank), a TraceMaterialCardView card for each, and one TraceTextView, all found
 * below a plain LinearLayout root. Callers get an instance from either inflate overload or
 * straight from bind. bind performs the nine lookups in a fixed order and only then calls the
 * private constructor, so every field of a returned binding is set. Each field here is a real
 * child lookup; none of them reuses the root. A missing child ends in a logged message and a
 * thrown exception rather than a binding.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class IncFunBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnCheck;

  @NonNull
  public final LinearLayout btnInvite;

  @NonNull
  public final LinearLayout btnLocal;

  @NonNull
  public final LinearLayout btnRank;

  @NonNull
  public final TraceMaterialCardView cardCheck;

  @NonNull
  public final TraceMaterialCardView cardInvite;

  @NonNull
  public final TraceMaterialCardView cardLocal;

  @NonNull
  public final TraceMaterialCardView cardRank;

  @NonNull
  public final TraceTextView tvCheck;

  /**
   * Private, so bind is the only way to build one. The parameter order must match the argument
   * order in bind's constructor call, because several neighbouring parameters share a type and a
   * swap would still compile.
   */
  private IncFunBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnCheck,
      @NonNull LinearLayout btnInvite, @NonNull LinearLayout btnLocal,
      @NonNull LinearLayout btnRank, @NonNull TraceMaterialCardView cardCheck,
      @NonNull TraceMaterialCardView cardInvite, @NonNull TraceMaterialCardView cardLocal,
      @NonNull TraceMaterialCardView cardRank, @NonNull TraceTextView tvCheck) {
    this.rootView = rootView;
    this.btnCheck = btnCheck;
    this.btnInvite = btnInvite;
    this.btnLocal = btnLocal;
    this.btnRank = btnRank;
    this.cardCheck = cardCheck;
    this.cardInvite = cardInvite;
    this.cardLocal = cardLocal;
    this.cardRank = cardRank;
    this.tvCheck = tvCheck;
  }

  /**
   * Returns the root that was handed to bind, typed as LinearLayout rather than View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncFunBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and carries no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncFunBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching is never left to the inflater. parent is passed only so that the root's layout
    // parameters match it, and addView below attaches when asked.
    View root = inflater.inflate(R.layout.inc_fun, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Because bind runs after addView, a missing child throws with the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static IncFunBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // The lookups run in this order: the buttons, then the cards, then tv_check. When several
      // children are missing, only the first in this order is named.
      id = R.id.btn_check;
      LinearLayout btnCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnCheck == null) {
        break missingId;
      }

      id = R.id.btn_invite;
      LinearLayout btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btn_local;
      LinearLayout btnLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnLocal == null) {
        break missingId;
      }

      id = R.id.btn_rank;
      LinearLayout btnRank = ViewBindings.findChildViewById(rootView, id);
      if (btnRank == null) {
        break missingId;
      }

      id = R.id.card_check;
      TraceMaterialCardView cardCheck = ViewBindings.findChildViewById(rootView, id);
      if (cardCheck == null) {
        break missingId;
      }

      id = R.id.card_invite;
      TraceMaterialCardView cardInvite = ViewBindings.findChildViewById(rootView, id);
      if (cardInvite == null) {
        break missingId;
      }

      id = R.id.card_local;
      TraceMaterialCardView cardLocal = ViewBindings.findChildViewById(rootView, id);
      if (cardLocal == null) {
        break missingId;
      }

      id = R.id.card_rank;
      TraceMaterialCardView cardRank = ViewBindings.findChildViewById(rootView, id);
      if (cardRank == null) {
        break missingId;
      }

      id = R.id.tv_check;
      TraceTextView tvCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvCheck == null) {
        break missingId;
      }

      // rootView is cast, not looked up, so a root of another type fails here with
      // ClassCastException instead of a missing-id report.
      return new IncFunBinding((LinearLayout) rootView, btnCheck, btnInvite, btnLocal, btnRank,
          cardCheck, cardInvite, cardLocal, cardRank, tvCheck);
    }
    // Logs the resource name and throws a NullPointerException; no partially filled binding is
    // ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    // The same text is logged and carried by the exception. For example, a missing tv_check yields
    // a name ending in "id/tv_check".
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
