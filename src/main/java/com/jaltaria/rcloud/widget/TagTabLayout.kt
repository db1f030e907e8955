/*
 * Draws a sliding highlight card under a horizontal strip of tab views built from TabItem data.
 * setTabs rebuilds the strip's children and the index-aligned tabViews list. It then runs
 * applyAlignment and updateTabStates, which only touch views already in tabViews. The card's place
 * is the single float cardPosition, written by setTabs, onPageScrolled, selectTab (directly or
 * through a ValueAnimator) and detaching, and read by drawCard, which blends the bounds of two
 * neighbouring tabs. selectedIndex drives colours and typeface while cardPosition drives only
 * where the card is painted, so the two can differ during a drag.
 */
package com.jaltaria.rcloud.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltaria.rcloud.R

/**
 * A row of tag-like tabs with a rounded card behind the selected one. The card slides with a
 * ViewPager2 through onPageScrolled; selectTab moves it from code; a tap selects a tab and reports
 * its position to the listener.
 */
class TagTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** One tab: an optional icon, its title and a count shown in a badge when above 0. */
    data class TabItem(val icon: Drawable?, val title: String, val count: Int = 0)

    /** CENTER: tabs keep their own width and sit in the middle; FIT: tabs share the full width. */
    enum class Alignment { CENTER, FIT }

    /**
     * NONE keeps every title at normal weight; SELECTED_ONLY bolds just the selected tab's title
     * in updateTabStates.
     */
    enum class TextBoldMode { NONE, SELECTED_ONLY }

    private val strip = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * An entry's index here is the tab position used by selectedIndex, cardPosition and the click
     * callbacks, kept in step with the strip's child order.
     */
    private val tabViews = ArrayList<TabHolder>()

    private var alignment = Alignment.CENTER
    private var textBoldMode = TextBoldMode.NONE
    /**
     * setTabs clamps this into range, and it stays 0 when there are no tabs.
     */
    private var selectedIndex = 0
    private var onTabSelected: ((Int) -> Unit)? = null

    private var cardColor = 0x1F000000
    /**
     * Blur radius of the card's shadow in pixels; 0 draws no shadow.
     */
    private var cardElevation = 0f
    /** Negative means half the card height, i.e. a pill. */
    private var cardRadius = -1f
    private var cardStrokeWidth = 0f
    private var selectedTextColor = Color.BLACK
    private var unselectedTextColor = 0x99000000.toInt()
    /**
     * Null means the icon follows the matching text colour in updateTabStates.
     */
    private var selectedIconColor: Int? = null
    private var unselectedIconColor: Int? = null
    private var countBadgeColor = 0xFFFF5A5F.toInt()

    /** Tab position the card is drawn at; fractional while sliding between two tabs. */
    private var cardPosition = 0f
    /**
     * Every path that moves the card cancels this first, so an old slide can't keep overwriting
     * cardPosition.
     */
    private var cardAnimator: ValueAnimator? = null

    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Reused on every draw so dispatchDraw allocates nothing; drawCard also insets it in place for
     * the stroke.
     */
    private val cardRect = RectF()

    private class TabHolder(val root: LinearLayout, val icon: ImageView, val title: TextView, val badge: TextView)

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TagTabLayout)
            cardColor = a.getColor(R.styleable.TagTabLayout_tabCardColor, cardColor)
            cardElevation = a.getDimension(R.styleable.TagTabLayout_tabCardElevation, 0f)
            cardRadius = a.getDimension(R.styleable.TagTabLayout_tabCardRadius, -1f)
            cardStrokeWidth = a.getDimension(R.styleable.TagTabLayout_tabCardStrokeWidth, 0f)
            selectedTextColor = a.getColor(R.styleable.TagTabLayout_tabSelectedTextColor, selectedTextColor)
            unselectedTextColor = a.getColor(R.styleable.TagTabLayout_tabUnselectedTextColor, unselectedTextColor)
            // hasValue keeps the icon colours null when unset, because getColor would otherwise
            // return the fallback 0, a fully transparent colour.
            if (a.hasValue(R.styleable.TagTabLayout_tabSelectedIconColor)) {
                selectedIconColor = a.getColor(R.styleable.TagTabLayout_tabSelectedIconColor, 0)
            }
            if (a.hasValue(R.styleable.TagTabLayout_tabUnselectedIconColor)) {
                unselectedIconColor = a.getColor(R.styleable.TagTabLayout_tabUnselectedIconColor, 0)
            }
            a.recycle()
        }
        // The card is painted in dispatchDraw, under the tabs.
        addView(strip)
        // Gives the strip its layout params before any tabs exist.
        applyAlignment()
    }

    fun setTabs(items: List<TabItem>, selectedIndex: Int) {
        // Views and holders are dropped together so strip children and tabViews stay
        // index-aligned.
        strip.removeAllViews()
        tabViews.clear()
        items.forEachIndexed { index, item -> tabViews.add(createTab(index, item)) }
        // With 5 items, 9 becomes 4 and -2 becomes 0.
        this.selectedIndex = if (items.isEmpty()) 0 else selectedIndex.coerceIn(0, items.size - 1)
        // A running slide would otherwise keep writing a position taken from the old tab set.
        cardAnimator?.cancel()
        cardPosition = this.selectedIndex.toFloat()
        // The new tab roots were added with the strip's default params and need their wrap or
        // weight params here.
        applyAlignment()
        updateTabStates()
    }

    fun setAlignment(alignment: Alignment) {
        this.alignment = alignment
        applyAlignment()
    }

    fun setTextBold(mode: TextBoldMode) {
        textBoldMode = mode
        updateTabStates()
    }

    /** Called with the tapped tab's position; selecting from code does not call it. */
    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        onTabSelected = listener
    }

    /** Follows a pager drag: the card sits between position and position + 1 by positionOffset. */
    fun onPageScrolled(position: Int, positionOffset: Float) {
        // With no tabs the upper bound below would be -1, and coerceIn throws when the range is
        // empty.
        if (tabViews.isEmpty()) return
        cardAnimator?.cancel()
        cardAnimator = null
        // Position 1 with offset 0.25 gives 1.25, a card a quarter of the way from tab 1 to tab 2;
        // selectedIndex is left to selectTab.
        cardPosition = (position + positionOffset).coerceIn(0f, (tabViews.size - 1).toFloat())
        invalidate()
    }

    fun selectTab(position: Int, animate: Boolean) {
        // Any position is ignored when there are no tabs.
        if (position !in tabViews.indices) return
        selectedIndex = position
        updateTabStates()
        cardAnimator?.cancel()
        cardAnimator = null
        val target = position.toFloat()
        // Before layout, drawCard has no widths to blend, so the card jumps; it also jumps when it
        // is already on the target.
        if (animate && isLaidOut && cardPosition != target) {
            // The slide starts from wherever the card is now, which may be mid-drag.
            cardAnimator = ValueAnimator.ofFloat(cardPosition, target).apply {
                duration = 220L
                addUpdateListener {
                    cardPosition = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            cardPosition = target
            invalidate()
        }
    }

    fun setCardColor(color: Int) {
        cardColor = color
        invalidate()
    }

    fun setSelectedTextColor(color: Int) {
        selectedTextColor = color
        updateTabStates()
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        updateTabStates()
    }

    fun setCountBadgeColor(color: Int) {
        countBadgeColor = color
        // Tabs built later read countBadgeColor in createTab, so existing and new badges match.
        tabViews.forEach { (it.badge.background as? GradientDrawable)?.setColor(color) }
    }

    private fun createTab(index: Int, item: TabItem): TabHolder {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // The card covers this padding too, since drawCard uses each root's full bounds.
            setPadding(dp(14f), dp(6f), dp(14f), dp(6f))
        }
        val icon = ImageView(context).apply {
            // mutate gives this tab its own drawable state instead of sharing the caller's.
            setImageDrawable(item.icon?.mutate())
            visibility = if (item.icon == null) View.GONE else View.VISIBLE
        }
        root.addView(icon, LinearLayout.LayoutParams(dp(18f), dp(18f)).apply { marginEnd = dp(4f) })
        val title = TextView(context).apply {
            text = item.title
            maxLines = 1
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        root.addView(title, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val badge = TextView(context).apply {
            text = item.count.toString()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            gravity = Gravity.CENTER
            minWidth = dp(16f)
            setPadding(dp(4f), 0, dp(4f), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(8f).toFloat()
                setColor(countBadgeColor)
            }
            // A count of 0 or below hides the badge, though its text is still set.
            visibility = if (item.count > 0) View.VISIBLE else View.GONE
        }
        root.addView(badge, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, dp(16f)).apply { marginStart = dp(4f) })
        // Each tab captures its own index; setTabs rebuilds every tab, so the index stays right.
        root.setOnClickListener {
            selectTab(index, true)
            onTabSelected?.invoke(index)
        }
        strip.addView(root)
        return TabHolder(root, icon, title, badge)
    }

    private fun applyAlignment() {
        // FIT stretches the strip to the parent width and gives each tab zero width with weight 1,
        // so n tabs share it equally; CENTER wraps both and centres the strip.
        val fit = alignment == Alignment.FIT
        strip.layoutParams = LayoutParams(
            if (fit) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        tabViews.forEach { tab ->
            tab.root.layoutParams = if (fit) {
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            } else {
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
        }
        // Replaced layout params need a new layout pass, and the card must then be redrawn at the
        // new bounds.
        requestLayout()
        invalidate()
    }

    private fun updateTabStates() {
        tabViews.forEachIndexed { index, tab ->
            val selected = index == selectedIndex
            tab.root.isSelected = selected
            tab.title.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
            val bold = textBoldMode == TextBoldMode.SELECTED_ONLY && selected
            tab.title.setTypeface(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
            // Icons take the text colours unless icon colours were given in XML.
            val iconColor = if (selected) selectedIconColor ?: selectedTextColor else unselectedIconColor ?: unselectedTextColor
            // setColorFilter with an int tints in SRC_ATOP mode, keeping the icon's shape and
            // replacing its colours.
            tab.icon.setColorFilter(iconColor)
        }
        // Also repaints the stroke, which takes selectedTextColor.
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawing before super puts the card under the children; a ViewGroup skips onDraw by
        // default.
        drawCard(canvas)
        super.dispatchDraw(canvas)
    }

    private fun drawCard(canvas: Canvas) {
        if (tabViews.isEmpty()) return
        // from is the tab at or left of cardPosition and to the next one, or the same one at the
        // last tab; 1.25 with 3 tabs gives from 1, to 2, fraction 0.25.
        val from = cardPosition.toInt().coerceIn(0, tabViews.size - 1)
        val to = (from + 1).coerceAtMost(tabViews.size - 1)
        val fraction = cardPosition - from
        val a = tabViews[from].root
        val b = tabViews[to].root
        // Before the first layout every width is 0, so nothing is drawn.
        if (a.width == 0 && b.width == 0) return
        // Tab coordinates are relative to the strip, hence the strip.left offset; a.left 0, b.left
        // 100 and fraction 0.25 give strip.left + 25.
        val left = strip.left + a.left + (b.left - a.left) * fraction
        val right = strip.left + a.right + (b.right - a.right) * fraction
        val top = strip.top + a.top + (b.top - a.top) * fraction
        val bottom = strip.top + a.bottom + (b.bottom - a.bottom) * fraction
        cardRect.set(left, top, right, bottom)
        // A negative radius makes a pill: a 40 px tall card gets radius 20.
        val radius = if (cardRadius < 0f) cardRect.height() / 2f else cardRadius

        cardPaint.color = cardColor
        if (cardElevation > 0f) {
            // The shadow falls down by half the elevation, in translucent black.
            cardPaint.setShadowLayer(cardElevation, 0f, cardElevation / 2f, 0x40000000)
        } else {
            cardPaint.clearShadowLayer()
        }
        canvas.drawRoundRect(cardRect, radius, radius, cardPaint)
        if (cardStrokeWidth > 0f) {
            // The outline takes the selected text colour.
            strokePaint.color = selectedTextColor
            strokePaint.strokeWidth = cardStrokeWidth
            val half = cardStrokeWidth / 2f
            // A stroke is centred on its path, so insetting by half the width keeps the outline
            // inside the card; the inset changes cardRect, so the fill must be drawn first.
            cardRect.inset(half, half)
            canvas.drawRoundRect(cardRect, radius, radius, strokePaint)
        }
    }

    override fun onDetachedFromWindow() {
        cardAnimator?.cancel()
        cardAnimator = null
        // A slide cut short by detaching ends on the selected tab.
        cardPosition = selectedIndex.toFloat()
        super.onDetachedFromWindow()
    }

    /**
     * Rounds half up: 14 dp at density 2.75 is 38.5 px, which plus 0.5 truncates to 39.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
