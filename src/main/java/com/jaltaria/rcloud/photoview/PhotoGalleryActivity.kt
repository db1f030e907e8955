/*
 * Hosts the photo or video gallery fragment as a standalone screen, chosen by the "gallery_type"
 * extra, and colours the status bar to suit day or night mode. onCreate first sets the layout,
 * then styles the window, and adds the fragment only on first creation.
 */
package com.jaltaria.rcloud.photoview

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.photoview.ui.PhotoGalleryFragment
import com.jaltaria.rcloud.photoview.ui.VideoGalleryFragment
import unnamed.WindowInsetsHelper

class PhotoGalleryActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_gallery)
        setupWindow()
        // A missing extra falls back to photo. Only "video" in any letter case, such as "VIDEO",
        // selects video, and any other value such as "image" selects photo.
        val galleryType = intent.getStringExtra("gallery_type") ?: "photo"
        val isVideo = galleryType.equals("video", ignoreCase = true)
        // On recreation the fragment manager restores the earlier fragment, and replacing it again
        // would discard that restored instance.
        if (savedInstanceState == null)
        {
            val fragment = if (isVideo)
                VideoGalleryFragment.newInstance(false)
            else
                PhotoGalleryFragment.newInstance(false)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }

    private fun setupWindow()
    {
        // The night bits of uiMode are masked out, so both NIGHT_NO and UNDEFINED take the day
        // branch.
        val isNightMode = (resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        if (isNightMode)
        {
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                // Below API 30, clearing every flag removes LIGHT_STATUS_BAR, so the icons draw
                // light over the transparent bar.
                window.decorView.systemUiVisibility = 0
            }
            else
            {
                // A null insetsController leaves the bar appearance unchanged.
                window.insetsController?.let { WindowInsetsHelper.applyNightAppearance(it) }
            }
        }
        else
        {
            window.statusBarColor = android.graphics.Color.WHITE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                // This flag gives dark icons so they stay visible on the white bar.
                window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            else
            {
                window.insetsController?.let { WindowInsetsHelper.applyDayAppearance(it) }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean
    {
        // The up arrow behaves exactly like the back action.
        onBackPressed()
        return true
    }

    override fun finish()
    {
        super.finish()
    }
}
