/*
 * A RelativeLayout whose background follows the color stored under a tint key in
 * TraceColorManager.colors, or transparent when the key is missing. The key and the animation
 * settings are read from XML attributes once, at construction. Attaching to a window starts
 * collection in the view tree's lifecycle scope, and detaching cancels both the collection and any
 * running animation. Each distinct color is either set directly or animated in ARGB from the
 * current ColorDrawable color.
 */
package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TraceRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Tint key read from XML; when it is null or blank, no collection starts.
     */
    private var traceBackgroundTint: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L

    private var colorAnimator: ValueAnimator? = null

    /**
     * Non-null while a collection runs, so a repeated attach cannot launch a second one.
     */
    private var collectJob: Job? = null

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.TraceColorRelativeLayout)
            traceBackgroundTint = a.getString(R.styleable.TraceColorRelativeLayout_traceBackgroundTint)
            animateEnabled = a.getBoolean(R.styleable.TraceColorRelativeLayout_traceAnimate, false)
            animateDurationMs = a.getInt(R.styleable.TraceColorRelativeLayout_traceAnimateDuration, 250).toLong()
            a.recycle()
        }
    }

    private fun applyBackgroundColor(color: Int) {
        if (!animateEnabled) {
            setBackgroundColor(color)
            return
        }

        // Animating needs a known start color, so a missing or non-ColorDrawable background gets
        // the color set directly.
        val currentBg = (background as? ColorDrawable)?.color
        if (currentBg == null || currentBg == color) {
            colorAnimator?.cancel()
            setBackgroundColor(color)
            return
        }

        // Cancelling first stops an older animator from overwriting the background after the new
        // one starts.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofArgb(currentBg, color).apply {
            duration = animateDurationMs
            addUpdateListener { animator -> setBackgroundColor(animator.animatedValue as Int) }
            start()
        }
    }

    private fun startCollectIfPossible() {
        if (collectJob != null) return
        val tint = traceBackgroundTint
        if (tint.isNullOrBlank()) return

        // Without a lifecycle owner nothing starts, and the next attach tries again.
        val owner = findViewTreeLifecycleOwner() ?: return
        collectJob = owner.lifecycleScope.launch {
            // Follow the color registered under the tint key, transparent if absent
            TraceColorManager.colors
                .map { it[tint] }
                .map { it ?: Color.TRANSPARENT }
                .distinctUntilChanged()
                .collect { color ->
                    applyBackgroundColor(color)
                }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        collectJob?.cancel()
        // Clearing the job lets the next attach start collecting again.
        collectJob = null
        colorAnimator?.cancel()
        colorAnimator = null
        super.onDetachedFromWindow()
    }
}
