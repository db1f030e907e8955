/*
 * Shows the notification panel as a right-side tips overlay and wires up what it contains.
 * openPanel builds the dialog from panel_notify, and once that view is inflated, setupPanel hooks
 * the close button to TipsOverlayManager.dismiss, moves the top content below the status bar and
 * calls setupTabLayout. That method links a two-tab TagTabLayout with a ViewPager2 backed by
 * NotifyPagerAdapter in both directions, so tapping a tab changes the page and swiping moves the
 * tabs. It then applies theme colors to the tabs.
 */
package com.jaltaria.rcloud.notify

import android.graphics.Color
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.widget.TagTabLayout

/**
 * 通知面板管理器
 * 负责加载和初始化通知面板UI
 *
 * 功能：
 * - 加载panel_notify.xml布局
 * - 处理关闭按钮点击
 * - 支持Tag样式标签栏
 */
object NotifyPanel {

    /**
     * 初始化通知面板（Tag样式）
     * 对已加载的面板视图设置关闭按钮、状态栏边距和标签栏
     */
    private fun setupPanel(activity: FragmentActivity, view: View) {
        // With ?. a layout that lacks end_close gets no close handler instead of throwing.
        view.findViewById<View>(R.id.end_close)?.setOnClickListener { TipsOverlayManager.dismiss() }
        val topContent = view.findViewById<View>(R.id.top_content)
        // openPanel tells the dialog to ignore system bar insets, so the status bar gap must be
        // added to the top content here.
        InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topContent)

        // 设置TagTabLayout和ViewPager2
        setupTabLayout(view, activity)
    }

    /**
     * 设置TagTabLayout和ViewPager2
     */
    private fun setupTabLayout(view: View, activity: FragmentActivity) {
        val tagTabLayout = view.findViewById<TagTabLayout>(R.id.tagTabLayout)
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)

        // 配置标签数据
        val tabs = listOf("通知", "互动消息")
        // Tab positions are used directly as pager indices, so tab i shows page i, and tab 0
        // starts selected to match the pager's first page.
        tagTabLayout.setTabs(tabs.map { TagTabLayout.TabItem(null, it) }, 0)
        
        // 设置对齐方式为居中
        tagTabLayout.setAlignment(TagTabLayout.Alignment.CENTER)
        
        // 设置文字加粗模式
        tagTabLayout.setTextBold(TagTabLayout.TextBoldMode.SELECTED_ONLY)

        // 设置Adapter
        viewPager.adapter = NotifyPagerAdapter(activity)

        // 关键：点击标签 → 切换页面
        tagTabLayout.setOnTabSelectedListener { position ->
            viewPager.setCurrentItem(position, true)
        }

        // 关键：滑动页面 → 更新标签
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Forwards the drag fraction to the tab layout, for example 0.5 when halfway from page
            // 0 to page 1.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tagTabLayout.onPageScrolled(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // Keeps the selected tab in step with the page once a swipe settles.
                tagTabLayout.selectTab(position, false)
            }
        })

        // 应用主题颜色（统一一处获取）
        val primaryColor = TraceColorManager.getColor("colorPrimary", 0xFF4CAF50.toInt())
        // Keeps the primary hue but sets alpha to 51 (0.2 × 255), so the opaque green fallback
        // becomes 0x334CAF50.
        val primaryColorAlpha20 = Color.argb(
            (0.2f * 255).toInt(), // 20% 透明度
            Color.red(primaryColor),
            Color.green(primaryColor),
            Color.blue(primaryColor)
        )
        val textColor = TraceColorManager.getColor("colorPrimary", 0xFFFFFFFF.toInt())
        val textUnselectedColor = TraceColorManager.getColor("text_level2", 0x80FFFFFF.toInt())
        val countBgColor = TraceColorManager.getColor("coral_red", 0x80FFFFFF.toInt())

        tagTabLayout.setCardColor(primaryColorAlpha20)
        tagTabLayout.setSelectedTextColor(textColor)
        tagTabLayout.setUnselectedTextColor(textUnselectedColor)
        tagTabLayout.setCountBadgeColor(countBgColor)
    }

    /**
     * 打开通知面板
     *
     * 这是外部调用的标准接口
     */
    fun openPanel(activity: FragmentActivity) {
        // A transparent card and stroke with zero margins let panel_notify supply the whole look,
        // and RIGHT places it on the right side.
        TipsDialogBuilder(activity)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.panel_notify, {
                // Runs with the inflated panel view, so every lookup in setupPanel searches that
                // view.
                setupPanel(activity, it)
            })
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }
}
