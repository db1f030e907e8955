/*
 * Binds the operate_strip layout, a LinearLayout root holding numbered content containers and
 * share and delete controls, to typed final fields. Either inflate overload loads the layout and
 * passes its root to bind. bind performs seventeen child lookups by id in a fixed order, then
 * casts the root itself for both rootView and viewContent. A binding exists only when every lookup
 * succeeds; otherwise the first missing id is logged through ErrorLogger and thrown as a
 * NullPointerException.
 */
package com.jaltaria.rcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceTextView;

import unnamed.ErrorLogger;

public final class OperateStripBinding implements ViewBinding {
  /**
   * The inflated root; viewContent refers to this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container1;

  @NonNull
  public final LinearLayout container2;

  @NonNull
  public final LinearLayout content1;

  /**
   * content_10 and content_11 are checked right after content_1, before content_2, so a failure
   * message does not follow numeric order.
   */
  @NonNull
  public final LinearLayout content10;

  @NonNull
  public final TraceTextView content10Text;

  @NonNull
  public final LinearLayout content11;

  @NonNull
  public final LinearLayout content2;

  @NonNull
  public final LinearLayout content3;

  @NonNull
  public final LinearLayout content4;

  @NonNull
  public final LinearLayout content5;

  @NonNull
  public final LinearLayout content6;

  @NonNull
  public final LinearLayout content7;

  @NonNull
  public final LinearLayout content8;

  @NonNull
  public final LinearLayout content9;

  @NonNull
  public final ImageView deleteIcon;

  @NonNull
  public final TraceTextView deleteText;

  @NonNull
  public final TraceTextView tvShare;

  /**
   * Not found by id: bind casts the root into this field, so viewContent and getRoot() are always
   * identical.
   */
  @NonNull
  public final LinearLayout viewContent;

  /**
   * Only bind calls this, after every lookup has succeeded; the root arrives twice, as rootView
   * and as viewContent.
   */
  private OperateStripBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container1,
      @NonNull LinearLayout container2, @NonNull LinearLayout content1,
      @NonNull LinearLayout content10, @NonNull TraceTextView content10Text,
      @NonNull LinearLayout content11, @NonNull LinearLayout content2,
      @NonNull LinearLayout content3, @NonNull LinearLayout content4,
      @NonNull LinearLayout content5, @NonNull LinearLayout content6,
      @NonNull LinearLayout content7, @NonNull LinearLayout content8,
      @NonNull LinearLayout content9, @NonNull ImageView deleteIcon,
      @NonNull TraceTextView deleteText, @NonNull TraceTextView tvShare,
      @NonNull LinearLayout viewContent) {
    this.rootView = rootView;
    this.container1 = container1;
    this.container2 = container2;
    this.content1 = content1;
    this.content10 = content10;
    this.content10Text = content10Text;
    this.content11 = content11;
    this.content2 = content2;
    this.content3 = content3;
    this.content4 = content4;
    this.content5 = content5;
    this.content6 = content6;
    this.content7 = content7;
    this.content8 = content8;
    this.content9 = content9;
    this.deleteIcon = deleteIcon;
    this.deleteText = deleteText;
    this.tvShare = tvShare;
    this.viewContent = viewContent;
  }

  /**
   * Returns the root as a LinearLayout, narrowing ViewBinding's View return type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent without attaching; the root's layout params stay unset until a caller adds
   * the view.
   */
  @NonNull
  public static OperateStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OperateStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false in every case, so inflate returns the strip's own root rather than
    // parent; parent, if given, only shapes the layout params.
    View root = inflater.inflate(R.layout.operate_strip, parent, false);
    // Attaching by hand keeps root as the view passed to bind. parent must be non-null whenever
    // attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OperateStripBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure message can name the missing view.
    int id;
    // A missing child breaks to the error path with id still set to its id. The checks run in the
    // order written, which is not numeric: if content_2 and content_10 are both absent, the
    // message names content_10, because its lookup runs first.
    missingId: {
      id = R.id.container_1;
      LinearLayout container1 = ViewBindings.findChildViewById(rootView, id);
      if (container1 == null) {
        break missingId;
      }

      id = R.id.container_2;
      LinearLayout container2 = ViewBindings.findChildViewById(rootView, id);
      if (container2 == null) {
        break missingId;
      }

      id = R.id.content_1;
      LinearLayout content1 = ViewBindings.findChildViewById(rootView, id);
      if (content1 == null) {
        break missingId;
      }

      id = R.id.content_10;
      LinearLayout content10 = ViewBindings.findChildViewById(rootView, id);
      if (content10 == null) {
        break missingId;
      }

      id = R.id.content_10_text;
      TraceTextView content10Text = ViewBindings.findChildViewById(rootView, id);
      if (content10Text == null) {
        break missingId;
      }

      id = R.id.content_11;
      LinearLayout content11 = ViewBindings.findChildViewById(rootView, id);
      if (content11 == null) {
        break missingId;
      }

      id = R.id.content_2;
      LinearLayout content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.content_3;
      LinearLayout content3 = ViewBindings.findChildViewById(rootView, id);
      if (content3 == null) {
        break missingId;
      }

      id = R.id.content_4;
      LinearLayout content4 = ViewBindings.findChildViewById(rootView, id);
      if (content4 == null) {
        break missingId;
      }

      id = R.id.content_5;
      LinearLayout content5 = ViewBindings.findChildViewById(rootView, id);
      if (content5 == null) {
        break missingId;
      }

      id = R.id.content_6;
      LinearLayout content6 = ViewBindings.findChildViewById(rootView, id);
      if (content6 == null) {
        break missingId;
      }

      id = R.id.content_7;
      LinearLayout content7 = ViewBindings.findChildViewById(rootView, id);
      if (content7 == null) {
        break missingId;
      }

      id = R.id.content_8;
      LinearLayout content8 = ViewBindings.findChildViewById(rootView, id);
      if (content8 == null) {
        break missingId;
      }

      id = R.id.content_9;
      LinearLayout content9 = ViewBindings.findChildViewById(rootView, id);
      if (content9 == null) {
        break missingId;
      }

      id = R.id.delete_icon;
      ImageView deleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon == null) {
        break missingId;
      }

      id = R.id.delete_text;
      TraceTextView deleteText = ViewBindings.findChildViewById(rootView, id);
      if (deleteText == null) {
        break missingId;
      }

      id = R.id.tv_share;
      TraceTextView tvShare = ViewBindings.findChildViewById(rootView, id);
      if (tvShare == null) {
        break missingId;
      }

      // The cast comes after all seventeen lookups, so a missing child is reported before a wrong
      // root type could raise ClassCastException.
      LinearLayout viewContent = (LinearLayout) rootView;

      // rootView and viewContent receive the same LinearLayout; changing one field's view changes
      // what the other sees.
      return new OperateStripBinding((LinearLayout) rootView, container1, container2, content1,
          content10, content10Text, content11, content2, content3, content4, content5, content6,
          content7, content8, content9, deleteIcon, deleteText, tvShare, viewContent);
    }
    // Resolves the failing id to its resource name, so the message names the view instead of
    // showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // The log entry is written before the throw, so the missing id is recorded even if the
    // exception is caught upstream.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
