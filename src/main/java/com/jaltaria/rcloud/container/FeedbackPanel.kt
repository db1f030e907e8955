package com.jaltaria.rcloud.container

import android.content.Context
import android.view.View
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil

/**
 * FeedbackPanel - Manages the feedback feature
 *
 * This object provides a method to show the feedback panel using the TipsDialogBuilder framework.
 * The panel opens from the right side of the screen and contains the feedback UI layout.
 *
 * Features:
 * - Right-side panel positioning with animation
 * - Integration with TipsDialogBuilder for consistent dialog management
 * - Transparent background with no stroke
 *
 * The feedback panel appears from the right side of the screen with
 * a transparent background, making it suitable for overlay scenarios.
 */
object FeedbackPanel {

    // onCloseClick: dismisses tips overlay.
    private fun onCloseClick(closeClickView: View, view: View) {
        // Haptic feedback fires before the overlay is dismissed.
        HapticFeedbackHelper.performKeyboardTap(closeClickView)
        TipsOverlayManager.dismiss()
    }

    // setUpPanelView: wires close and insets handling.
    private fun setUpPanelView(dialogView: View){
        // Uses the close view itself, not the clicked view, as the haptic source.
        val closeClickView = dialogView.findViewById<View>(R.id.end_close)
        // A layout without R.id.end_close is tolerated and simply gets no close handler.
        if(closeClickView != null){
            val listener = View.OnClickListener{view ->
                onCloseClick(closeClickView,view)
            }
            closeClickView.setOnClickListener(listener)
        }
        // Keep top content below the status bar.
        val topContent = dialogView.findViewById<View>(R.id.top_content)
        // Needed because openPanel sets setIgnoreSystemBarsInsets(true), so the panel itself is
        // not inset. R.id.top_content is not null-checked and must exist in the layout.
        InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topContent)
    }

    /**
     * Shows the feedback panel from the right side of the screen.
     *
     * This method creates and displays the feedback UI using the TipsDialogBuilder framework.
     * The panel opens with a transparent background and appears from the right side of the screen.
     *
     * The builder is configured with:
     * - Right translate only animation
     * - Transparent background color
     * - No stroke/border
     *
     * @param context The context to use for creating the dialog
     */
    fun openPanel(context: Context) {
        // Build and display the feedback panel using TipsDialogBuilder
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)                         // No border stroke
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)            // Enable right translate animation only
            .setTipsCardBackgroundColor(android.R.color.transparent)  // Transparent background
            .setTipsStrokeColor(android.R.color.transparent)         // Transparent stroke
            .setLayoutMargin(0, 0, 0, 0)                  // No margins for full-screen layout
            .setView(R.layout.panel_feedback, { dialogView ->
                setUpPanelView(dialogView)
            })
            .setPosition(TipsDialogPosition.RIGHT)         // Position from right side
            .show()
    }
}
