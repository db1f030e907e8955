/*
 * Binds the create_playlist layout to typed fields. inflate builds the view tree from that layout
 * and hands its root to bind. bind finds each required child by id, casts it to its view class and
 * passes them all to the private constructor. The object holds final references to views in that
 * one tree, taken at bind time. If a child is missing, bind logs that id's resource name through
 * ErrorLogger and throws a NullPointerException, which also passes out of inflate.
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

public final class CreatePlaylistBinding implements ViewBinding {
  /**
   * Set from the view given to bind and the same object as contentContainer, so getRoot() and
   * contentContainer always return one instance.
   */
  @NonNull
  private final TraceLinearLayout rootView;

  @NonNull
  public final TraceTextView amount;

  @NonNull
  public final TraceImageView closeBtn;

  @NonNull
  public final TraceTextView completeBtn;

  @NonNull
  public final TraceLinearLayout contentContainer;

  @NonNull
  public final EditText playlistNameEditText;

  @NonNull
  public final TraceImageView privacyCheckbox;

  @NonNull
  public final TraceTextView titleTextView;

  @NonNull
  public final TraceMaterialCardView verificationCard;

  private CreatePlaylistBinding(@NonNull TraceLinearLayout rootView, @NonNull TraceTextView amount,
      @NonNull TraceImageView closeBtn, @NonNull TraceTextView completeBtn,
      @NonNull TraceLinearLayout contentContainer, @NonNull EditText playlistNameEditText,
      @NonNull TraceImageView privacyCheckbox, @NonNull TraceTextView titleTextView,
      @NonNull TraceMaterialCardView verificationCard) {
    this.rootView = rootView;
    this.amount = amount;
    this.closeBtn = closeBtn;
    this.completeBtn = completeBtn;
    this.contentContainer = contentContainer;
    this.playlistNameEditText = playlistNameEditText;
    this.privacyCheckbox = privacyCheckbox;
    this.titleTextView = titleTextView;
    this.verificationCard = verificationCard;
  }

  @Override
  @NonNull
  public TraceLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreatePlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to make layout params for the root, so the
    // root's layout_ attributes are dropped and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreatePlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params made for that parent. attachToRoot stays
    // false so the inflater returns the layout's own root for bind rather than the parent.
    View root = inflater.inflate(R.layout.create_playlist, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with null this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreatePlaylistBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, reported if it is missing.
    int id;
    missingId: {
      id = R.id.amount;
      // Lookups run in field order and stop at the first null, so only the first missing view is
      // named. With amount present and closeBtn absent, the break leaves id at R.id.closeBtn and
      // nothing after it is looked up. A child of another class fails the cast with a
      // ClassCastException instead.
      TraceTextView amount = (TraceTextView) ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      TraceImageView closeBtn = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.completeBtn;
      TraceTextView completeBtn = (TraceTextView) ViewBindings.findChildViewById(rootView, id);
      if (completeBtn == null) {
        break missingId;
      }

      // The root layout is also the content container.
      TraceLinearLayout contentContainer = (TraceLinearLayout) rootView;

      id = R.id.playlistNameEditText;
      EditText playlistNameEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (playlistNameEditText == null) {
        break missingId;
      }

      id = R.id.privacyCheckbox;
      TraceImageView privacyCheckbox = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (privacyCheckbox == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TraceTextView titleTextView = (TraceTextView) ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.verificationCard;
      TraceMaterialCardView verificationCard = (TraceMaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (verificationCard == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. amount, completeBtn and
      // titleTextView are all TraceTextView, so swapping them would still compile.
      return new CreatePlaylistBinding(contentContainer, amount, closeBtn, completeBtn,
          contentContainer, playlistNameEditText, privacyCheckbox, titleTextView, verificationCard);
    }
    // Reached only through a break, so id names the view that was missing. It is logged and a
    // NullPointerException is thrown.
    ErrorLogger.error("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    // getResourceName gives the full name in the form package:id/entry, so the message names
    // closeBtn rather than a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
