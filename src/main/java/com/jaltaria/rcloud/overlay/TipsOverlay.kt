/*
 * Shows a card over a dimmed scrim in a full-screen layer on the activity's decor view, slides it
 * in from the bottom or right edge, and closes it on back, an outside tap or a swipe toward that
 * edge. The constructor builds the scrim, card and content from the builder. [attach] adds the
 * layer, registers it with TipsOverlayManager, hooks the back dispatcher, runs the content
 * callback and then animates the card in on the first pre-draw. Inset changes go through
 * applyMargins, which also sets imeOffset; a bottom card rests at translationY -imeOffset, and the
 * enter, drag and settle steps all measure from there. Closing goes dismiss, then the exit
 * animation, then finish; isDismissing and isFinished make it run once, and onDetachedFromWindow
 * handles a layer removed by its host.
 */
package com.jaltaria.rcloud.overlay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.ShapeAppearanceModel
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.theme.TraceColorManager
import kotlin.math.abs
import kotlin.math.max

/**
 * The panel [TipsDialogBuilder.show] puts on screen: a full-size layer holding a dimmed scrim and
 * the card with the content. It is added on top of the activity's decor view, slides in from the
 * builder's position and is closed through [dismiss] or [TipsOverlayManager].
 */
@SuppressLint("ViewConstructor")
class TipsOverlay internal constructor(
    private val activity: Activity,
    private val builder: TipsDialogBuilder
) : FrameLayout(activity) {

    /**
     * Turns the builder's dp values (corner radii, stroke, margins) into pixels, e.g. 16dp at
     * density 2.75 gives 44px.
     */
    private val density = resources.displayMetrics.density
    private val scrim = View(activity)
    private val card = MaterialCardView(activity)
    /**
     * A move must exceed this distance before it can start a drag, and a release within it in both
     * axes still counts as a tap.
     */
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    /**
     * finishDrag multiplies this by FLING_FACTOR to get the speed that closes the panel however
     * short the drag.
     */
    private val minFlingVelocity = ViewConfiguration.get(activity).scaledMinimumFlingVelocity

    /**
     * Assigned in init after setupCard, because createContent inflates with the card as parent.
     */
    private val content: View
    /**
     * Only set when the activity is a ComponentActivity; removed on dismiss or detach so back
     * presses return to the activity.
     */
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Set as soon as closing starts. From then on drags cannot start, keyboard offsets are not
     * applied and a pending enter animation is skipped.
     */
    private var isDismissing = false
    /**
     * Set when the layer is removed or detached, so finish and the detach cleanup call
     * dismissListener only once between them.
     */
    private var isFinished = false

    /** Set through [TipsOverlayManager.setBottomSwipeDismissDisabledForTop], e.g. while a slider is dragged. */
    internal var bottomSwipeDisabledByHost = false

    // Touch tracking for outside taps and swipe-to-dismiss
    private var downX = 0f
    /**
     * The ACTION_DOWN position in layer coordinates; drag offsets and the tap test are measured
     * from it.
     */
    private var downY = 0f
    /**
     * Taken at down from the card's translated bounds. Only a gesture that starts on the card can
     * drag it, and only one that starts off it can be an outside tap.
     */
    private var downInsideCard = false
    /**
     * True from the move that passes shouldStartDrag until up or cancel. While it is true,
     * onInterceptTouchEvent keeps taking the gesture from children.
     */
    private var isDragging = false
    /**
     * A new tracker is obtained at every down and recycled on up or cancel, after finishDrag has
     * read it.
     */
    private var velocityTracker: VelocityTracker? = null

    // Offset the soft keyboard pushes the card up by (followIme)
    private var imeOffset = 0f

    /**
     * Re-read from the builder on every access. Right panels use the builder's default durations,
     * not the bottom ones.
     */
    private val isBottom get() = builder.position == TipsDialogPosition.BOTTOM
    private val translateOnly get() = if (isBottom) builder.bottomTranslateOnly else builder.rightTranslateOnly
    private val enterDuration get() = if (isBottom) builder.bottomEnterDuration else TipsDialogBuilder.DEFAULT_ENTER_DURATION
    private val exitDuration get() = if (isBottom) builder.bottomExitDuration else TipsDialogBuilder.DEFAULT_EXIT_DURATION

    /**
     * The scrim is added before the card so the card draws above it.
     */
    init {
        // The layer takes every touch so nothing reaches the activity underneath.
        isClickable = true
        isFocusable = true

        scrim.setBackgroundColor(SCRIM_COLOR)
        scrim.alpha = 0f
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        setupCard()
        content = createContent()
        // The inflated content carries layout params from the card; a content height of
        // MATCH_PARENT makes a bottom card fill the height, and anything else wraps it.
        val contentHeight = content.layoutParams?.height ?: LayoutParams.WRAP_CONTENT
        card.addView(content)

        // A bottom card spans the width and sits on the bottom edge. A right card fills the layer
        // and slides in by its full width.
        val cardParams = if (isBottom) {
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                if (contentHeight == LayoutParams.MATCH_PARENT) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        } else {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(card, cardParams)
        // Sets the builder margins before any insets arrive, so the first layout already has them;
        // the status bar padding stays 0 until insets come.
        applyMargins(null)

        // Runs again on every inset change, including the keyboard opening or closing.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            applyMargins(insets)
            // The insets are passed on unchanged so the content can apply them itself.
            insets
        }
    }

    private fun setupCard() {
        // Radii are in dp, ordered top-left, top-right, bottom-right, bottom-left; for example
        // [16, 16, 0, 0] rounds only the top corners.
        val radii = builder.cornerRadiiDp
        card.shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setTopLeftCornerSize(radii[0] * density)
            .setTopRightCornerSize(radii[1] * density)
            .setBottomRightCornerSize(radii[2] * density)
            .setBottomLeftCornerSize(radii[3] * density)
            .build()
        // No shadow and no compat padding, so the card draws no extra shadow space.
        card.cardElevation = 0f
        card.setCardBackgroundColor(
            builder.cardBackgroundColor ?: TraceColorManager.getColor("background_level1", Color.WHITE)
        )
        card.strokeWidth = (builder.strokeWidthDp * density).toInt()
        card.setStrokeColor(
            ColorStateList.valueOf(
                builder.strokeColor ?: TraceColorManager.getColor("divider_color", Color.LTGRAY)
            )
        )
        card.preventCornerOverlap = false
        card.useCompatPadding = false
    }

    /** Inflates the builder's layout, or fills the built-in title/message layout. */
    private fun createContent(): View {
        val inflater = LayoutInflater.from(activity)
        // A layoutRes of 0 means no custom layout, and the built-in one is filled instead.
        if (builder.layoutRes != 0) {
            return inflater.inflate(builder.layoutRes, card, false)
        }
        val view = inflater.inflate(R.layout.tipsext_title, card, false)
        val titleText = view.findViewById<TextView>(R.id.titleText)
        val messageText = view.findViewById<TextView>(R.id.messageText)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        val cancelButton = view.findViewById<TextView>(R.id.one_cancel_button)
        val confirmButton = view.findViewById<TextView>(R.id.one_confirm_button)

        titleText.text = builder.title
        // A null or empty title hides the view; the message is handled the same way below.
        titleText.visibility = if (builder.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        titleText.setTextColor(TraceColorManager.getColor("text_level1", Color.BLACK))
        messageText.text = builder.message
        messageText.visibility = if (builder.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        messageText.setTextColor(TraceColorManager.getColor("text_level2", Color.DKGRAY))
        imageView.visibility = if (builder.iconVisible) View.VISIBLE else View.GONE

        // A button is shown only when its text is set. A click runs only the action, so the panel
        // stays open unless the action closes it.
        if (builder.negativeText != null) {
            cancelButton.text = builder.negativeText
            builder.cancelTextColor?.let { cancelButton.setTextColor(it) }
            cancelButton.setOnClickListener { builder.negativeAction?.invoke() }
        } else {
            cancelButton.visibility = View.GONE
        }
        if (builder.positiveText != null) {
            confirmButton.text = builder.positiveText
            builder.confirmBackground?.let { confirmButton.background = it }
            confirmButton.setOnClickListener { builder.positiveAction?.invoke() }
        } else {
            confirmButton.visibility = View.GONE
        }
        return view
    }

    /** Card margins: the builder's margins, plus the system bars unless they are ignored, plus the keyboard. */
    private fun applyMargins(insets: WindowInsetsCompat?) {
        // Margins are in dp, ordered left, top, right, bottom.
        val margins = builder.layoutMarginDp
        val bars = insets?.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets?.getInsets(WindowInsetsCompat.Type.ime())
        // A panel that does not control the status bar leaves it uncovered: the whole layer starts
        // below it.
        val statusBarTop = if (!builder.controlStatusBar && bars != null) bars.top else 0
        // Padding on the layer moves both scrim and card below the status bar.
        setPadding(0, statusBarTop, 0, 0)

        val params = card.layoutParams as LayoutParams
        // System bar sizes are added to the margins only when insets are known and the builder
        // does not ignore them.
        val keepClear = !builder.ignoreSystemBarsInsets && bars != null
        params.leftMargin = (margins[0] * density).toInt() + if (keepClear) bars!!.left else 0
        // The top inset is reduced by the padding already applied. For example, with bars.top 24px
        // and controlStatusBar false the padding is 24 and the top margin stays the builder's own.
        params.topMargin = (margins[1] * density).toInt() + if (keepClear) bars!!.top - statusBarTop else 0
        params.rightMargin = (margins[2] * density).toInt() + if (keepClear) bars!!.right else 0
        params.bottomMargin = (margins[3] * density).toInt() + if (keepClear) bars!!.bottom else 0
        card.layoutParams = params

        // The lift is the keyboard height minus what the bottom margin already reserves. For
        // example, ime.bottom 900 and bars.bottom 48 with keepClear give an offset of 852px.
        if (builder.followIme && ime != null) {
            val covered = if (keepClear) bars!!.bottom else 0
            val newOffset = max(0, ime.bottom - covered).toFloat()
            if (newOffset != imeOffset) {
                imeOffset = newOffset
                // During a drag or close the new offset is only stored; the next settle uses it. A
                // right card stores it but never moves.
                if (!isDragging && !isDismissing) {
                    if (isBottom) card.translationY = -imeOffset
                }
            }
        }
    }

    /** Adds the panel to the activity and starts the enter animation. */
    internal fun attach() {
        // Always the decor view, so a panel opened from another panel is drawn above it.
        val host = activity.window.decorView as ViewGroup
        // MATCH_PARENT makes the layer cover the whole decor view, so it catches every touch.
        host.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Registering makes this layer the top-most, the one TipsOverlayManager's calls reach.
        TipsOverlayManager.register(this)

        if (activity is ComponentActivity) {
            // The dispatcher calls the most recently added enabled callback, so back reaches the
            // newest panel first.
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressed()
                }
            }
            activity.onBackPressedDispatcher.addCallback(callback)
            backCallback = callback
        }

        // The content callback runs once the panel is in the activity, so it can already look up
        // views, start fragment transactions into them or close the panel.
        builder.onViewCreated?.invoke(content)

        // Applies the current insets right away; the request below then runs the listener for
        // later dispatches.
        ViewCompat.getRootWindowInsets(host)?.let { applyMargins(it) }
        ViewCompat.requestApplyInsets(this)
        playEnterAnimation()
    }

    private fun onBackPressed() {
        // An interceptor returning true consumes the press. A non-cancelable panel also swallows
        // back, since its callback stays enabled.
        if (builder.backPressedInterceptor?.invoke() == true) return
        if (builder.cancelable) dismiss(true)
    }

    private fun playEnterAnimation() {
        // The card is hidden until the pre-draw pass, because hiddenOffset needs its measured
        // size, which is 0 before layout.
        card.visibility = View.INVISIBLE
        OneShotPreDrawListener.add(card) {
            // Closed before the first frame: the exit path already runs, nothing to animate in.
            if (isDismissing) return@add
            card.visibility = View.VISIBLE
            if (isBottom) {
                // For example, a card 600px high with a bottom margin of 48 starts at translationY
                // 648 and animates to -imeOffset.
                card.translationY = hiddenOffset()
            } else {
                card.translationX = hiddenOffset()
            }
            // With translateOnly the card only slides and does not fade.
            if (!translateOnly) card.alpha = 0f
            val animator = card.animate()
                .setDuration(enterDuration)
                .setInterpolator(DecelerateInterpolator())
            if (isBottom) animator.translationY(-imeOffset) else animator.translationX(0f)
            if (!translateOnly) animator.alpha(1f)
            animator.start()
            // The scrim fades in over the same duration as the card.
            scrim.animate().alpha(1f).setDuration(enterDuration).start()
        }
    }

    /** Distance that puts the card just outside the screen edge it slides from. */
    private fun hiddenOffset(): Float {
        // Card size plus the margin on the closing edge moves the card fully past that edge.
        val params = card.layoutParams as LayoutParams
        return if (isBottom) {
            (card.height + params.bottomMargin).toFloat()
        } else {
            (card.width + params.rightMargin).toFloat()
        }
    }

    /**
     * Closes the panel. With [animate] the card slides out first; without it the panel is removed
     * at once. The dismiss listener runs after removal.
     */
    fun dismiss(animate: Boolean = true) {
        // Repeated calls, or calls after removal, do nothing.
        if (isDismissing || isFinished) return
        isDismissing = true
        // Unregistered before the exit animation, so a TipsOverlayManager call during it reaches
        // the panel beneath.
        TipsOverlayManager.unregister(this)
        backCallback?.remove()
        backCallback = null
        // Stops a running enter or settle animation, so the exit starts from where the card is
        // now.
        card.animate().cancel()
        scrim.animate().cancel()
        // Without animation, or when not in a window, the layer is removed at once.
        if (!animate || !isAttachedToWindow) {
            finish()
            return
        }
        val animator = card.animate()
            .setDuration(exitDuration)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { finish() }
        if (isBottom) animator.translationY(hiddenOffset()) else animator.translationX(hiddenOffset())
        if (!translateOnly) animator.alpha(0f)
        animator.start()
        scrim.animate().alpha(0f).setDuration(exitDuration).start()
    }

    private fun finish() {
        // The guard keeps the removal and the listener to one run.
        if (isFinished) return
        isFinished = true
        (parent as? ViewGroup)?.removeView(this)
        // The listener runs after the layer has left its parent.
        builder.dismissListener?.invoke()
    }

    /**
     * The removeView in finish also brings the layer here, but isFinished is already set by then,
     * so the listener does not run twice.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The activity went away with the panel still open: drop it without animation.
        if (!isFinished) {
            // Does the same cleanup as dismiss and finish, except for removing the view, which is
            // already gone.
            isDismissing = true
            TipsOverlayManager.unregister(this)
            backCallback?.remove()
            backCallback = null
            isFinished = true
            builder.dismissListener?.invoke()
        }
    }

    // ---- Touch: outside taps and swipe-to-dismiss ----

    private fun swipeEnabled(): Boolean = if (isBottom) {
        // A bottom swipe needs both the builder setting and the host flag to allow it.
        !builder.bottomSwipeDismissDisabled && !bottomSwipeDisabledByHost
    } else {
        !builder.rightSwipeDismissDisabled
    }

    private fun isInsideCard(x: Float, y: Float): Boolean {
        // Translation is added because the card moves by translation, not by layout, so its
        // visible bounds are what a touch is tested against.
        return x >= card.left + card.translationX && x < card.right + card.translationX &&
            y >= card.top + card.translationY && y < card.bottom + card.translationY
    }

    /** Whether a view under the point can still scroll toward the swipe (then the swipe is its). */
    private fun childCanScroll(view: View, x: Float, y: Float): Boolean {
        if (view.visibility != View.VISIBLE) return false
        // canScrollVertically(-1) means the view can still scroll up, so a downward swipe should
        // scroll it rather than close the panel.
        if (isBottom && view.canScrollVertically(-1)) return true
        if (!isBottom && view.canScrollHorizontally(-1)) return true
        if (view is ViewGroup) {
            // Children are tested from last to first, so the one drawn on top at the point is
            // checked first.
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                // Converts to child coordinates by adding the parent's scroll and removing the
                // child's position and translation.
                val localX = x + view.scrollX - child.left - child.translationX
                val localY = y + view.scrollY - child.top - child.translationY
                if (localX >= 0 && localY >= 0 && localX < child.width && localY < child.height) {
                    if (childCanScroll(child, localX, localY)) return true
                }
            }
        }
        return false
    }

    /**
     * Can run twice for one down, from intercept and from onTouchEvent; the second run resets the
     * same values.
     */
    private fun onDown(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        downInsideCard = isInsideCard(ev.x, ev.y)
        isDragging = false
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
    }

    private fun shouldStartDrag(ev: MotionEvent): Boolean {
        // No drag while closing, from a touch that began outside the card, or when swiping is off.
        if (isDismissing || !downInsideCard || !swipeEnabled()) return false
        val dx = ev.x - downX
        val dy = ev.y - downY
        // The move must pass the slop toward the closing edge and outweigh the other axis. For
        // example, with slop 8, dy 20 and dx 5 qualifies, while dy -20 never does.
        val directional = if (isBottom) dy > touchSlop && dy > abs(dx) else dx > touchSlop && dx > abs(dy)
        if (!directional) return false
        val localX = downX - card.left - card.translationX
        val localY = downY - card.top - card.translationY
        // The check uses the original down point in card coordinates: if something under it can
        // still scroll back, the gesture is left to it.
        return !childCanScroll(card, localX, localY)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(ev)
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (!isDragging && shouldStartDrag(ev)) {
                    // Returning true sends ACTION_CANCEL to the child and routes the rest of the
                    // gesture to onTouchEvent.
                    isDragging = true
                    // Stops any animation so the finger takes over the card from where it is.
                    card.animate().cancel()
                    return true
                }
            }
        }
        return isDragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(ev)
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (!isDragging && shouldStartDrag(ev)) {
                    isDragging = true
                    card.animate().cancel()
                }
                if (isDragging) {
                    if (isBottom) {
                        // Clamped at 0 so the card cannot go past its open position. For example,
                        // a 300px drag with hiddenOffset 600 sets the scrim alpha to 0.5.
                        val offset = max(0f, ev.y - downY)
                        card.translationY = offset - imeOffset
                        scrim.alpha = 1f - (offset / max(1f, hiddenOffset())).coerceIn(0f, 1f)
                    } else {
                        val offset = max(0f, ev.x - downX)
                        card.translationX = offset
                        scrim.alpha = 1f - (offset / max(1f, hiddenOffset())).coerceIn(0f, 1f)
                    }
                }
            }
            // A cancel ends the drag as not released, so the card settles back.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.addMovement(ev)
                if (isDragging) {
                    finishDrag(ev.actionMasked == MotionEvent.ACTION_UP)
                } else if (ev.actionMasked == MotionEvent.ACTION_UP && !downInsideCard &&
                    abs(ev.x - downX) < touchSlop && abs(ev.y - downY) < touchSlop
                ) {
                    // A tap outside the card closes a cancelable panel.
                    if (builder.cancelable) dismiss(true)
                }
                // Recycled only after finishDrag has read the velocity.
                velocityTracker?.recycle()
                velocityTracker = null
                isDragging = false
            }
        }
        return true
    }

    private fun finishDrag(released: Boolean) {
        val tracker = velocityTracker
        // 1000 gives the velocity in pixels per second.
        tracker?.computeCurrentVelocity(1000)
        val velocity = if (isBottom) tracker?.yVelocity ?: 0f else tracker?.xVelocity ?: 0f
        // The offset is measured from the resting position, so the keyboard lift is added back for
        // bottom cards.
        val offset = if (isBottom) card.translationY + imeOffset else card.translationX
        val distance = max(1f, hiddenOffset())
        // Closes on release past 30% of the hidden distance or on a fast fling. For example, with
        // hiddenOffset 600 the threshold is 180px; with a minimum fling of 150 px/s the fling
        // speed needed is 1200 px/s. Positive velocity points toward the closing edge.
        val shouldDismiss = released && (offset > distance * DISMISS_FRACTION || velocity > minFlingVelocity * FLING_FACTOR)
        if (shouldDismiss) {
            dismiss(true)
        } else {
            // Spring back to the open position.
            val animator = card.animate().setDuration(SETTLE_DURATION).setInterpolator(DecelerateInterpolator())
            if (isBottom) animator.translationY(-imeOffset) else animator.translationX(0f)
            animator.start()
            scrim.animate().alpha(1f).setDuration(SETTLE_DURATION).start()
        }
    }

    private companion object {
        /**
         * Translucent black; the scrim's alpha fades it in and out.
         */
        const val SCRIM_COLOR = 0x66000000
        const val DISMISS_FRACTION = 0.3f
        const val FLING_FACTOR = 8
        /**
         * Settle animation length in milliseconds.
         */
        const val SETTLE_DURATION = 200L
    }
}
