/*
 * Binds the item_heartbeat_page layout, a LinearLayout that holds four copies of the heartbeat
 * item. For each copy, bind finds the child view by id and hands it to ItemHeartbeatBinding.bind,
 * which resolves that copy's own inner views. The page binding is built only after all four nested
 * bindings exist. An absent item id is logged and thrown here, while an absent inner view is
 * reported by the nested bind with the inner id.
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

import unnamed.ErrorLogger;

public final class ItemHeartbeatPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A full nested binding, so callers reach inner views as item1.tvMusicName and so on; each of
   * the four fields refers to a distinct subtree.
   */
  @NonNull
  public final ItemHeartbeatBinding item1;

  @NonNull
  public final ItemHeartbeatBinding item2;

  @NonNull
  public final ItemHeartbeatBinding item3;

  @NonNull
  public final ItemHeartbeatBinding item4;

  private ItemHeartbeatPageBinding(@NonNull LinearLayout rootView,
      @NonNull ItemHeartbeatBinding item1, @NonNull ItemHeartbeatBinding item2,
      @NonNull ItemHeartbeatBinding item3, @NonNull ItemHeartbeatBinding item4) {
    this.rootView = rootView;
    this.item1 = item1;
    this.item2 = item2;
    this.item3 = item3;
    this.item4 = item4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeartbeatPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeartbeatPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams, and root stays the page view that bind expects.
    View root = inflater.inflate(R.layout.item_heartbeat_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeartbeatPageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // id tracks only the item ids; a failure inside a nested bind throws from there and never
      // reaches the report below.
      id = R.id.item1;
      View item1 = ViewBindings.findChildViewById(rootView, id);
      if (item1 == null) {
        break missingId;
      }
      // Binding is scoped to item1's subtree, so ids like tv_music_name repeated in all four items
      // resolve to item1's own copy.
      ItemHeartbeatBinding binding_item1 = ItemHeartbeatBinding.bind(item1);

      id = R.id.item2;
      View item2 = ViewBindings.findChildViewById(rootView, id);
      if (item2 == null) {
        break missingId;
      }
      ItemHeartbeatBinding binding_item2 = ItemHeartbeatBinding.bind(item2);

      id = R.id.item3;
      View item3 = ViewBindings.findChildViewById(rootView, id);
      if (item3 == null) {
        break missingId;
      }
      ItemHeartbeatBinding binding_item3 = ItemHeartbeatBinding.bind(item3);

      id = R.id.item4;
      View item4 = ViewBindings.findChildViewById(rootView, id);
      if (item4 == null) {
        break missingId;
      }
      ItemHeartbeatBinding binding_item4 = ItemHeartbeatBinding.bind(item4);

      // Reached only after all four items and their inner views were found; the root must be a
      // LinearLayout or the cast throws.
      return new ItemHeartbeatPageBinding((LinearLayout) rootView, binding_item1, binding_item2,
          binding_item3, binding_item4);
    }
    // Names the missing item's resource, for example one ending in id/item3 when only the third
    // copy is absent.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.error("Missing required view with ID: ".concat(missingId));
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
