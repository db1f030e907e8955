/*
 * Collects the views of the panel_player layout into one object with typed, non-null fields:
 * buttons, text views, a slider, an RlyricView and three included sub-layouts. inflate builds the
 * view tree and passes its root to bind, and bind can also be called on a root inflated elsewhere.
 * bind checks each required child by id in a fixed order and builds the binding only once all are
 * found; otherwise it logs the first missing id and throws. The root must be a
 * TraceRelativeLayout, and it fills both the private root field and overlayCard.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.ui.RlyricView;
import com.jaltaria.rcloud.widget.SliderView;

import unnamed.ErrorLogger;

/**
 * Holds references only: every field is final and set once in the constructor, and the class does
 * nothing with the views itself.
 */
public final class PanelPlayerBinding implements ViewBinding {
  @NonNull
  private final TraceRelativeLayout rootView;

  /**
   * Field names follow the layout ids in camel case, keeping the leading capital of Control_view.
   */
  @NonNull
  public final RelativeLayout ControlView;

  @NonNull
  public final ImageView bj;

  @NonNull
  public final RelativeLayout content1;

  @NonNull
  public final RelativeLayout content2;

  @NonNull
  public final TraceImageView favoriteButton;

  @NonNull
  public final RelativeLayout functionView;

  /**
   * Bindings for the included sub-layouts. bind finds each include's root view by id and wraps it
   * with that sub-layout's own bind, so their children are reached through these objects rather
   * than through fields here.
   */
  @NonNull
  public final CardNewBinding incCard;

  @NonNull
  public final LandscapeLyricsBinding incLandscape;

  @NonNull
  public final LrcviewLayoutBinding incLrc;

  @NonNull
  public final TraceImageView k10;

  @NonNull
  public final TraceImageView landscapeButton;

  @NonNull
  public final RlyricView lyric;

  @NonNull
  public final TraceImageView lyricsButton;

  @NonNull
  public final TraceImageView moreButton;

  @NonNull
  public final TraceImageView nextButton;

