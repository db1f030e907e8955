/*
 * Keeps a card's background colour in step with one named entry of TraceColorManager's shared
 * colour map. The XML attributes set the entry key, an optional uniform corner radius and whether
 * colour changes fade. Attaching to a window starts a coroutine that turns each new map into this
 * card's colour and passes it to applyBackgroundColor. Detaching cancels both that coroutine and
 * any running fade, and changing the key at runtime restarts the subscription only while the view
 * is attached.
 */
package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 通用 CardView 背景着色基类：
 * - 关注 TraceColorManager.colors 的 Flow，按 key 更新背景色（可选颜色渐变）
 * - 颜色变化时使用 ArgbEvaluator + ValueAnimator 渐变（可通过 XML 配置）
 *
 * 用法：
 *   <com.example...TraceCardView
 *     android:id="..."
 *     app:traceCardBackgroundTint="colorSurface"
 *     app:traceAnimate="true"
 *     app:traceAnimateDuration="250" />
 *
 * 注意：如果 traceAnimate=false，将直接设置最终色，无渐变。
 */
class TraceCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : CardView(context, attrs, defStyle) {

    // --- 仍支持为整个卡片设置统一圆角（可选；不需要可忽略）---
    private var cornerRadiusAll: Float? = null

    // --- 背景着色（跟随主题）---
    private var traceCardBackgroundTint: String? = null
    /**
     * Non-null while a subscription runs; startCollectIfPossible will not start a second one until
     * this is cleared.
     */
    private var collectJob: Job? = null

    // --- 背景色渐变控制 ---
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L
    /**
     * The fade in progress, if any; each new colour cancels it first so two animators never write
     * the background at once.
     */
    private var bgAnimator: ValueAnimator? = null

    init {
        attrs?.let {
            // The styled array is recycled once read, so every attribute is pulled out before
            // ta.recycle() below.
            val ta = context.obtainStyledAttributes(it, R.styleable.TraceColorCardView)

            traceCardBackgroundTint = ta.getString(R.styleable.TraceColorCardView_traceCardBackgroundTint)

            // 统一圆角（可选）
            if (ta.hasValue(R.styleable.TraceColorCardView_traceCornerRadius)) {
                // Stored only when the attribute is present, so a card without it keeps CardView's
                // own radius.
                cornerRadiusAll = ta.getDimension(R.styleable.TraceColorCardView_traceCornerRadius, 0f)
            }

            // 颜色渐变
            animateEnabled = ta.getBoolean(R.styleable.TraceColorCardView_traceAnimate, false)
            // Read as milliseconds; 250 applies when the attribute is absent.
            animateDurationMs = ta.getInt(R.styleable.TraceColorCardView_traceAnimateDuration, 250).toLong()

            ta.recycle()
        }
        applyCornerRadiiFromAttrs()
    }

    // ===============================
    // 生命周期：订阅颜色变化
    // ===============================
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectIfPossible()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before super so no colour update or fade frame reaches a detached view;
        // clearing the job lets the next attach subscribe again.
        collectJob?.cancel()
        collectJob = null
        bgAnimator?.cancel()
        bgAnimator = null
        super.onDetachedFromWindow()
    }

    // ===============================
    // 内部工具
    // ===============================

    private fun applyCornerRadiiFromAttrs() {
        // 如果只设置了统一圆角，直接 setRadius；想要四角不同可用内置 ShapeAppearance。
        cornerRadiusAll?.let { setRadius(it) }
    }

    private fun startCollectIfPossible() {
        if (collectJob != null) return
        val key = traceCardBackgroundTint
        // A null or blank key leaves the card unthemed at whatever colour it already has.
        if (key.isNullOrBlank()) return

        // With no lifecycle owner in the view tree nothing starts, and no retry happens until the
        // next attach or key change.
        val owner = findViewTreeLifecycleOwner() ?: return
        // 初始值取当前 CardBackgroundColor，避免默认色被覆盖
        val fallback = cardBackgroundColor?.defaultColor
        // The fallback is captured once, here, so a key missing from the map sends back the colour
        // the card had when this subscription began.
        collectJob = owner.lifecycleScope.launch {
            // distinctUntilChanged drops maps where only other keys changed: if colorPrimary
            // changes while this card follows colorSurface, the mapped value is unchanged and
            // nothing is reapplied.
            TraceColorManager.colors
                .map { it[key] ?: fallback }
                .distinctUntilChanged()
                .collect { color -> applyBackgroundColor(color) }
        }
    }

    /** 直接设置最终色或通过动画插值到目标色 */
    private fun applyBackgroundColor(target: Int?) {
        // Only reached when the key is absent and no fallback was captured; the card keeps its
        // current colour, including wherever a cancelled fade stopped.
        if (target == null) {
            // 缺失 key -> 清空动画并保持当前值
            bgAnimator?.cancel()
            bgAnimator = null
            return
        }
        if (!animateEnabled) {
            setCardBackgroundColor(target)
            return
        }

        // 取当前背景色作为动画起点
        val from = cardBackgroundColor?.defaultColor ?: target
        // The start colour was read before the old fade is cancelled, so a new fade begins from
        // the intermediate colour the previous one last set.
        if (from == target) {
            bgAnimator?.cancel()
            setCardBackgroundColor(target)
            return
        }

        // 取消正在进行的动画，开启新动画
        bgAnimator?.cancel()
        // ofArgb interpolates each ARGB channel over animateDurationMs, writing every frame
        // through setCardBackgroundColor.
        bgAnimator = ValueAnimator.ofArgb(from, target).apply {
            duration = animateDurationMs
            addUpdateListener { anim ->
                val c = anim.animatedValue as Int
                setCardBackgroundColor(c)
            }
            start()
        }
    }

    // ===============================
    // 公开 API：圆角
    // ===============================

    /** 以 dp 为单位设置四角统一圆角 */
    fun setCornerRadiusDp(dp: Float) {
        // Converts with the display density: 8dp at a density of 2.75 becomes 22px.
        setCornerRadiusPx(dp * resources.displayMetrics.density)
    }

    /** 以 px 为单位设置四角统一圆角 */
    fun setCornerRadiusPx(px: Float) {
        cornerRadiusAll = px
        applyCornerRadiiFromAttrs()
    }

    // ===============================
    // 公开 API：背景色动态绑定
    // ===============================

    /** 运行时设置背景色键并立即订阅/更新 */
    fun setTraceCardBackgroundTintKey(key: String?) {
        // An unchanged key is a no-op, keeping the running subscription and its captured fallback.
        if (traceCardBackgroundTint != key) {
            traceCardBackgroundTint = key
            collectJob?.cancel()
            collectJob = null
            // When detached, onAttachedToWindow subscribes with the new key instead; a null or
            // blank key just stops updates.
            if (isAttachedToWindow) startCollectIfPossible()
        }
    }
}
