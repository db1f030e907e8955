/*
 * Connects the fragment_profile layout to typed, named view references. Callers either use one of
 * the two inflate methods, which both end in bind, or pass an already inflated root straight to
 * bind. bind looks up each required ID below the root in a fixed order, wraps the two included
 * sub-layouts in their own bindings, and only then calls the private constructor, so every public
 * field is set once and no instance exists with an unset field. The first ID that cannot be found
 * ends the lookup with a logged message and an exception instead of a partial binding.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.theme.TraceImageView;
import com.jaltaria.rcloud.theme.TraceLinearLayout;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;
import com.jaltaria.rcloud.theme.TraceRelativeLayout;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.widget.BounceLayout;
import com.jaltaria.rcloud.widget.TagTabLayout;

import unnamed.ErrorLogger;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Holds the same object as profileContainer, since bind passes the root for both; getRoot
   * returns this one.
   */
  @NonNull
  private final TraceRelativeLayout rootView;

  @NonNull
  public final RelativeLayout avatarContainer;

  @NonNull
  public final CollapsingToolbarLayout backLinear2;

  @NonNull
  public final BounceLayout bounceLayout;

  @NonNull
  public final TraceMaterialCardView cardMain;

  @NonNull
  public final TraceTextView fansCount;

  @NonNull
  public final TraceTextView followCount;

  /**
   * Holds a nested binding built from the included view, not the view itself, so the included
   * layout's children are reached through it.
   */
  @NonNull
  public final ProfileExtraViewBinding includeExtraView;

  @NonNull
  public final IncFunBinding includeFunView;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final TraceImageView ivGender;

  @NonNull
  public final TraceImageView ivMore;

  @NonNull
  public final TraceImageView ivScan;

  @NonNull
  public final TraceImageView ivSearch;

  /**
   * Not found by ID: bind fills it with rootView cast to TraceRelativeLayout.
   */
  @NonNull
  public final TraceRelativeLayout profileContainer;

  @NonNull
  public final AppBarLayout rvAppBarLayout;

  @NonNull
  public final TagTabLayout tagTabLayout;

  @NonNull
  public final TraceLinearLayout topLayout;

  @NonNull
  public final ShapeableImageView userAvatarJust;

  @NonNull
  public final ShapeableImageView userAvatarVice;

  @NonNull
  public final LinearLayout userInfoContainer;

  @NonNull
  public final TraceTextView userNameJust;

  @NonNull
  public final TraceTextView userNameVice;

  @NonNull
  public final ViewPager2 vpProfileLibrary;

  /**
   * Private, so instances come only from bind, which passes a value for each field only after its
   * lookup has succeeded.
   */
  private FragmentProfileBinding(@NonNull TraceRelativeLayout rootView,
      @NonNull RelativeLayout avatarContainer, @NonNull CollapsingToolbarLayout backLinear2,
      @NonNull BounceLayout bounceLayout, @NonNull TraceMaterialCardView cardMain,
      @NonNull TraceTextView fansCount, @NonNull TraceTextView followCount,
      @NonNull ProfileExtraViewBinding includeExtraView, @NonNull IncFunBinding includeFunView,
      @NonNull ImageView ivBackground, @NonNull TraceImageView ivGender,
      @NonNull TraceImageView ivMore, @NonNull TraceImageView ivScan,
      @NonNull TraceImageView ivSearch, @NonNull TraceRelativeLayout profileContainer,
      @NonNull AppBarLayout rvAppBarLayout, @NonNull TagTabLayout tagTabLayout,
      @NonNull TraceLinearLayout topLayout, @NonNull ShapeableImageView userAvatarJust,
      @NonNull ShapeableImageView userAvatarVice, @NonNull LinearLayout userInfoContainer,
      @NonNull TraceTextView userNameJust, @NonNull TraceTextView userNameVice,
      @NonNull ViewPager2 vpProfileLibrary) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.backLinear2 = backLinear2;
    this.bounceLayout = bounceLayout;
    this.cardMain = cardMain;
    this.fansCount = fansCount;
    this.followCount = followCount;
    this.includeExtraView = includeExtraView;
    this.includeFunView = includeFunView;
    this.ivBackground = ivBackground;
    this.ivGender = ivGender;
    this.ivMore = ivMore;
    this.ivScan = ivScan;
    this.ivSearch = ivSearch;
    this.profileContainer = profileContainer;
    this.rvAppBarLayout = rvAppBarLayout;
    this.tagTabLayout = tagTabLayout;
    this.topLayout = topLayout;
    this.userAvatarJust = userAvatarJust;
    this.userAvatarVice = userAvatarVice;
    this.userInfoContainer = userInfoContainer;
    this.userNameJust = userNameJust;
    this.userNameVice = userNameVice;
    this.vpProfileLibrary = vpProfileLibrary;
  }

  @Override
  @NonNull
  public TraceRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the new root has no parent to build its layout params
    // from and is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so it can build the root's layout params; attaching
    // is left to the check below. When attachToParent is true, parent must be non-null or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the root is added, so if an ID is missing the exception comes with the
    // view already attached to parent.
    return bind(root);
  }

  /**
   * rootView must be the root of a fragment_profile layout and must be a TraceRelativeLayout. If a
   * required ID is missing, the first one found missing is logged and a NullPointerException is
   * thrown.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Declared outside the block so that, after a break, it still holds the ID that failed. For
    // example, if card_main is absent, the lookups for avatar_container, back_Linear2 and
    // bounceLayout succeed, id is set to R.id.card_main, the null check breaks, and the message
    // names card_main.
    int id;
    // The return at the end is the only normal way out of this block; every break skips it and
    // lands on the error code after it.
    missingId: {
      // IDs are checked in this fixed order, which decides which one is reported when several are
      // missing.
      id = R.id.avatar_container;
      // The generic lookup casts its result to the declared type at this assignment, so a view
      // with the right ID but another class throws ClassCastException rather than breaking.
      RelativeLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.back_Linear2;
      CollapsingToolbarLayout backLinear2 = ViewBindings.findChildViewById(rootView, id);
      if (backLinear2 == null) {
        break missingId;
      }

      id = R.id.bounceLayout;
      BounceLayout bounceLayout = ViewBindings.findChildViewById(rootView, id);
      if (bounceLayout == null) {
        break missingId;
      }

      id = R.id.card_main;
      TraceMaterialCardView cardMain = ViewBindings.findChildViewById(rootView, id);
      if (cardMain == null) {
        break missingId;
      }

      id = R.id.fans_count;
      TraceTextView fansCount = ViewBindings.findChildViewById(rootView, id);
      if (fansCount == null) {
        break missingId;
      }

      id = R.id.follow_count;
      TraceTextView followCount = ViewBindings.findChildViewById(rootView, id);
      if (followCount == null) {
        break missingId;
      }

      id = R.id.include_extra_view;
      View includeExtraView = ViewBindings.findChildViewById(rootView, id);
      if (includeExtraView == null) {
        break missingId;
      }
      // The included root is wrapped at once; the field keeps this binding, and the raw view is
      // not kept.
      ProfileExtraViewBinding binding_includeExtraView = ProfileExtraViewBinding.bind(includeExtraView);

      id = R.id.include_fun_view;
      View includeFunView = ViewBindings.findChildViewById(rootView, id);
      if (includeFunView == null) {
        break missingId;
      }
      IncFunBinding binding_includeFunView = IncFunBinding.bind(includeFunView);

      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.iv_gender;
      TraceImageView ivGender = ViewBindings.findChildViewById(rootView, id);
      if (ivGender == null) {
        break missingId;
      }

      id = R.id.iv_more;
      TraceImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.iv_scan;
      TraceImageView ivScan = ViewBindings.findChildViewById(rootView, id);
      if (ivScan == null) {
        break missingId;
      }

      id = R.id.iv_search;
      TraceImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      // No lookup: the root itself is the container. If rootView is not a TraceRelativeLayout,
      // this cast throws ClassCastException, but only after the thirteen lookups and two include
      // bindings above have succeeded.
      TraceRelativeLayout profileContainer = (TraceRelativeLayout) rootView;

      id = R.id.rv_appBarLayout;
      AppBarLayout rvAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (rvAppBarLayout == null) {
        break missingId;
      }

      id = R.id.tagTabLayout;
      TagTabLayout tagTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tagTabLayout == null) {
        break missingId;
      }

      id = R.id.topLayout;
      TraceLinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.user_avatar_just;
      ShapeableImageView userAvatarJust = ViewBindings.findChildViewById(rootView, id);
      if (userAvatarJust == null) {
        break missingId;
      }

      id = R.id.user_avatar_vice;
      ShapeableImageView userAvatarVice = ViewBindings.findChildViewById(rootView, id);
      if (userAvatarVice == null) {
        break missingId;
      }

      id = R.id.user_info_container;
      LinearLayout userInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (userInfoContainer == null) {
        break missingId;
      }

      id = R.id.user_name_just;
      TraceTextView userNameJust = ViewBindings.findChildViewById(rootView, id);
      if (userNameJust == null) {
        break missingId;
      }

      id = R.id.user_name_vice;
      TraceTextView userNameVice = ViewBindings.findChildViewById(rootView, id);
      if (userNameVice == null) {
        break missingId;
      }

      id = R.id.vpProfileLibrary;
      ViewPager2 vpProfileLibrary = ViewBindings.findChildViewById(rootView, id);
      if (vpProfileLibrary == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups found a view; the root is cast again here for the
      // rootView argument.
      return new FragmentProfileBinding((TraceRelativeLayout) rootView, avatarContainer,
          backLinear2, bounceLayout, cardMain, fansCount, followCount, binding_includeExtraView,
          binding_includeFunView, ivBackground, ivGender, ivMore, ivScan, ivSearch, profileContainer,
          rvAppBarLayout, tagTabLayout, topLayout, userAvatarJust, userAvatarVice, userInfoContainer,
          userNameJust, userNameVice, vpProfileLibrary);
    }
    // Turns the numeric ID left in id into its full resource name, in package:type/entry form, for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message goes to ErrorLogger.e first; the exception below carries the same text.
    ErrorLogger.e("Missing required view with ID: ".concat(missingId));
    // No binding is built on this path. A NullPointerException is thrown and none of the views are
    // bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
