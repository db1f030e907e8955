/*
 * Keeps an image's tint in sync with a shared color map. The map is read from
 * TraceColorManager.colors under a string key. The key, an animate flag and a duration come from
 * XML and can be changed through setTraceTintKey. Attaching starts one collecting coroutine in the
 * view tree lifecycle owner's scope, and detaching cancels it and any running animator. A missing
 * key falls back to the tint the view had when collection started, and a null color clears the
 * tint.
 */
package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TraceImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * A null or blank key means no collection is ever started.
     */
    private var traceTint: String? = null
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L

    private var collectJob: Job? = null
    private var tintAnimator: ValueAnimator? = null

    init {
        // 读取 XML 属性
        attrs?.let { a ->
            val ta = context.obtainStyledAttributes(a, R.styleable.TraceColorImageView)
            traceTint = ta.getString(R.styleable.TraceColorImageView_traceTint)
            animateEnabled = ta.getBoolean(R.styleable.TraceColorImageView_traceAnimate, false)
            // The duration is read as whole milliseconds and defaults to 250 when the attribute is
            // absent.
            animateDurationMs = ta.getInt(R.styleable.TraceColorImageView_traceAnimateDuration, 250).toLong()
            ta.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        // The job runs in the owner's scope rather than the view's, so it is cancelled here;
        // clearing it lets the next attach start collecting again.
        collectJob?.cancel()
        collectJob = null

        tintAnimator?.cancel()
        tintAnimator = null

        super.onDetachedFromWindow()
    }

    /** 运行时修改 tint 名字 */
    fun setTraceTintKey(traceTint: String?) {
        this.traceTint = traceTint
        // Cancelling first is required because startCollectIfPossible returns early while a job
        // exists.
        collectJob?.cancel()
        collectJob = null
        startCollectIfPossible()
    }

    private fun startCollectIfPossible() {
        if (collectJob != null) return
        val key = traceTint ?: return
        if (key.isBlank()) return

        // With no owner, nothing starts, and only a later attach or key change retries.
        val owner = findViewTreeLifecycleOwner() ?: return

        // 当前 tint 作为颜色表中找不到 key 时的回退值
        val initial = imageTintList?.defaultColor

        collectJob = owner.lifecycleScope.launch {
            TraceColorManager.colors
                .map { it[key] ?: initial }
                .distinctUntilChanged()
                .collect { color ->
                    applyTintColor(color)
                }
        }
    }

    private fun applyTintColor(color: Int?) {
        if (color == null) {
            tintAnimator?.cancel()
            tintAnimator = null
            imageTintList = null
            return
        }

        if (!animateEnabled) {
            imageTintList = ColorStateList.valueOf(color)
            return
        }

        // 仅当明确是两个不同颜色才动画 否则直接设置
        val from = imageTintList?.defaultColor
        // The animation starts from the current tint, so interrupting a red-to-blue run midway
        // continues from the blended color.
        if (from == null || from == color) {
            tintAnimator?.cancel()
            imageTintList = ColorStateList.valueOf(color)
            return
        }

        // Cancel the old animator so two animators never write the tint at once.
        tintAnimator?.cancel()
        tintAnimator = ValueAnimator.ofArgb(from, color).apply {
            duration = animateDurationMs
            addUpdateListener {
                val animated = it.animatedValue as Int
                imageTintList = ColorStateList.valueOf(animated)
            }
            start()
        }
    }
}
