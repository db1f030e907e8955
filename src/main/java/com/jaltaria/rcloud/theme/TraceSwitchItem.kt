package com.jaltaria.rcloud.theme

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.jaltaria.rcloud.R

/**
 * A settings row: optional left icon, title with optional subtitle, and on the right, by display
 * mode, a switch (0, switchMode), an arrow (1, arrowMode) or a short text (2, rightTextMode).
 * Text and icon colours follow TraceColorManager keys.
 */
class TraceSwitchItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val leftIconView = TraceImageView(context)
    private val titleView = TraceTextView(context)
    private val subtitleView = TraceTextView(context)
    private val arrowView = TraceImageView(context)
    private val rightTextView = TraceTextView(context)

    val switchView = TraceSwitch(context)

    private var displayMode = MODE_SWITCH
    private var showSwitch = true

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        if (paddingLeft == 0 && paddingTop == 0 && paddingRight == 0 && paddingBottom == 0) {
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }

        addView(leftIconView, LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(16) })

        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        texts.addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        texts.addView(subtitleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(2)
        })
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        addView(switchView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(12)
        })
        arrowView.setImageResource(R.drawable.chevron_right)
        arrowView.setTraceTintKey("image_level2")
        addView(arrowView, LayoutParams(dp(20), dp(20)).apply { marginStart = dp(12) })
        rightTextView.maxLines = 1
        addView(rightTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(12)
        })

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        var titleTint: String? = "text_level1"
        var subtitleTint: String? = "text_level2"
        var rightTint: String? = "text_level2"
        var leftIcon = 0
        var title: CharSequence? = null
        var subtitle: CharSequence? = null
        var rightText: CharSequence? = null
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TraceSwitchItem)
            displayMode = a.getInt(R.styleable.TraceSwitchItem_displayMode, MODE_SWITCH)
            showSwitch = a.getBoolean(R.styleable.TraceSwitchItem_showSwitch, true)
            leftIcon = a.getResourceId(R.styleable.TraceSwitchItem_leftIcon, 0)
            title = a.getText(R.styleable.TraceSwitchItem_traceTitleText)
            subtitle = a.getText(R.styleable.TraceSwitchItem_traceSubtitleText)
            rightText = a.getText(R.styleable.TraceSwitchItem_rightText)
            a.getString(R.styleable.TraceSwitchItem_traceTitleTextTint)?.let { titleTint = it }
            a.getString(R.styleable.TraceSwitchItem_traceSubtitleTextTint)?.let { subtitleTint = it }
            a.getString(R.styleable.TraceSwitchItem_rightTextTint)?.let { rightTint = it }
            if (a.hasValue(R.styleable.TraceSwitchItem_traceTitleTextSize)) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimension(R.styleable.TraceSwitchItem_traceTitleTextSize, titleView.textSize))
            }
            if (a.hasValue(R.styleable.TraceSwitchItem_traceSubtitleTextSize)) {
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimension(R.styleable.TraceSwitchItem_traceSubtitleTextSize, subtitleView.textSize))
            }
            if (a.hasValue(R.styleable.TraceSwitchItem_rightTextSize)) {
                rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimension(R.styleable.TraceSwitchItem_rightTextSize, rightTextView.textSize))
            }
            a.recycle()
        }
        titleView.setTraceTextTintKey(titleTint)
        subtitleView.setTraceTextTintKey(subtitleTint)
        rightTextView.setTraceTextTintKey(rightTint)
        setLeftIcon(leftIcon)
        setTitleText(title)
        setSubtitleText(subtitle)
        setRightText(rightText)
        applyDisplayMode()
    }

    /** 0 hides the icon. */
    fun setLeftIcon(resId: Int) {
        if (resId == 0) {
            leftIconView.setImageDrawable(null)
            leftIconView.visibility = View.GONE
        } else {
            leftIconView.setImageResource(resId)
            leftIconView.visibility = View.VISIBLE
        }
    }

    fun setLeftIconTintKey(key: String?) {
        leftIconView.setTraceTintKey(key)
    }

    fun setTitleText(text: CharSequence?) {
        titleView.text = text
    }

    fun setTitleTextTintKey(key: String?) {
        titleView.setTraceTextTintKey(key)
    }

    /** An empty subtitle is hidden, so the title stands alone. */
    fun setSubtitleText(text: CharSequence?) {
        subtitleView.text = text
        subtitleView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setSubtitleTextTintKey(key: String?) {
        subtitleView.setTraceTextTintKey(key)
    }

    fun setRightText(text: CharSequence?) {
        rightTextView.text = text
    }

    fun setRightTextTintKey(key: String?) {
        rightTextView.setTraceTextTintKey(key)
    }

    /** 0 switch, 1 arrow, 2 right text; any other value shows nothing on the right. */
    fun setDisplayMode(mode: Int) {
        displayMode = mode
        applyDisplayMode()
    }

    private fun applyDisplayMode() {
        switchView.visibility = if (displayMode == MODE_SWITCH && showSwitch) View.VISIBLE else View.GONE
        arrowView.visibility = if (displayMode == MODE_ARROW) View.VISIBLE else View.GONE
        rightTextView.visibility = if (displayMode == MODE_RIGHT_TEXT) View.VISIBLE else View.GONE
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        const val MODE_SWITCH = 0
        const val MODE_ARROW = 1
        const val MODE_RIGHT_TEXT = 2
    }
}