  /**
   * Not a separate child: bind assigns the root view to this field, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final TraceRelativeLayout overlayCard;

  @NonNull
  public final TraceImageView playPauseButton;

  @NonNull
  public final TraceMaterialCardView playPauseLayout;

  @NonNull
  public final TraceImageView previousButton;

  @NonNull
  public final TraceTextView progressCurrentTime;

  @NonNull
  public final TraceTextView progressTotalTime;

  @NonNull
  public final TraceImageView queueButton;

  @NonNull
  public final SliderView seekBarView;

  @NonNull
  public final TraceImageView shareButton;

  @NonNull
  public final TraceImageView state;

  @NonNull
  public final RelativeLayout timeView;

  @NonNull
  public final TraceTextView tvState;

  /**
   * Called only from bind. The parameters are positional, so adding or reordering a view means
   * changing this signature, the field assignments and the call in bind together.
   */
  private PanelPlayerBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull RelativeLayout ControlView, @NonNull ImageView bj, @NonNull RelativeLayout content1,
      @NonNull RelativeLayout content2, @NonNull TraceImageView favoriteButton,
      @NonNull RelativeLayout functionView, @NonNull CardNewBinding incCard,
      @NonNull LandscapeLyricsBinding incLandscape, @NonNull LrcviewLayoutBinding incLrc,
      @NonNull TraceImageView k10, @NonNull TraceImageView landscapeButton,
      @NonNull RlyricView lyric, @NonNull TraceImageView lyricsButton,
      @NonNull TraceImageView moreButton, @NonNull TraceImageView nextButton,
      @NonNull TraceRelativeLayout overlayCard, @NonNull TraceImageView playPauseButton,
      @NonNull TraceMaterialCardView playPauseLayout, @NonNull TraceImageView previousButton,
      @NonNull TraceTextView progressCurrentTime, @NonNull TraceTextView progressTotalTime,
      @NonNull TraceImageView queueButton, @NonNull SliderView seekBarView,
      @NonNull TraceImageView shareButton, @NonNull TraceImageView state,
      @NonNull RelativeLayout timeView, @NonNull TraceTextView tvState) {
    this.rootView = rootView;
    this.ControlView = ControlView;
    this.bj = bj;
    this.content1 = content1;
    this.content2 = content2;
    this.favoriteButton = favoriteButton;
    this.functionView = functionView;
    this.incCard = incCard;
    this.incLandscape = incLandscape;
    this.incLrc = incLrc;
    this.k10 = k10;
    this.landscapeButton = landscapeButton;
    this.lyric = lyric;
    this.lyricsButton = lyricsButton;
    this.moreButton = moreButton;
    this.nextButton = nextButton;
    this.overlayCard = overlayCard;
    this.playPauseButton = playPauseButton;
    this.playPauseLayout = playPauseLayout;
    this.previousButton = previousButton;
    this.progressCurrentTime = progressCurrentTime;
    this.progressTotalTime = progressTotalTime;
    this.queueButton = queueButton;
    this.seekBarView = seekBarView;
    this.shareButton = shareButton;
    this.state = state;
    this.timeView = timeView;
    this.tvState = tvState;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent gives the inflated root that parent's layout parameters, while
    // attachToRoot false makes inflate return the root itself. addView then attaches it by hand,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs 26 id lookups in a fixed order and stops at the first that returns null, so only one
   * missing view is reported even if several are absent. The ids keep the layout's spelling, mixed
   * case included, such as Control_view, function_View and seekBar_View.
   */
  @NonNull
  public static PanelPlayerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Setting id before each lookup lets a break hand the failing id to the code after the
      // block. For example, if content_2 is absent, Control_view, bj and content_1 are found, id
      // holds R.id.content_2, and the thrown message ends with a name of the form
      // package:id/content_2.
      id = R.id.Control_view;
      RelativeLayout ControlView = ViewBindings.findChildViewById(rootView, id);
      if (ControlView == null) {
        break missingId;
      }

      id = R.id.bj;
      ImageView bj = ViewBindings.findChildViewById(rootView, id);
      if (bj == null) {
        break missingId;
      }

      id = R.id.content_1;
      RelativeLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.content_2;
      RelativeLayout content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.favorite_button;
      TraceImageView favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.function_View;
      RelativeLayout functionView = ViewBindings.findChildViewById(rootView, id);
      if (functionView == null) {
        break missingId;
      }

      id = R.id.inc_card;
      // Found as a plain View because only the include's root is needed here; its children are
      // bound by CardNewBinding.bind on the next step.
      View incCard = ViewBindings.findChildViewById(rootView, id);
      if (incCard == null) {
        break missingId;
      }
      // Built at once, before the remaining lookups; if a later view is missing, this binding is
      // dropped along with the rest. An exception thrown inside CardNewBinding.bind propagates
      // straight out and skips this method's logging path.
      CardNewBinding binding_incCard = CardNewBinding.bind(incCard);

      id = R.id.inc_landscape;
      View incLandscape = ViewBindings.findChildViewById(rootView, id);
      if (incLandscape == null) {
        break missingId;
      }
      LandscapeLyricsBinding binding_incLandscape = LandscapeLyricsBinding.bind(incLandscape);

      id = R.id.inc_lrc;
      View incLrc = ViewBindings.findChildViewById(rootView, id);
      if (incLrc == null) {
        break missingId;
      }
      LrcviewLayoutBinding binding_incLrc = LrcviewLayoutBinding.bind(incLrc);

      id = R.id.k10;
      TraceImageView k10 = ViewBindings.findChildViewById(rootView, id);
      if (k10 == null) {
        break missingId;
      }

      id = R.id.landscape_button;
      TraceImageView landscapeButton = ViewBindings.findChildViewById(rootView, id);
      if (landscapeButton == null) {
        break missingId;
      }

      id = R.id.lyric;
      RlyricView lyric = ViewBindings.findChildViewById(rootView, id);
      if (lyric == null) {
        break missingId;
      }

      id = R.id.lyrics_button;
      TraceImageView lyricsButton = ViewBindings.findChildViewById(rootView, id);
      if (lyricsButton == null) {
        break missingId;
      }

      id = R.id.more_button;
      TraceImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      TraceImageView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // No lookup is made for overlayCard: the root itself is cast and used, so id does not change
      // here, and a failed cast raises a ClassCastException instead of the missing-view error.
      TraceRelativeLayout overlayCard = (TraceRelativeLayout) rootView;

      id = R.id.play_pause_button;
      TraceImageView playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.play_pauseLayout;
      TraceMaterialCardView playPauseLayout = ViewBindings.findChildViewById(rootView, id);
      if (playPauseLayout == null) {
        break missingId;
      }

      id = R.id.previous_button;
      TraceImageView previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.progress_current_time;
      TraceTextView progressCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (progressCurrentTime == null) {
        break missingId;
      }

      id = R.id.progress_total_time;
      TraceTextView progressTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (progressTotalTime == null) {
        break missingId;
      }

      id = R.id.queue_button;
      TraceImageView queueButton = ViewBindings.findChildViewById(rootView, id);
      if (queueButton == null) {
        break missingId;
      }

      id = R.id.seekBar_View;
      SliderView seekBarView = ViewBindings.findChildViewById(rootView, id);
      if (seekBarView == null) {
        break missingId;
      }

      id = R.id.share_button;
      TraceImageView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.state;
      TraceImageView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.time_view;
      RelativeLayout timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TraceTextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // The root reaches the constructor twice, as the root field and again through overlayCard,
      // so both fields hold the same object.
      return new PanelPlayerBinding((TraceRelativeLayout) rootView, ControlView, bj, content1,
          content2, favoriteButton, functionView, binding_incCard, binding_incLandscape,
          binding_incLrc, k10, landscapeButton, lyric, lyricsButton, moreButton, nextButton,
          overlayCard, playPauseButton, playPauseLayout, previousButton, progressCurrentTime,
          progressTotalTime, queueButton, seekBarView, shareButton, state, timeView, tvState);
    }
    // Reached only through a break, with id holding the lookup that failed. Its resource name is
    // logged and a NullPointerException is thrown.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
