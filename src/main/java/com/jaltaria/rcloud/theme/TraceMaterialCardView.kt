package com.jaltaria.rcloud.theme

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * MaterialCardView wrapper that subscribes to TraceColorManager by semantic keys
 * and supports background/stroke transparency and smooth color animation.
 * Also supports corner radius and general shadow configuration.
 */
class TraceMaterialCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {

    // Background semantic key and transparency [0,1]
    private var traceCardBackgroundTint: String? = null
    private var backgroundAlpha: Float = 1f

    // Stroke semantic key and transparency [0,1]
    private var traceCardStrokeTint: String? = null
    private var strokeAlpha: Float = 1f

    // Animation
    private var animateEnabled: Boolean = false
    private var animateDurationMs: Long = 250L
    private var bgAnimator: ValueAnimator? = null
    private var strokeAnimator: ValueAnimator? = null

    // Collection jobs
    private var bgCollectJob: Job? = null
    private var strokeCollectJob: Job? = null

    // Corner radius (px). null means keep current theme value
    private var cornerRadiusAll: Float? = null
    private var cornerRadiusTopLeft: Float? = null
    private var cornerRadiusTopRight: Float? = null
    private var cornerRadiusBottomRight: Float? = null
    private var cornerRadiusBottomLeft: Float? = null

    // Shadow params
    private var shadowColor: Int? = null
    private var shadowAlpha: Float = 1f
    private var shadowRadius: Float = 0f
    private var shadowOffsetX: Float = 0f
    private var shadowOffsetY: Float = 0f

    init {
        attrs?.let { set ->
            context.obtainStyledAttributes(set, R.styleable.TraceColorMaterialCardView).apply {
                traceCardBackgroundTint = getString(R.styleable.TraceColorMaterialCardView_traceCardBackgroundTint)
                traceCardStrokeTint = getString(R.styleable.TraceColorMaterialCardView_traceCardStrokeTint)

                if (hasValue(R.styleable.TraceColorMaterialCardView_traceCornerRadius)) {
                    cornerRadiusAll = getDimension(R.styleable.TraceColorMaterialCardView_traceCornerRadius, 0f)
                }
                if (hasValue(R.styleable.TraceColorMaterialCardView_traceCornerRadiusTopLeft)) {
                    cornerRadiusTopLeft = getDimension(R.styleable.TraceColorMaterialCardView_traceCornerRadiusTopLeft, 0f)
                }
                if (hasValue(R.styleable.TraceColorMaterialCardView_traceCornerRadiusTopRight)) {
                    cornerRadiusTopRight = getDimension(R.styleable.TraceColorMaterialCardView_traceCornerRadiusTopRight, 0f)
                }
                if (hasValue(R.styleable.TraceColorMaterialCardView_traceCornerRadiusBottomRight)) {
                    cornerRadiusBottomRight = getDimension(R.styleable.TraceColorMaterialCardView_traceCornerRadiusBottomRight, 0f)
                }
                if (hasValue(R.styleable.TraceColorMaterialCardView_traceCornerRadiusBottomLeft)) {
                    cornerRadiusBottomLeft = getDimension(R.styleable.TraceColorMaterialCardView_traceCornerRadiusBottomLeft, 0f)
                }

                animateEnabled = getBoolean(R.styleable.TraceColorMaterialCardView_traceAnimate, false)
                // Duration in milliseconds. 250 is used when the attribute is absent.
                animateDurationMs = getInt(R.styleable.TraceColorMaterialCardView_traceAnimateDuration, 250).toLong()

                if (hasValue(R.styleable.TraceColorMaterialCardView_traceShadowColor)) {
                    shadowColor = getColor(R.styleable.TraceColorMaterialCardView_traceShadowColor, 0)
                }
                shadowAlpha = getFloat(R.styleable.TraceColorMaterialCardView_traceShadowAlpha, 1f)
                shadowRadius = getDimension(R.styleable.TraceColorMaterialCardView_traceShadowRadius, 0f)
                shadowOffsetX = getDimension(R.styleable.TraceColorMaterialCardView_traceShadowOffsetX, 0f)
                shadowOffsetY = getDimension(R.styleable.TraceColorMaterialCardView_traceShadowOffsetY, 0f)

            }.recycle()
        }

        // Radii from attributes go into the shape here. The shadow is applied only if a color or a
        // positive radius was given.
        applyCornerRadiiFromAttrs()
        applyShadow() // Will set elevation-based shadow with color if possible
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectBackgroundIfPossible()
        startCollectStrokeIfPossible()
    }

    override fun onDetachedFromWindow() {
        // Collection and animators stop on detach and onAttachedToWindow starts collection again,
        // so no animator keeps changing colors while the view is detached.
        bgCollectJob?.cancel(); bgCollectJob = null
        strokeCollectJob?.cancel(); strokeCollectJob = null
        bgAnimator?.cancel(); bgAnimator = null
        strokeAnimator?.cancel(); strokeAnimator = null
        super.onDetachedFromWindow()
    }

