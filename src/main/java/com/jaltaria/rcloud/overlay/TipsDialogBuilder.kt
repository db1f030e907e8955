package com.jaltaria.rcloud.overlay

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import android.view.View

/**
 * Fluent builder for a tips panel shown over the current activity.
 *
 * A panel either shows the layout given to [setView] (the callback receives the inflated view) or,
 * when no layout is given, the built-in title/message layout filled from [setTitle], [setMessage]
 * and the two buttons. Sizes given as Int are dp, colors passed to the setTips*Color methods are
 * color resources. [show] adds the panel to the activity and registers it with
 * [TipsOverlayManager], which closes the top-most panel.
 */
class TipsDialogBuilder(private val context: Context) {

    // Content
    @LayoutRes
    internal var layoutRes: Int = 0
    internal var onViewCreated: ((View) -> Unit)? = null

    // Card appearance (dp, and resolved color ints; null means the theme default)
    internal var cornerRadiiDp: IntArray = intArrayOf(DEFAULT_RADIUS_DP, DEFAULT_RADIUS_DP, DEFAULT_RADIUS_DP, DEFAULT_RADIUS_DP)
    internal var strokeWidthDp: Int = DEFAULT_STROKE_WIDTH_DP
    internal var strokeColor: Int? = null
    internal var cardBackgroundColor: Int? = null
    internal var layoutMarginDp: IntArray = intArrayOf(DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP, DEFAULT_MARGIN_DP)

    // Placement and behaviour
    internal var position: TipsDialogPosition = TipsDialogPosition.BOTTOM
    internal var ignoreSystemBarsInsets: Boolean = false
    internal var controlStatusBar: Boolean = false
    internal var bottomTranslateOnly: Boolean = false
    internal var rightTranslateOnly: Boolean = false
    internal var bottomEnterDuration: Long = DEFAULT_ENTER_DURATION
    internal var bottomExitDuration: Long = DEFAULT_EXIT_DURATION
    internal var bottomSwipeDismissDisabled: Boolean = false
    internal var rightSwipeDismissDisabled: Boolean = false
    internal var followIme: Boolean = false
    internal var cancelable: Boolean = true
    internal var backPressedInterceptor: (() -> Boolean)? = null
    internal var dismissListener: (() -> Unit)? = null

    // Built-in title/message layout
    internal var title: CharSequence? = null
    internal var message: CharSequence? = null
    internal var iconVisible: Boolean = false
    internal var cancelTextColor: Int? = null
    internal var confirmBackground: Drawable? = null
    internal var positiveText: CharSequence? = null
    internal var positiveAction: (() -> Unit)? = null
    internal var negativeText: CharSequence? = null
    internal var negativeAction: (() -> Unit)? = null

    /** Same radius in dp for all four corners. */
    fun setTipsCardRadius(radius: Int): TipsDialogBuilder = apply {
        cornerRadiiDp = intArrayOf(radius, radius, radius, radius)
    }

