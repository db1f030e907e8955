/*
 * Runs a video gallery screen. On creation it inflates the gallery layout and styles the status
 * bar to match the current night mode. It sets the action bar title with an up arrow, and on a
 * fresh start places a VideoGalleryFragment built with newInstance(false) into the fragment
 * container. Up navigation goes through the normal back-press handling.
 */
package com.jaltaria.rcloud.photoview;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.photoview.ui.VideoGalleryFragment;

import unnamed.WindowInsetsHelper;

public final class VideoGalleryActivity extends AppCompatActivity {

   private final void setupWindow() {
      // Only the night bits of uiMode are compared, so any value other than UI_MODE_NIGHT_YES,
      // including an undefined mode, takes the light branch.
      boolean isDarkMode = (this.getResources().getConfiguration().uiMode
              & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      if (isDarkMode) {
         this.getWindow().setStatusBarColor(Color.TRANSPARENT);
         // Below Android 11 the legacy decor view flags are used; passing 0 clears every system UI
         // visibility flag, the light-status-bar flag among them, so the icons draw light.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            this.getWindow().getDecorView().setSystemUiVisibility(0);
         } else {
            WindowInsetsController insetsController = this.getWindow().getInsetsController();
            // getInsetsController may return null, for instance before the window has a decor
            // view, so the icon style is then left unchanged.
            if (insetsController != null) {
               WindowInsetsHelper.clearLightStatusBars(insetsController);
            }
         }
      } else {
         this.getWindow().setStatusBarColor(Color.WHITE);
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
         } else {
            WindowInsetsController insetsController = this.getWindow().getInsetsController();
            if (insetsController != null) {
               WindowInsetsHelper.setLightStatusBars(insetsController);
            }
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_photo_gallery);
      this.setupWindow();
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle("本地视频");
         actionBar.setDisplayHomeAsUpEnabled(true);
      }
      // After recreation the fragment manager restores the existing fragment itself, so replacing
      // it again would discard that fragment's state.
      if (savedInstanceState == null) {
         this.getSupportFragmentManager().beginTransaction()
                 .replace(R.id.fragment_container, VideoGalleryFragment.Companion.newInstance(false))
                 .commit();
      }
   }

   @Override
   public boolean onSupportNavigateUp() {
      this.onBackPressed();
      return true;
   }
}
