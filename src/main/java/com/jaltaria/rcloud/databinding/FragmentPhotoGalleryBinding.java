/*
 * Gives typed access to the views of the photo gallery layout, whose root is a
 * TraceMaterialCardView, either by inflating that layout or by attaching to an existing view tree.
 * Both inflate overloads end in bind. bind looks up each required child by resource id in a fixed
 * order and stops at the first one that is absent. The included player layout is not stored as a
 * plain view: bind wraps it in its own ExoplayerActivityBinding, so its inner views are reached
 * through playerInclude. A missing view is logged through ErrorLogger and then thrown as a
 * NullPointerException that names the id.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceCardView;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceProgressBar;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class FragmentPhotoGalleryBinding implements ViewBinding {
  /**
   * getRoot returns this card. bind fills it by casting the view passed in, so that view must be a
   * TraceMaterialCardView.
   */
  @NonNull
  private final TraceMaterialCardView rootView;

  @NonNull
  public final TraceMaterialCardView btnNext;

  @NonNull
  public final TextView count;

  @NonNull
  public final TraceCardView folderSelectorCard;

  @NonNull
  public final TraceImageView ivClose;

  @NonNull
  public final LinearLayout mainContentLayout;

  /**
   * Holds a nested binding for the included player layout rather than the include's View; the
   * nested binding's own fields give access to the views inside.
   */
  @NonNull
  public final ExoplayerActivityBinding playerInclude;

  @NonNull
  public final TraceProgressBar progressBar;

  @NonNull
  public final RelativeLayout relativeContent;

  @NonNull
  public final RelativeLayout relativeContent2;

  @NonNull
  public final TraceRelativeLayout rlContent;

  @NonNull
  public final RecyclerView rvPhotoGroups;

  @NonNull
  public final TraceTextView size;

  @NonNull
  public final TraceTextView tvCurrentFolder;

  @NonNull
  public final TextView tvNext;

  private FragmentPhotoGalleryBinding(@NonNull TraceMaterialCardView rootView,
      @NonNull TraceMaterialCardView btnNext, @NonNull TextView count,
      @NonNull TraceCardView folderSelectorCard, @NonNull TraceImageView ivClose,
      @NonNull LinearLayout mainContentLayout, @NonNull ExoplayerActivityBinding playerInclude,
      @NonNull TraceProgressBar progressBar, @NonNull RelativeLayout relativeContent,
      @NonNull RelativeLayout relativeContent2, @NonNull TraceRelativeLayout rlContent,
      @NonNull RecyclerView rvPhotoGroups, @NonNull TraceTextView size,
      @NonNull TraceTextView tvCurrentFolder, @NonNull TextView tvNext) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.count = count;
    this.folderSelectorCard = folderSelectorCard;
    this.ivClose = ivClose;
    this.mainContentLayout = mainContentLayout;
    this.playerInclude = playerInclude;
    this.progressBar = progressBar;
    this.relativeContent = relativeContent;
    this.relativeContent2 = relativeContent2;
    this.rlContent = rlContent;
    this.rvPhotoGroups = rvPhotoGroups;
    this.size = size;
    this.tvCurrentFolder = tvCurrentFolder;
    this.tvNext = tvNext;
  }

  @Override
  @NonNull
  public TraceMaterialCardView getRoot() {
    return rootView;
  }

  /**
   * The view is created with no container and left detached; the caller adds getRoot() wherever
   * the gallery is shown.
   */
  @NonNull
  public static FragmentPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false in every case and then added by hand. This
    // way root is the card itself and not the parent that an attaching inflate would hand back,
    // and bind depends on that. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_photo_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoGalleryBinding bind(@NonNull View rootView) {
    // id is updated before every lookup, so at a break it still holds the id that was not found.
    int id;
    // Leaving this block by break skips the return and falls through to the error path, and no
    // lookups are done after the first missing view. For example, with rv_photo_groups absent, id
    // ends as R.id.rv_photo_groups, and size, tv_current_folder and tv_next are never searched.
    missingId: {
      id = R.id.btn_next;
      TraceMaterialCardView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.folder_selector_card;
      TraceCardView folderSelectorCard = ViewBindings.findChildViewById(rootView, id);
      if (folderSelectorCard == null) {
        break missingId;
      }

      id = R.id.iv_close;
      TraceImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.main_content_layout;
      LinearLayout mainContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainContentLayout == null) {
        break missingId;
      }

      id = R.id.player_include;
      // The include is found as a plain View and only then handed to the nested binding's bind.
      // That happens after the null check, so the nested bind is never given a missing include.
      View playerInclude = ViewBindings.findChildViewById(rootView, id);
      if (playerInclude == null) {
        break missingId;
      }
      ExoplayerActivityBinding binding_playerInclude = ExoplayerActivityBinding.bind(playerInclude);

      id = R.id.progress_bar;
      TraceProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.relative_content;
      RelativeLayout relativeContent = ViewBindings.findChildViewById(rootView, id);
      if (relativeContent == null) {
        break missingId;
      }

      id = R.id.relative_content2;
      RelativeLayout relativeContent2 = ViewBindings.findChildViewById(rootView, id);
      if (relativeContent2 == null) {
        break missingId;
      }

      id = R.id.rl_content;
      TraceRelativeLayout rlContent = ViewBindings.findChildViewById(rootView, id);
      if (rlContent == null) {
        break missingId;
      }

      id = R.id.rv_photo_groups;
      RecyclerView rvPhotoGroups = ViewBindings.findChildViewById(rootView, id);
      if (rvPhotoGroups == null) {
        break missingId;
      }

      id = R.id.size;
      TraceTextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.tv_current_folder;
      TraceTextView tvCurrentFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentFolder == null) {
        break missingId;
      }

      id = R.id.tv_next;
      TextView tvNext = ViewBindings.findChildViewById(rootView, id);
      if (tvNext == null) {
        break missingId;
      }

      // rootView is cast to the card type here; any other root type throws ClassCastException
      // before a binding is built.
      return new FragmentPhotoGalleryBinding((TraceMaterialCardView) rootView, btnNext, count,
          folderSelectorCard, ivClose, mainContentLayout, binding_playerInclude, progressBar,
          relativeContent, relativeContent2, rlContent, rvPhotoGroups, size, tvCurrentFolder,
          tvNext);
    }
    // The id is turned into its resource name, of the form package:id/entry, for both the log line
    // and the exception, so the two messages match. For example, a missing tv_next gives Missing
    // required view with ID: package:id/tv_next.
    ErrorLogger.e("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));

  }
}