    // Public setters
    fun setTraceCardBackgroundTintKey(key: String?) {
        // The same key neither reapplies the color nor restarts collection.
        if (traceCardBackgroundTint == key) return
        traceCardBackgroundTint = key
        if (key.isNullOrBlank()) {
            // If key cleared, reapply the current color (no manager lookup)
            cardBackgroundColor?.defaultColor?.let { setCardBackgroundColor(applyAlpha(it, backgroundAlpha)) }
        } else {
            // Applies the mapped color at once, even when detached, instead of waiting for the
            // collector. With no background color the fallback is Color.WHITE.
            val mapped = TraceColorManager.getColor(
                key,
                cardBackgroundColor?.defaultColor ?: Color.WHITE
            )
            setCardBackgroundColor(applyAlpha(mapped, backgroundAlpha))
        }

        // The old job captured the previous key, so it must be replaced. A blank key starts no new
        // job.
        bgCollectJob?.cancel(); bgCollectJob = null
        if (isAttachedToWindow) startCollectBackgroundIfPossible()
    }

    fun setTraceCardStrokeTintKey(key: String?) {
        if (traceCardStrokeTint == key) return
        traceCardStrokeTint = key
        // Do NOT force immediate apply on key change to avoid overriding static strokeColor with fallback
        strokeCollectJob?.cancel(); strokeCollectJob = null
        if (isAttachedToWindow) startCollectStrokeIfPossible()
    }

    fun setBackgroundAlpha(alpha: Float) {
        backgroundAlpha = alpha.coerceIn(0f, 1f)
        // With no background color the alpha is only stored and takes effect on the next color
        // applied.
        val base = cardBackgroundColor?.defaultColor ?: return
        setCardBackgroundColor(applyAlpha(base, backgroundAlpha))
    }

    fun setStrokeAlpha(alpha: Float) {
        strokeAlpha = alpha.coerceIn(0f, 1f)
        // With no stroke color the alpha is only stored and takes effect on the next stroke color
        // applied.
        val base = strokeColorStateList?.defaultColor ?: return
        setStrokeColor(ColorStateList.valueOf(applyAlpha(base, strokeAlpha)))
    }

    /**
     * Set corner radii in px.
     * Only non-null values are applied. If a corner is null, it falls back to cornerRadiusAll (if provided) or keeps current.
     */
    fun setCornerRadii(
        topLeft: Float? = null,
        topRight: Float? = null,
        bottomRight: Float? = null,
        bottomLeft: Float? = null,
        all: Float? = null
    ) {
        // Every field is overwritten, so omitted arguments drop earlier values. With all of them
        // null the shape is left as it was.
        cornerRadiusAll = all
        cornerRadiusTopLeft = topLeft
        cornerRadiusTopRight = topRight
        cornerRadiusBottomRight = bottomRight
        cornerRadiusBottomLeft = bottomLeft
        applyCornerRadiiFromAttrs()
    }

    /** Convenience: set uniform corner radius in dp */
    fun setCornerRadiusDp(dp: Float) {
        // Example: 8dp at density 2.75 gives 22px.
        val px = dp * resources.displayMetrics.density
        setCornerRadiusPx(px)
    }

    /** Convenience: set uniform corner radius in px */
    fun setCornerRadiusPx(px: Float) {
        // This also clears any per-corner radii set earlier.
        setCornerRadii(all = px)
    }

    /**
     * Configure shadow using elevation-based system.
     * Applies only parameters that are provided (non-null).
     * NOTE: To apply custom shadow color, this writes outlineAmbientShadowColor/outlineSpotShadowColor.
     */
    fun setShadow(
        color: Int? = null,
        alpha: Float? = null,
        radius: Float? = null,
        offsetX: Float? = null,
        offsetY: Float? = null
    ) {
        // A null argument keeps the stored value. Only clearShadow() sets shadowColor back to
        // null.
        if (color != null) shadowColor = color
        if (alpha != null) shadowAlpha = alpha.coerceIn(0f, 1f)
        if (radius != null) shadowRadius = radius
        if (offsetX != null) shadowOffsetX = offsetX
        if (offsetY != null) shadowOffsetY = offsetY

        applyShadow()
    }

    /** Convenience: set shadow color */
    fun setShadowColor(color: Int) {
        shadowColor = color
        applyShadow()
    }

    /** Convenience: set shadow alpha (0..1) */
    fun setShadowAlpha(alpha: Float) {
        shadowAlpha = alpha.coerceIn(0f, 1f)
        applyShadow()
    }

    /** Convenience: set shadow radius in px */
    fun setShadowRadius(radius: Float) {
        shadowRadius = radius
        applyShadow()
    }