    /** Corner radii in dp: top-left, top-right, bottom-right, bottom-left. */
    fun setTipsCardRadius(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int): TipsDialogBuilder = apply {
        cornerRadiiDp = intArrayOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    /** Card border width in dp; 0 draws no border. */
    fun setTipsStrokeWidth(width: Int): TipsDialogBuilder = apply {
        strokeWidthDp = width
    }

    fun setTipsStrokeColor(@ColorRes colorRes: Int): TipsDialogBuilder = apply {
        strokeColor = ContextCompat.getColor(context, colorRes)
    }

    fun setTipsCardBackgroundColor(@ColorRes colorRes: Int): TipsDialogBuilder = apply {
        cardBackgroundColor = ContextCompat.getColor(context, colorRes)
    }

    /** Margins in dp between the card and the screen edges. */
    fun setLayoutMargin(left: Int, top: Int, right: Int, bottom: Int): TipsDialogBuilder = apply {
        layoutMarginDp = intArrayOf(left, top, right, bottom)
    }

    /**
     * When true the card is laid out under the status and navigation bars and the content pads
     * itself; when false the card keeps clear of them.
     */
    fun setIgnoreSystemBarsInsets(ignore: Boolean): TipsDialogBuilder = apply {
        ignoreSystemBarsInsets = ignore
    }

    /**
     * When true the panel (its dimmed background included) also covers the status bar area; when
     * false it starts below the status bar and leaves it uncovered.
     */
    fun setControlStatusBar(control: Boolean): TipsDialogBuilder = apply {
        controlStatusBar = control
    }

    /** A bottom panel enters and leaves by sliding only, without fading. */
    fun setBottomTranslateOnlyEnabled(enabled: Boolean): TipsDialogBuilder = apply {
        bottomTranslateOnly = enabled
    }

    /** A right panel enters and leaves by sliding only, without fading. */
    fun setRightTranslateOnlyEnabled(enabled: Boolean): TipsDialogBuilder = apply {
        rightTranslateOnly = enabled
    }

    /** Enter and exit animation durations in milliseconds for a bottom panel. */
    fun setBottomSmoothDuration(enterDuration: Long, exitDuration: Long): TipsDialogBuilder = apply {
        bottomEnterDuration = enterDuration
        bottomExitDuration = exitDuration
    }

    fun setBottomSwipeDismissDisabled(disabled: Boolean): TipsDialogBuilder = apply {
        bottomSwipeDismissDisabled = disabled
    }

    fun setRightSwipeDismissDisabled(disabled: Boolean): TipsDialogBuilder = apply {
        rightSwipeDismissDisabled = disabled
    }

    /** The card moves up with the soft keyboard. */
    fun setFollowImeEnabled(enabled: Boolean): TipsDialogBuilder = apply {
        followIme = enabled
    }

    /** When false, neither back nor a tap outside the card closes the panel. */
    fun setCancelable(cancelable: Boolean): TipsDialogBuilder = apply {
        this.cancelable = cancelable
    }

    /** Asked first on back; returning true means the back press was handled and the panel stays. */
    fun setOnBackPressedInterceptor(interceptor: () -> Boolean): TipsDialogBuilder = apply {
        backPressedInterceptor = interceptor
    }

    /** Runs once the panel has been removed, however it was closed. */
    fun setOnDismissListener(listener: () -> Unit): TipsDialogBuilder = apply {
        dismissListener = listener
    }

    fun setView(@LayoutRes layoutRes: Int, onViewCreated: (View) -> Unit): TipsDialogBuilder = apply {
        this.layoutRes = layoutRes
        this.onViewCreated = onViewCreated
    }

    fun setPosition(position: TipsDialogPosition): TipsDialogBuilder = apply {
        this.position = position
    }

    fun setTitle(title: CharSequence?): TipsDialogBuilder = apply {
        this.title = title
    }

    fun setMessage(message: CharSequence?): TipsDialogBuilder = apply {
        this.message = message
    }

    fun setIconVisible(visible: Boolean): TipsDialogBuilder = apply {
        iconVisible = visible
    }

    /** Text color (a color int) of the cancel button. */
    fun setCancelTextColor(color: Int): TipsDialogBuilder = apply {
        cancelTextColor = color
    }

    fun setConfirmBackgroundDrawable(drawable: Drawable?): TipsDialogBuilder = apply {
        confirmBackground = drawable
    }

    fun setPositiveButton(text: CharSequence, action: () -> Unit): TipsDialogBuilder = apply {
        positiveText = text
        positiveAction = action
    }

    fun setNegativeButton(text: CharSequence, action: () -> Unit): TipsDialogBuilder = apply {
        negativeText = text
        negativeAction = action
    }

    /**
     * Adds the panel to the activity behind the builder's context and plays the enter animation.
     * Returns the panel (its views can be looked up with findViewById), or null when the context
     * has no activity or the activity is finishing.
     */
    fun show(): TipsOverlay? {
        val activity = findActivity(context)
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Log.w(TAG, "show() skipped: no live activity for $context")
            return null
        }
        val overlay = TipsOverlay(activity, this)
        overlay.attach()
        return overlay
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    internal companion object {
        const val TAG = "TipsDialogBuilder"
        const val DEFAULT_RADIUS_DP = 16
        const val DEFAULT_STROKE_WIDTH_DP = 1
        const val DEFAULT_MARGIN_DP = 12
        const val DEFAULT_ENTER_DURATION = 300L
        const val DEFAULT_EXIT_DURATION = 250L
    }
}
