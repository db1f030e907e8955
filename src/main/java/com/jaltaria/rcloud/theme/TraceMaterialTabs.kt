/*
 * Wraps a Material TabLayout, inflated from a layout resource, inside a FrameLayout and keeps its
 * text and indicator colors in step with TraceColorManager. Public properties push their values
 * straight into the TabLayout, while horizontal padding and text size are applied by walking the
 * tab strip's child views. Colors, padding and text size are reapplied after setTabs, on each
 * selection or unselection, and on each emission of TraceColorManager.colors. That collection runs
 * in the host lifecycle owner's scope. It is restarted on attach and cancelled on detach.
 */
package com.jaltaria.rcloud.theme

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.google.android.material.tabs.TabLayout
import com.jaltaria.rcloud.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TraceMaterialTabs @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /* ===== 可公开参数 ===== */
    var tabHeightDp = 35f
        set(value) {
            field = value
            // The initial 35f goes into the backing field without calling this setter, so it only
            // runs on later assignments, after init has created tabLayout; at density 2.0, 35dp
            // becomes 70px.
            tabLayout.layoutParams.height = dpToPx(value)
            tabLayout.requestLayout()
        }

    var tabIndicatorHeightDp = 2f
        set(value) {
            field = value
            tabLayout.setSelectedTabIndicatorHeight(dpToPx(value))
        }

    var tabHorizontalPaddingDp = 12f
        set(value) {
            field = value
            updateTabPadding()
        }

    var tabTextSizeSp = 15f
        set(value) {
            field = value
            updateTabTextSize()
        }
    /* ===== 其他参数 ===== */
    var tabMode: Int = TabLayout.MODE_SCROLLABLE
        set(value) {
            field = value
            tabLayout.tabMode = value
        }

    var tabGravity: Int = TabLayout.GRAVITY_CENTER
        set(value) {
            field = value
            tabLayout.tabGravity = value
        }

    var selectedTabIndicatorGravity: Int = TabLayout.INDICATOR_GRAVITY_BOTTOM
        set(value) {
            field = value
            tabLayout.setSelectedTabIndicatorGravity(value)
        }

    var tabInlineLabel: Boolean = false
        set(value) {
            field = value
            tabLayout.setInlineLabel(value)
        }

    /* ===== 外部取点 ===== */
    val tabLayout: TabLayout

    /** 选中回调 (tab, position) */
    var onTabSelected: ((TabLayout.Tab?, Int) -> Unit)? = null

    /** 是否已设置自定义字号 */
    var customTextSizeSet: Boolean = false
        private set

    /* ===== 内部 ===== */
    private var currentBgColor = 0
    private var bgCollectJob: Job? = null
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 48dp at density 2.75 is 132.0
     * + 0.5 = 132.5, which becomes 132.
     */
    private fun dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    init {
        // Inflating with attachToRoot false still builds FrameLayout layout params from this
        // parent, which the tabHeightDp setter later edits, and the view is then added explicitly.
        tabLayout = LayoutInflater.from(context).inflate(R.layout.trace_material_tabs, this, false) as TabLayout
        addView(tabLayout)
        tabLayout.setHorizontalFadingEdgeEnabled(true)
        tabLayout.setFadingEdgeLength(dpToPx(48f))

        setupDefaultColors()
        tabLayout.setBackgroundColor(Color.TRANSPARENT) // 背景交给系统
        // During construction the view has no parent yet, so usually no owner is found and this
        // returns early; the call in onAttachedToWindow then starts the collection.
        startCollectBackgroundIfPossible()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab is reported with position -1.
                onTabSelected?.invoke(tab, tab?.position ?: -1)
                updateTabColors()
                updateTabPadding()
                if (!customTextSizeSet) updateTabTextSize() // 避免覆盖自定义
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                updateTabColors()
                updateTabPadding()
                if (!customTextSizeSet) updateTabTextSize() // 避免覆盖自定义
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Depth-first walk: every TextView gets the size in sp and a normal default typeface,
     * ViewGroups recurse into all children, and any other view is left alone.
     */
    private fun applyTextSizeRecursively(view: View, textSizeSp: Float) {
        when (view) {
            is TextView -> {
                view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSizeSp)
                // ⭐️ 强制取消加粗
                view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL)
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    applyTextSizeRecursively(view.getChildAt(i), textSizeSp)
                }
            }
        }
    }

    /* ===== 默认颜色（直接读管理器） ===== */
    private fun setupDefaultColors() {
        // The literal colors are fallbacks, used only when the manager has no value for the key.
        val primary  = TraceColorManager.getColor("colorPrimary", 0xFF2196F3.toInt())
        val level2   = TraceColorManager.getColor("text_level2", 0xFF757575.toInt())

        tabLayout.setSelectedTabIndicatorColor(primary)
        tabLayout.setTabTextColors(level2, primary)
        // Passing null removes the touch ripple from the tabs.
        tabLayout.setTabRippleColor(null)
    }

    /* ===== 颜色 Flow 收集 ===== */
    private fun startCollectBackgroundIfPossible() {
        val owner: LifecycleOwner = findViewTreeLifecycleOwner() ?: return
        // Cancelling first keeps repeated attaches from leaving two collectors running.
        bgCollectJob?.cancel()
        bgCollectJob = owner.lifecycleScope.launch {
            // Every emission reapplies all three styles whatever changed; the text size pass uses
            // tabTextSizeSp, so a custom size is kept.
            TraceColorManager.colors.collect {
                updateTabColors()
                updateTabPadding()
                updateTabTextSize()
            }
        }
    }

    /* ===== 颜色更新 ===== */
    private fun updateTabColors() {
        val primary  = TraceColorManager.getColor("colorPrimary", 0xFF2196F3.toInt())
        val level2   = TraceColorManager.getColor("text_level2", 0xFF757575.toInt())

        tabLayout.setTabTextColors(level2, primary)
        tabLayout.setSelectedTabIndicatorColor(primary)
    }

    /* ===== 内边距 ===== */
    private fun updateTabPadding() {
        val paddingPx = dpToPx(tabHorizontalPaddingDp)
        // The TabLayout's first child is treated as the strip holding one view per tab; if it is
        // not a ViewGroup nothing is changed.
        val tabStrip = tabLayout.getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until tabStrip.childCount) {
            val tabView = tabStrip.getChildAt(i)
            tabView.setPadding(paddingPx, 0, paddingPx, 0)

            // Clearing the minimum width and using WRAP_CONTENT with zero weight makes each tab
            // only as wide as its label plus paddingPx, rather than stretched or padded out to a
            // minimum.
            tabView.minimumWidth = 0
            val lp = tabView.layoutParams
            if (lp is LinearLayout.LayoutParams) {
                lp.width  = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.weight = 0f
                tabView.layoutParams = lp
            }
        }
        tabLayout.requestLayout()
    }

    /* ===== 字号更新 ===== */
    private fun updateTabTextSize() {
        // Posting defers the walk until after the TabLayout's pending work, and tabTextSizeSp is
        // read when the block runs, so the latest value is the one applied.
        tabLayout.post {
            val root = tabLayout.getChildAt(0) as? ViewGroup ?: return@post
            for (i in 0 until root.childCount) {
                val tabView = root.getChildAt(i)
                applyTextSizeRecursively(tabView, tabTextSizeSp)
            }
        }
    }

    fun getSelectedTabPosition(): Int = tabLayout.selectedTabPosition
    /* ===== 生命周期 ===== */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollectBackgroundIfPossible()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bgCollectJob?.cancel()
        bgCollectJob = null
    }

    /* ===== 外部公开方法 ===== */
    fun setTabs(items: List<String>, selectedIndex: Int = 0) {
        tabLayout.removeAllTabs()
        items.forEachIndexed { i, title ->
            tabLayout.addTab(tabLayout.newTab().setText(title), i == selectedIndex)
        }
        updateTabColors()
        updateTabPadding()
        updateTabTextSize()
    }

    fun selectTab(index: Int) {
        // Indices outside the current tab range are ignored.
        if (index in 0 until tabLayout.tabCount)
            tabLayout.getTabAt(index)?.select()
    }

    fun updateColors() = updateTabColors()

    fun setCustomTextSize(sizeSp: Float) {
        // The setter already posts one text-size pass; setting the flag afterwards stops the
        // selection callbacks from posting further passes.
        tabTextSizeSp = sizeSp
        customTextSizeSet = true
        updateTabTextSize()
    }
}