    /** Convenience: set shadow offsets in px */
    fun setShadowOffset(offsetX: Float, offsetY: Float) {
        shadowOffsetX = offsetX
        shadowOffsetY = offsetY
        applyShadow()
    }

    /**
     * Set shadow parameters using DP units for offsets and radius.
     * Applies only parameters that are provided (non-null); internally converts dp -> px.
     */
    fun setShadowDp(
        color: Int? = null,
        alpha: Float? = null,
        radiusDp: Float? = null,
        offsetXDp: Float? = null,
        offsetYDp: Float? = null
    ) {
        val density = resources.displayMetrics.density

        // Apply values
        if (color != null) shadowColor = color
        if (alpha != null) shadowAlpha = alpha.coerceIn(0f, 1f)
        // Example: radiusDp 4 at density 3 gives shadowRadius 12px.
        if (radiusDp != null) shadowRadius = radiusDp * density
        if (offsetXDp != null) shadowOffsetX = offsetXDp * density
        if (offsetYDp != null) shadowOffsetY = offsetYDp * density

        applyShadow()
    }

    /** Convenience: set uniform shadow radius in dp */
    fun setShadowRadiusDp(radiusDp: Float) {
        val px = radiusDp * resources.displayMetrics.density
        setShadowRadius(px)
    }

    /** Convenience: set shadow offsets in dp */
    fun setShadowOffsetDp(offsetXDp: Float, offsetYDp: Float) {
        val density = resources.displayMetrics.density
        setShadowOffset(offsetXDp * density, offsetYDp * density)
    }

    fun clearShadow() {
        shadowColor = null
        shadowAlpha = 1f
        shadowRadius = 0f
        shadowOffsetX = 0f
        shadowOffsetY = 0f

        // Reset elevation, remove the outline provider and clear shadow colors
        cardElevation = 0f
        translationZ = 0f
        outlineProvider = null
        // Reset to "no shadow colors" (0 means transparent)
        setOutlineAmbientShadowColor(0)
        setOutlineSpotShadowColor(0)
    }

    // Internal helpers

    internal fun applyBackgroundColor(color: Int?) {
        // Stopping the animator leaves the card on whatever color the animation last set.
        if (color == null) {
            // Key invalid/not found -> keep current color
            bgAnimator?.cancel()
            bgAnimator = null
            return
        }
        val finalColor = applyAlpha(color, backgroundAlpha)
        // Without animation the color is set at once, replacing the current one.
        if (!animateEnabled) {
            setCardBackgroundColor(finalColor)
            return
        }
        val from = cardBackgroundColor?.defaultColor
        if (from == null || from == finalColor) {
            bgAnimator?.cancel()
            setCardBackgroundColor(finalColor)
            return
        }
        bgAnimator?.cancel()
        // Starts from the current color. If an earlier animator was cancelled midway, that is its
        // last in-between color, so the new transition carries on from there.
        bgAnimator = ValueAnimator.ofArgb(from, finalColor).apply {
            duration = animateDurationMs
            addUpdateListener { updateBackgroundFromAnimator(this@TraceMaterialCardView, it) }
            start()
        }
    }

    internal fun applyStrokeColor(color: Int?) {
        if (color == null) {
            // Key invalid/not found -> keep current stroke color
            strokeAnimator?.cancel()
            strokeAnimator = null
            return
        }
        val finalColor = applyAlpha(color, strokeAlpha)
        if (!animateEnabled) {
            setStrokeColor(ColorStateList.valueOf(finalColor))
            return
        }
        val from = strokeColorStateList?.defaultColor
        if (from == null || from == finalColor) {
            strokeAnimator?.cancel()
            setStrokeColor(ColorStateList.valueOf(finalColor))
            return
        }
        strokeAnimator?.cancel()
        strokeAnimator = ValueAnimator.ofArgb(from, finalColor).apply {
            duration = animateDurationMs
            addUpdateListener { updateStrokeFromAnimator(this@TraceMaterialCardView, it) }
            start()
        }
    }

