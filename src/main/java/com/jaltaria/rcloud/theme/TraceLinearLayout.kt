/*
 * Keeps a LinearLayout's background in step with the color that TraceColorManager.colors holds
 * under a key given as an XML attribute, and can animate between colors. The key, the animation
 * flag and the duration are read once at construction. On attach, a coroutine in the view tree's
 * lifecycle scope maps each color map to this key's value, or 0 if the key is absent. It skips
 * repeated values and applies each new one. On detach, both the collection and any running
 * animation are cancelled, so a later attach starts fresh.
 */
package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TraceLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var traceBackgroundTint: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L

    private var colorAnimator: ValueAnimator? = null

    private var collectJob: Job? = null

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TraceColorLinearLayout)
            traceBackgroundTint = a.getString(R.styleable.TraceColorLinearLayout_traceBackgroundTint)
            animateEnabled = a.getBoolean(R.styleable.TraceColorLinearLayout_traceAnimate, false)
            animateDurationMs = a.getInt(R.styleable.TraceColorLinearLayout_traceAnimateDuration, 250).toLong()
            a.recycle()
        }
    }

    private fun startCollectIfPossible() {
        // Stops a second collector from being launched if the view is attached again while a job
        // is still stored.
        if (collectJob != null) return
        val token = traceBackgroundTint ?: return
        if (token.isBlank()) return

        // With no lifecycle owner nothing is collected, and this is only tried again on the next
        // attach.
        val lifecycleOwner: LifecycleOwner = findViewTreeLifecycleOwner() ?: return

        collectJob = lifecycleOwner.lifecycleScope.launch {
            // Follow the color stored under the tint key, falling back to 0 when it is absent
            TraceColorManager.colors
                .map { it[token] ?: 0 }
                .distinctUntilChanged()
                .collect { newColor ->
                    applyBackgroundColor(newColor)
                }
        }
    }

    private fun applyBackgroundColor(newColor: Int) {
        if (!animateEnabled) {
            setBackgroundColor(newColor)
            return
        }

        // Only a ColorDrawable gives a start color; any other background, or none, switches the
        // color at once.
        val currentColor = (background as? ColorDrawable)?.color

        if (currentColor == null || currentColor == newColor) {
            colorAnimator?.cancel()
            setBackgroundColor(newColor)
            return
        }

        // Cancels first so that two animators never write the background at the same time.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofArgb(currentColor, newColor).apply {
            duration = animateDurationMs
            addUpdateListener { animator ->
                setBackgroundColor(animator.animatedValue as Int)
            }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        // Clearing the job lets startCollectIfPossible launch again after the view is reattached.
        collectJob?.cancel()
        collectJob = null
        colorAnimator?.cancel()
        colorAnimator = null
        super.onDetachedFromWindow()
    }
}
