/*
 * Shows a photo or video gallery fragment inside a full-screen tips overlay that slides in from
 * the right, and removes it again when the overlay is dismissed. openPhoto and openVideo both go
 * through open. open builds the overlay, swaps the chosen fragment into the blank root under a
 * fixed tag, and then posts a step that wires the fragment's panel callback and fires the opened
 * listener. That listener is state shared across calls. open clears it before showing, and
 * closePanel clears it again, so only a listener set after open returns and before the posted step
 * runs gets invoked.
 */
package com.jaltaria.rcloud.photoview

import android.content.Context
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.ui.PhotoGalleryFragment
import com.jaltaria.rcloud.photoview.ui.VideoGalleryFragment

object GalleryPanel
{
    // The same tag is used to add the fragment in open and to find it in closePanel, so both
    // places must keep matching values.
    private const val FRAGMENT_TAG = "GalleryPanelFragment"

    // This one-shot hook is fired once the fragment is wired, and both open and closePanel reset
    // it to null.
    private var onPanelOpenedListener: (() -> Unit)? = null

    fun setOnPanelOpenedListener(listener: (() -> Unit)?)
    {
        onPanelOpenedListener = listener
    }

    // The defaults give a 6-column grid with single selection, and both values go straight to
    // PhotoGalleryFragment.newInstance.
    fun openPhoto(context: Context, spanCount: Int = 6, selectCount: Int = 1)
    {
        open(context, isVideo = false, spanCount = spanCount, selectCount = selectCount)
    }

    fun openVideo(context: Context)
    {
        open(context, isVideo = true)
    }

    private fun open(context: Context, isVideo: Boolean, spanCount: Int = 6, selectCount: Int = 1)
    {
        // Any other context is ignored without error, because the fragment transaction needs
        // supportFragmentManager.
        if (context !is FragmentActivity) return
        // This drops any listener left over from an earlier panel, so it cannot fire for this one.
        onPanelOpenedListener = null
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.overlay_fullscreen_blank) { view ->
                val container = view.findViewById<FrameLayout>(R.id.overlayBlankRoot)
                // PhotoGalleryActivity passes false as this first argument instead.
                val fragment = if (isVideo)
                    VideoGalleryFragment.newInstance(true)
                else
                    PhotoGalleryFragment.newInstance(true, spanCount, selectCount)
                // commitAllowingStateLoss lets the swap proceed even after the activity has saved
                // its state, and the commit is not run immediately, which is why the wiring is
                // posted.
                context.supportFragmentManager.beginTransaction()
                    .replace(R.id.overlayBlankRoot, fragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss()
                // Wire the panel callbacks once the fragment has been attached
                container.post {
                    onPanelFragmentReady(isVideo, fragment)
                }
            }
            .setOnDismissListener {
                // Removing the tagged fragment here keeps it from outliving the overlay.
                closePanel(context)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    private fun onPanelFragmentReady(isVideo: Boolean, fragment: Fragment)
    {
        // The safe casts turn a type mismatch into a no-op rather than a crash.
        if (isVideo)
            (fragment as? VideoGalleryFragment)?.setupPanelCallback()
        else
            (fragment as? PhotoGalleryFragment)?.setupPanelCallback()
        // This fires even when the cast above fails and nothing was wired.
        onPanelOpenedListener?.invoke()
    }

    private fun closePanel(activity: FragmentActivity)
    {
        activity.supportFragmentManager.apply {
            // When no fragment carries the tag, nothing is removed, but the listener is still
            // cleared.
            findFragmentByTag(FRAGMENT_TAG)?.let {
                beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
        onPanelOpenedListener = null
    }

    fun dismiss()
    {
        // Fragment cleanup is not done here; it happens in the overlay's dismiss listener.
        TipsOverlayManager.dismiss()
    }
}