    private fun applyAlpha(color: Int, alpha: Float): Int {
        val a = (alpha * 255f).toInt().coerceIn(0, 255)
        // Replaces the color's alpha instead of multiplying it. For example, 0x80FF0000 with alpha
        // 0.5 gives a = 127 and 0x7FFF0000, and alpha 1 makes any color fully opaque.
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    private fun applyCornerRadiiFromAttrs() {
        val all = cornerRadiusAll
        // A per-corner value wins over all. For example, all=16 and topLeft=4 give TL 4 and the
        // other corners 16.
        val tl = cornerRadiusTopLeft ?: all
        val tr = cornerRadiusTopRight ?: all
        val br = cornerRadiusBottomRight ?: all
        val bl = cornerRadiusBottomLeft ?: all

        // With nothing configured the theme's shape appearance is left untouched.
        if (tl == null && tr == null && br == null && bl == null) return

        val builder = shapeAppearanceModel.toBuilder()
        tl?.let { builder.setTopLeftCornerSize(it) }
        tr?.let { builder.setTopRightCornerSize(it) }
        br?.let { builder.setBottomRightCornerSize(it) }
        bl?.let { builder.setBottomLeftCornerSize(it) }
        shapeAppearanceModel = builder.build()
    }

    private fun applyShadow() {
        val hasCustomColor = shadowColor != null
        val hasCustomRadius = shadowRadius > 0f

        // Returns without touching elevation, translationZ or the outline provider, so a shadow
        // once applied stays until clearShadow() resets it.
        if (!hasCustomColor && !hasCustomRadius) return

        // With no color but a radius, the shadow is black at shadowAlpha.
        val baseColor = shadowColor ?: 0
        // Example: shadowAlpha 0.5 gives 127, so color 0x00FF00 becomes 0x7F00FF00.
        val finalShadowColor = (baseColor and 0x00FFFFFF) or ((shadowAlpha * 255f).toInt() shl 24)

        // Set elevation for shadow radius
        if (shadowRadius > 0f) {
            // Use shadow radius as card elevation
            cardElevation = shadowRadius
        }

        // Set shadow color
        setOutlineAmbientShadowColor(finalShadowColor)
        setOutlineSpotShadowColor(finalShadowColor)

        // The offsets only choose this branch; their sizes are never used. Radius 10px gives
        // translationZ 20 with no offset, or 8 with any offset.
        if (shadowOffsetX == 0f && shadowOffsetY == 0f) {
            // No offset: stronger translationZ with an enlarged outline
            translationZ = shadowRadius * 2f
            // The outline grows 8px on every side, so a 100x50 view gets the rect (-8,-8,108,58).
            outlineProvider = EnhancedShadowOutlineProvider()
        } else {
            // Offset given: reduced translationZ and the background outline
            translationZ = shadowRadius * 0.8f
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }

        invalidateOutline()
    }

    private fun startCollectBackgroundIfPossible() {
        // Prevents a second collector on re-attach or on repeated calls. Detach and key changes
        // null the job first.
        if (bgCollectJob != null) return
        val key = traceCardBackgroundTint ?: return
        if (key.isNullOrBlank()) return
        // Without a lifecycle owner nothing is collected. The key is kept and the next attach
        // tries again.
        val owner = findViewTreeLifecycleOwner() ?: return

        // For background: use current cardBackgroundColor as fallback if not found
        val fallback: Int? = cardBackgroundColor?.defaultColor

        // fallback is taken once, when collection starts, so a missing key puts back that color
        // with alpha. null reaches applyBackgroundColor only if the card had no background color
        // at that moment.
        bgCollectJob = owner.lifecycleScope.launch {
            TraceColorManager.colors
                .map { colors ->
                    colors[key] ?: fallback // undefined key -> keep current (no change)
                }
                .distinctUntilChanged()
                .collect { color -> applyBackgroundColor(color) }
        }
    }

    private fun startCollectStrokeIfPossible() {
        if (strokeCollectJob != null) return
        val key = traceCardStrokeTint ?: return
        if (key.isNullOrBlank()) return
        val owner = findViewTreeLifecycleOwner() ?: return

        // For stroke: use current strokeColorStateList as fallback if not found
        val fallback: Int? = strokeColorStateList?.defaultColor

        strokeCollectJob = owner.lifecycleScope.launch {
            TraceColorManager.colors
                .map { colors ->
                    colors[key] ?: fallback // undefined key -> keep current (no change)
                }
                .distinctUntilChanged()
                .collect { color -> applyStrokeColor(color) }
        }
    }


    /**
     * Outline provider that extends the view bounds by 8px on every side
     */
    class EnhancedShadowOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val width = view.width.toFloat()
            val height = view.height.toFloat()

            // Any other view gets square corners.
            val radius = (view as? MaterialCardView)?.radius ?: 0f

            outline.setRoundRect(
                -8,
                -8,
                (width + 8f).toInt(),
                (height + 8f).toInt(),
                radius
            )
        }
    }

    companion object {
        /**
         * Animation update handlers applying the animated color to the given card.
         */
        private fun updateBackgroundFromAnimator(owner: TraceMaterialCardView, animation: ValueAnimator) {
            // ofArgb animators always yield Int values.
            val value = animation.animatedValue as Int
            owner.setCardBackgroundColor(value)
        }

        private fun updateStrokeFromAnimator(owner: TraceMaterialCardView, animation: ValueAnimator) {
            val value = animation.animatedValue as Int
            owner.setStrokeColor(ColorStateList.valueOf(value))
        }
    }
}
