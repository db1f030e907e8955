/*
 * A BlurView whose overlay color follows one entry of TraceColorManager.colors, chosen by a key
 * set from XML or code. While attached, it collects the color map in the view tree's lifecycle
 * scope, maps the key to a color (transparent when absent), drops repeats and applies each color
 * either directly or through an ARGB animation. Changing the key cancels the running collection
 * and restarts it only when attached; detaching cancels both the collection and any animation.
 */
package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import eightbitlab.com.blurview.BlurView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TraceBlurView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BlurView(context, attrs, defStyleAttr) {

    private var colorAnimator: ValueAnimator? = null
    private var collectJob: Job? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L
    var traceBlurOverlayColorKey: String? = null
        set(value) {
            // Setting the same key again keeps the running collection; during init the view is not
            // attached, so the key is only stored.
            if (field == value) return
            field = value
            collectJob?.cancel()
            collectJob = null
            if (isAttachedToWindow) startCollectIfPossible()
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TraceBlurView)
            traceBlurOverlayColorKey = a.getString(R.styleable.TraceBlurView_traceBlurOverlayColorKey)
            animateEnabled = a.getBoolean(R.styleable.TraceBlurView_traceAnimate, false)
            animateDurationMs = a.getInt(R.styleable.TraceBlurView_traceAnimateDuration, 250).toLong()
            a.recycle()
        }
    }

    private fun getCurrentOverlayColor(): Int {
        // BlurView 不公开当前覆盖色，动画总是从透明色开始
        return 0
    }

    private fun applyOverlayColor(color: Int) {
        if (!animateEnabled) { setOverlayColor(color); return }
        val start = getCurrentOverlayColor()
        // Because the start is always 0, this branch is taken only when the target itself is
        // transparent.
        if (start == color) { colorAnimator?.cancel(); setOverlayColor(color); return }

        colorAnimator?.cancel()
        // Each new color animates up from transparent instead of from the previous overlay color.
        colorAnimator = ValueAnimator.ofArgb(start, color).apply {
            duration = animateDurationMs
            addUpdateListener { setOverlayColor(it.animatedValue as Int) }
            start()
        }
    }

    private fun startCollectIfPossible() {
        // The non-null job guard keeps a second attach from starting a duplicate collector.
        if (collectJob != null) return
        val key = traceBlurOverlayColorKey
        if (key.isNullOrBlank()) return
        val lifecycleOwner = findViewTreeLifecycleOwner()
        // Without a lifecycle owner nothing collects until the next attach or key change.
        if (lifecycleOwner != null) {
            collectJob = lifecycleOwner.lifecycleScope.launch {
                TraceColorManager.colors
                    .map { it[key] ?: Color.TRANSPARENT }
                    .distinctUntilChanged()
                    .collect { applyOverlayColor(it) }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        // Both are cleared to null so a later attach can start a fresh collector.
        collectJob?.cancel(); collectJob = null
        colorAnimator?.cancel(); colorAnimator = null
        super.onDetachedFromWindow()
    }
}
