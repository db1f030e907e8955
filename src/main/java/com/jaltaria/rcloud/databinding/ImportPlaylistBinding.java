/*
 * Binds the import_playlist layout's views to typed, final fields, so callers can reach each view
 * without looking it up again. Both inflate overloads end in bind, which callers can also call
 * directly on a layout that is already inflated. bind looks up every required child before it
 * calls the private constructor, so a returned binding never has a null field. The root
 * LinearLayout fills two fields, rootView and contentContainer, and getRoot returns that same
 * object. If a child is missing, bind logs the resource name and throws instead of returning.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ImportPlaylistBinding implements ViewBinding {
  @NonNull
  private final TraceLinearLayout rootView;

  @NonNull
  public final TraceImageView closeBtn;

  @NonNull
  public final TraceTextView completeBtn;

  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final EditText playlistLinkEditText;

  @NonNull
  public final TraceTextView titleTextView;

  @NonNull
  public final TraceMaterialCardView verificationCard;

  private ImportPlaylistBinding(@NonNull TraceLinearLayout rootView,
      @NonNull TraceImageView closeBtn, @NonNull TraceTextView completeBtn,
      @NonNull TraceLinearLayout contentContainer, @NonNull EditText playlistLinkEditText,
      @NonNull TraceTextView titleTextView,
      @NonNull TraceMaterialCardView verificationCard) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.completeBtn = completeBtn;
    this.contentContainer = contentContainer;
    this.playlistLinkEditText = playlistLinkEditText;
    this.titleTextView = titleTextView;
    this.verificationCard = verificationCard;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImportPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Passing parent still lets it build layout
    // parameters that suit that parent, and attaching is then done by hand below.
    View root = inflater.inflate(R.layout.import_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so when a child is missing the root is already in parent by the
    // time the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ImportPlaylistBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.closeBtn;
      TraceImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.completeBtn;
      TraceTextView completeBtn = ViewBindings.findChildViewById(rootView, id);
      if (completeBtn == null) {
        break missingId;
      }

      // contentContainer is not looked up because ViewBindings.findChildViewById searches only
      // below the root, never the root itself. The cast throws ClassCastException if the layout's
      // root is not a TraceLinearLayout; that exception is not routed through the missing-id
      // report.
      TraceLinearLayout contentContainer = (TraceLinearLayout) rootView;

      id = R.id.playlistLinkEditText;
      EditText playlistLinkEditText = ViewBindings.findChildViewById(rootView, id);
      if (playlistLinkEditText == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TraceTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.verificationCard;
      TraceMaterialCardView verificationCard = ViewBindings.findChildViewById(rootView, id);
      if (verificationCard == null) {
        break missingId;
      }

      // The same root object goes in as both rootView and contentContainer.
      return new ImportPlaylistBinding((TraceLinearLayout) rootView, closeBtn, completeBtn,
          contentContainer, playlistLinkEditText, titleTextView, verificationCard);
    }
    // id still holds the last lookup tried, so the logged name is the first missing view in lookup
    // order; a NullPointerException is thrown and no binding is built.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
