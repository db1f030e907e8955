package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * TextView whose text colour follows a TraceColorManager key (app:traceTextTint), optionally
 * fading between colours (app:traceAnimate, app:traceAnimateDuration).
 */
class TraceTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var traceTextTint: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L

    private var collectJob: Job? = null
    private var colorAnimator: ValueAnimator? = null

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TraceColorTextView)
            traceTextTint = a.getString(R.styleable.TraceColorTextView_traceTextTint)
            animateEnabled = a.getBoolean(R.styleable.TraceColorTextView_traceAnimate, false)
            animateDurationMs = a.getInt(R.styleable.TraceColorTextView_traceAnimateDuration, 250).toLong()
            a.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        collectJob?.cancel()
        collectJob = null
        colorAnimator?.cancel()
        colorAnimator = null
        super.onDetachedFromWindow()
    }

    /** Changes the colour key at run time; an unchanged key keeps the running collection. */
    fun setTraceTextTintKey(key: String?) {
        if (traceTextTint == key) return
        traceTextTint = key
        collectJob?.cancel()
        collectJob = null
        // A detached view picks the key up in onAttachedToWindow.
        if (isAttachedToWindow) startCollectIfPossible()
    }

    private fun startCollectIfPossible() {
        // Only one collector at a time; detach and key changes clear the job first.
        if (collectJob != null) return
        val key = traceTextTint
        if (key.isNullOrBlank()) return

        // Without a lifecycle owner nothing is collected until the next attach.
        val owner = findViewTreeLifecycleOwner() ?: return

        // The current text colour stays when the key is missing from the colour map.
        val fallback = currentTextColor
        collectJob = owner.lifecycleScope.launch {
            TraceColorManager.colors
                .map { it[key] ?: fallback }
                .distinctUntilChanged()
                .collect { applyTextColor(it) }
        }
    }

    private fun applyTextColor(color: Int) {
        val from = currentTextColor
        if (!animateEnabled || from == color) {
            colorAnimator?.cancel()
            colorAnimator = null
            setTextColor(color)
            return
        }

        // A new fade starts from the colour on screen, even partway through an earlier fade.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofArgb(from, color).apply {
            duration = animateDurationMs
            addUpdateListener { setTextColor(it.animatedValue as Int) }
            start()
        }
    }
}
