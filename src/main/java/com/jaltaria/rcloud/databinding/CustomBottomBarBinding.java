/*
 * Binds the custom_bottom_bar layout, whose root is a LinearLayout, to seventeen typed child
 * fields: four blur views, four cards, three icons, the music cover, name, artist and info views,
 * and playPauseButton. inflate builds the tree from the layout and passes its root to bind. bind
 * finds every child by id in a fixed order and casts each one, and only then builds the object
 * through the private constructor. The first child not found stops the run: its resource name is
 * logged through ErrorLogger and a NullPointerException is thrown, which also reaches callers of
 * inflate.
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
import com.jaltaria.rcloud.theme.TraceBlurView;
import com.jaltaria.rcloud.theme.TraceCardView;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class CustomBottomBarBinding implements ViewBinding {
  /**
   * Cast from bind's argument only after every child lookup has passed. A root that is not a
   * LinearLayout therefore fails with a ClassCastException at that point, not before.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TraceBlurView blurView1;

  @NonNull
  public final TraceBlurView blurView2;

  @NonNull
  public final TraceBlurView blurView3;

  @NonNull
  public final TraceBlurView blurView4;

  @NonNull
  public final TraceMaterialCardView card1;

  @NonNull
  public final TraceMaterialCardView card2;

  @NonNull
  public final TraceMaterialCardView card3;

  @NonNull
  public final TraceMaterialCardView card4;

  @NonNull
  public final TraceImageView icon1;

  @NonNull
  public final TraceImageView icon3;

  @NonNull
  public final TraceImageView icon4;

  @NonNull
  public final TraceTextView musicArtistText;

  @NonNull
  public final TraceImageView musicCover;

  @NonNull
  public final TraceCardView musicCoverContainer;

  /**
   * Typed as a plain LinearLayout, so the cast in bind accepts any LinearLayout or subclass found
   * at this id.
   */
  @NonNull
  public final LinearLayout musicInfoLayout;

  @NonNull
  public final TraceTextView musicNameText;

  @NonNull
  public final TraceImageView playPauseButton;

  /**
   * Stores the references unchanged; the only caller is bind, since the constructor is private.
   */
  private CustomBottomBarBinding(@NonNull LinearLayout rootView, @NonNull TraceBlurView blurView1,
      @NonNull TraceBlurView blurView2, @NonNull TraceBlurView blurView3,
      @NonNull TraceBlurView blurView4, @NonNull TraceMaterialCardView card1,
      @NonNull TraceMaterialCardView card2, @NonNull TraceMaterialCardView card3,
      @NonNull TraceMaterialCardView card4, @NonNull TraceImageView icon1,
      @NonNull TraceImageView icon3, @NonNull TraceImageView icon4,
      @NonNull TraceTextView musicArtistText, @NonNull TraceImageView musicCover,
      @NonNull TraceCardView musicCoverContainer, @NonNull LinearLayout musicInfoLayout,
      @NonNull TraceTextView musicNameText, @NonNull TraceImageView playPauseButton) {
    this.rootView = rootView;
    this.blurView1 = blurView1;
    this.blurView2 = blurView2;
    this.blurView3 = blurView3;
    this.blurView4 = blurView4;
    this.card1 = card1;
    this.card2 = card2;
    this.card3 = card3;
    this.card4 = card4;
    this.icon1 = icon1;
    this.icon3 = icon3;
    this.icon4 = icon4;
    this.musicArtistText = musicArtistText;
    this.musicCover = musicCover;
    this.musicCoverContainer = musicCoverContainer;
    this.musicInfoLayout = musicInfoLayout;
    this.musicNameText = musicNameText;
    this.playPauseButton = playPauseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Attaching, when asked for, is done by addView below, so
    // bind always receives the inflated root itself rather than the parent.
    View root = inflater.inflate(R.layout.custom_bottom_bar, parent, false);
    if (attachToParent) {
      // Needs parent to be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomBottomBarBinding bind(@NonNull View rootView) {
    // Holds the id of the view being looked up, reported if it is missing.
    int id;
    missingId: {
      id = R.id.blurView1;
      // Each lookup sets id first, so a break always leaves id at the view that was not found.
      // With blurView1 through card2 present and card3 missing, id ends as R.id.card3 and the ten
      // views after it are never looked up.
      TraceBlurView blurView1 = (TraceBlurView) ViewBindings.findChildViewById(rootView, id);
      if (blurView1 == null) {
        break missingId;
      }

      id = R.id.blurView2;
      TraceBlurView blurView2 = (TraceBlurView) ViewBindings.findChildViewById(rootView, id);
      if (blurView2 == null) {
        break missingId;
      }

      id = R.id.blurView3;
      TraceBlurView blurView3 = (TraceBlurView) ViewBindings.findChildViewById(rootView, id);
      if (blurView3 == null) {
        break missingId;
      }

      id = R.id.blurView4;
      TraceBlurView blurView4 = (TraceBlurView) ViewBindings.findChildViewById(rootView, id);
      if (blurView4 == null) {
        break missingId;
      }

      id = R.id.card1;
      TraceMaterialCardView card1 = (TraceMaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (card1 == null) {
        break missingId;
      }

      id = R.id.card2;
      TraceMaterialCardView card2 = (TraceMaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (card2 == null) {
        break missingId;
      }

      id = R.id.card3;
      TraceMaterialCardView card3 = (TraceMaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (card3 == null) {
        break missingId;
      }

      id = R.id.card4;
      TraceMaterialCardView card4 = (TraceMaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (card4 == null) {
        break missingId;
      }

      id = R.id.icon1;
      TraceImageView icon1 = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.icon3;
      TraceImageView icon3 = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon3 == null) {
        break missingId;
      }

      id = R.id.icon4;
      TraceImageView icon4 = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon4 == null) {
        break missingId;
      }

      id = R.id.musicArtistText;
      TraceTextView musicArtistText = (TraceTextView) ViewBindings.findChildViewById(rootView, id);
      if (musicArtistText == null) {
        break missingId;
      }

      id = R.id.musicCover;
      TraceImageView musicCover = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (musicCover == null) {
        break missingId;
      }

      id = R.id.musicCoverContainer;
      // A TraceCardView, a different class from the TraceMaterialCardView cards. A view of another
      // class at this id makes the cast throw ClassCastException instead of taking the
      // missing-view path.
      TraceCardView musicCoverContainer = (TraceCardView) ViewBindings.findChildViewById(rootView, id);
      if (musicCoverContainer == null) {
        break missingId;
      }

      id = R.id.musicInfoLayout;
      LinearLayout musicInfoLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (musicInfoLayout == null) {
        break missingId;
      }

      id = R.id.musicNameText;
      TraceTextView musicNameText = (TraceTextView) ViewBindings.findChildViewById(rootView, id);
      if (musicNameText == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      // Last of the seventeen lookups. Once it passes, every view the constructor receives is
      // non-null, as the @NonNull annotations state.
      TraceImageView playPauseButton = (TraceImageView) ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      // Arguments must match the parameter order. The four TraceBlurViews, the four cards, the
      // TraceImageViews and the two TraceTextViews would each compile if swapped among themselves.
      return new CustomBottomBarBinding((LinearLayout) rootView, blurView1, blurView2, blurView3,
          blurView4, card1, card2, card3,
          card4, icon1, icon3, icon4,
          musicArtistText, musicCover, musicCoverContainer, musicInfoLayout,
          musicNameText, playPauseButton);
    }
    // Only reached after a break. getResourceName turns the numeric id into its full resource name
    // for the log, and then a NullPointerException is thrown.
    ErrorLogger.error("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    // The same message is built twice, once for the log and once for the exception, so both name
    // the same resource.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
