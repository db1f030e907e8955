/*
 * Wraps the views of the item_batch_editor_media layout so callers reach each child through a
 * typed final field instead of repeated id lookups. Either inflate overload creates the layout and
 * hands its root to bind. bind looks up nine children by id, casts the root to RelativeLayout and
 * passes everything to the private constructor. A binding is built only when every lookup
 * succeeds; otherwise the first absent id is passed to ErrorLogger.error and thrown as a
 * NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class ItemBatchEditorMediaBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot, whose return type narrows View to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TraceMaterialCardView cardCount;

  @NonNull
  public final LinearLayout centerLayout;

  @NonNull
  public final TraceImageView dragIcon;

  @NonNull
  public final TraceImageView earphone;

  @NonNull
  public final ImageView ivDragHandle;

  @NonNull
  public final TraceImageView ivType;

  /**
   * Not looked up by id: bind stores the root view itself here, so rlLayout and getRoot() are the
   * same object.
   */
  @NonNull
  public final RelativeLayout rlLayout;

  @NonNull
  public final TraceTextView tvCount;

  @NonNull
  public final TraceTextView tvMusicArtist;

  @NonNull
  public final TraceTextView tvMusicName;

  private ItemBatchEditorMediaBinding(@NonNull RelativeLayout rootView,
      @NonNull TraceMaterialCardView cardCount, @NonNull LinearLayout centerLayout,
      @NonNull TraceImageView dragIcon, @NonNull TraceImageView earphone,
      @NonNull ImageView ivDragHandle, @NonNull TraceImageView ivType,
      @NonNull RelativeLayout rlLayout, @NonNull TraceTextView tvCount,
      @NonNull TraceTextView tvMusicArtist, @NonNull TraceTextView tvMusicName) {
    this.rootView = rootView;
    this.cardCount = cardCount;
    this.centerLayout = centerLayout;
    this.dragIcon = dragIcon;
    this.earphone = earphone;
    this.ivDragHandle = ivDragHandle;
    this.ivType = ivType;
    this.rlLayout = rlLayout;
    this.tvCount = tvCount;
    this.tvMusicArtist = tvMusicArtist;
    this.tvMusicName = tvMusicName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBatchEditorMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated view is detached and its root layout_* attributes have no
    // parent to build params from; the caller adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBatchEditorMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching LayoutParams. Attaching by hand
    // below means the inflated root is what bind receives, not the parent that an attaching
    // inflate would return.
    View root = inflater.inflate(R.layout.item_batch_editor_media, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBatchEditorMediaBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // Each id is stored before its lookup so that, on a break, id names the view that was
      // absent. For example, a layout lacking card_count stops here and later reports that
      // resource's name.
      id = R.id.card_count;
      TraceMaterialCardView cardCount = ViewBindings.findChildViewById(rootView, id);
      if (cardCount == null) {
        break missingId;
      }

      id = R.id.center_layout;
      LinearLayout centerLayout = ViewBindings.findChildViewById(rootView, id);
      if (centerLayout == null) {
        break missingId;
      }

      id = R.id.drag_icon;
      TraceImageView dragIcon = ViewBindings.findChildViewById(rootView, id);
      if (dragIcon == null) {
        break missingId;
      }

      id = R.id.earphone;
      TraceImageView earphone = ViewBindings.findChildViewById(rootView, id);
      if (earphone == null) {
        break missingId;
      }

      id = R.id.iv_drag_handle;
      ImageView ivDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (ivDragHandle == null) {
        break missingId;
      }

      id = R.id.iv_type;
      TraceImageView ivType = ViewBindings.findChildViewById(rootView, id);
      if (ivType == null) {
        break missingId;
      }

      // findChildViewById searches only the subtrees below rootView and cannot return the root, so
      // the root is cast directly. The cast throws ClassCastException if the layout's root is
      // another type.
      RelativeLayout rlLayout = (RelativeLayout) rootView;

      id = R.id.tv_Count;
      TraceTextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_music_artist;
      TraceTextView tvMusicArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicArtist == null) {
        break missingId;
      }

      id = R.id.tv_music_name;
      TraceTextView tvMusicName = ViewBindings.findChildViewById(rootView, id);
      if (tvMusicName == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null views.
      return new ItemBatchEditorMediaBinding((RelativeLayout) rootView, cardCount, centerLayout,
          dragIcon, earphone, ivDragHandle, ivType, rlLayout, tvCount, tvMusicArtist,
          tvMusicName);
    }
    // getResourceName turns the numeric id into a readable name of the form package:type/entry,
    // for example one ending in id/iv_type, for both the log and the exception.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    // Throwing here means a caller never receives a binding with an unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
