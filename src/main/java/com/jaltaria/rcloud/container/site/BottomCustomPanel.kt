/*
 * Builds and shows a right-side panel for customizing the bottom bar. openPanel initializes
 * BottomCardManager and inflates the panel layout. It then restores the saved card order into the
 * CustomBottomBarDisplay and saves every drag reorder back through SettingsManager. It then fills
 * two lists: card visibility toggles in list_view, and a blur section in list_view_1 that starts
 * with one toggle and then appends two sliders through a ConcatAdapter. The slider adapter is kept
 * in a field so that a SharedPreferences listener can enable or disable the sliders whenever
 * "enable_blur" changes.
 */
package com.jaltaria.rcloud.container.site

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.BottomCardAdapter
import com.jaltaria.rcloud.adapter.SliderSettingAdapter
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.model.SliderSettingItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.widget.CustomBottomBarDisplay

object BottomCustomPanel {

    // 保存滑动条适配器的引用
    private var sliderAdapter: SliderSettingAdapter? = null

    // 初始化模糊设置列表
    private fun initBlurSettingsList(tipsView: View, context: Context, bottomBar: CustomBottomBarDisplay) {
        // list_view_1 is shared with initSliderSettingsList, which later reads back the adapter
        // set here and merges the sliders into it.
        val recyclerView = tipsView.findViewById<RecyclerView>(R.id.list_view_1)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false

        // 检测是否为vivo设备
        val isVivoDevice = isVivoDevice()

        // 模糊设置项（只有一个开关）
        val blurSettings = listOf(
            SettingItem(
                title = "启用模糊效果",
                subtitle = if (isVivoDevice) "当前设备不支持模糊效果" else "启用底部栏卡片的模糊背景效果",
                key = "enable_blur",
                toggleChecked = false
            )
        )

        val adapter = BottomCardAdapter(
            settingItems = blurSettings,
            onSettingChanged = { id, _ ->
                when (id) {
                    "enable_blur" -> {
                        // On a vivo device, any change to the toggle forces the manager's
                        // isEnableBlur back to false and shows a red toast. On other devices this
                        // callback does nothing more.
                        if (isVivoDevice) {
                            // 对于vivo设备，将开关重置为关闭并提示
                            BottomCardManager.INSTANCE.isEnableBlur = false
                            JaltaRiaToast.show(context, "当前设备不支持模糊效果", "#FF6B6B")
                        }
                    }
                }
            }
        )
        // This adapter must be set before initSliderSettingsList runs. That method looks for a
        // BottomCardAdapter on this list, and if it finds none the sliders replace the toggle row.
        recyclerView.adapter = adapter

        // 如果是vivo设备，显示提示信息
        if (isVivoDevice) {
            // This toast appears every time the panel opens on a vivo device, even if the toggle
            // is never touched.
            JaltaRiaToast.show(context, "当前设备不支持模糊效果", "#FF6B6B")
        }

        // 初始化滑动条列表
        initSliderSettingsList(tipsView, context, bottomBar)
    }

    // 检测是否为vivo设备
    private fun isVivoDevice(): Boolean {
        // Both values are lowercased so that "VIVO" or "Vivo" also match. The substring test
        // matches any brand or manufacturer string that contains "vivo".
        val brand = Build.BRAND.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()

        // 检测品牌或制造商是否包含vivo关键字
        return brand.contains("vivo") || manufacturer.contains("vivo")
    }

    // 初始化滑动条设置列表
    private fun initSliderSettingsList(tipsView: View, context: Context, bottomBar: CustomBottomBarDisplay) {
        val recyclerView = tipsView.findViewById<RecyclerView>(R.id.list_view_1)

        // 滑动条设置项
        val sliderSettings = listOf(
            SliderSettingItem(
                key = "blur_radius",
                title = "模糊半径",
                subtitle = "控制模糊效果的强度，范围：2-40f",
                minValue = 2,
                maxValue = 40,
                defaultValue = 8,
                step = 1
            ),
            SliderSettingItem(
                key = "blur_downscale_factor",
                title = "缩放因子",
                subtitle = "控制模糊效果的缩放比例，范围：2-5f",
                minValue = 2,
                maxValue = 5,
                defaultValue = 5,
                step = 1
            )
        )

        // The field is replaced on every call, so the listener below always updates the adapter
        // created by the latest panel opening.
        sliderAdapter = SliderSettingAdapter(
            sliderItems = sliderSettings,
            onValueChanged = { itemId, value ->
                updateBlurEffectFromSlider(itemId, value)
            }
        )

        // 根据当前模糊开关状态设置滑动条可用性
        val isBlurEnabled = BottomCardManager.INSTANCE.isEnableBlur
        // The sliders start disabled when blur is off, so both radius and downscale depend on the
        // toggle.
        sliderAdapter?.enabled = isBlurEnabled

        // 关键：监听SharedPreferences的变化来更新滑动条状态
        val sharedPreferences = context.getSharedPreferences("bottom_card_settings", Context.MODE_PRIVATE)
        // The listener reacts only to the "enable_blur" key. It reads the new state from
        // BottomCardManager rather than from the prefs argument.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            when (key) {
                "enable_blur" -> {
                    val newBlurEnabled = BottomCardManager.INSTANCE.isEnableBlur
                    sliderAdapter?.enabled = newBlurEnabled
                }
            }
        }

        // 注册监听器
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)

        // 将滑动条适配器添加到现有的适配器中
        val currentAdapter = recyclerView.adapter
        // With a ConcatAdapter the toggle row is shown first, followed by the two slider rows, all
        // in one list. Without one, only the sliders are shown.
        if (currentAdapter is BottomCardAdapter) {
            // 如果已经有适配器，使用ConcatAdapter合并
            val concatAdapter = ConcatAdapter(currentAdapter, sliderAdapter!!)
            recyclerView.adapter = concatAdapter
        } else {
            recyclerView.adapter = sliderAdapter
        }
    }

    // 滑动条数值变化的回调，目前不做额外处理
    @JvmStatic fun updateBlurEffectFromSlider(itemId: String, value: Int) {
    }

    /**
     * Builds four card toggles in list_view, all checked by default. The change callback ignores
     * which toggle changed and its new value. It only asks the bar to reread visibility from the
     * manager.
     */
    private fun initCardDisplayList(tipsView: View, context: Context, bottomBar: CustomBottomBarDisplay) {
        val recyclerView = tipsView.findViewById<RecyclerView>(R.id.list_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false

        // 卡片显示设置项
        val cardSettings = listOf(
            SettingItem(
                title = "显示首页",
                subtitle = "在底部栏显示首页卡片",
                key = "show_home",
                toggleChecked = true
            ),
            SettingItem(
                title = "显示播放页",
                subtitle = "在底部栏显示播放页卡片",
                key = "show_play",
                toggleChecked = true
            ),
            SettingItem(
                title = "显示搜索",
                subtitle = "在底部栏显示搜索卡片",
                key = "show_search",
                toggleChecked = true
            ),
            SettingItem(
                title = "显示个人中心",
                subtitle = "在底部栏显示个人中心卡片",
                key = "show_profile",
                toggleChecked = true
            )
        )

        val adapter = BottomCardAdapter(
            settingItems = cardSettings,
            onSettingChanged = { id, isChecked ->
                // 只更新底部栏的卡片显示
                bottomBar.updateCardVisibilityFromManager()
            }
        )
        recyclerView.adapter = adapter
    }

    /**
     * initialize runs before the bottom bar or any list reads state from BottomCardManager.
     */
    fun openPanel(context: Context) {
        BottomCardManager.INSTANCE.initialize(context)

        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.panel_bottom_custom) { tipsView ->
                tipsView.findViewById<View?>(R.id.end_close)?.setOnClickListener { view ->
                    HapticFeedbackHelper.performKeyboardTap(view)
                    TipsOverlayManager.dismiss()
                }

                val topContentContainer = tipsView.findViewById<View>(R.id.top_content)
                InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topContentContainer)

                val bottomBar = tipsView.findViewById<CustomBottomBarDisplay>(R.id.bottomBar)

                // 从SettingsManager获取保存的顺序，并转换为List<Int>
                val savedOrderString = SettingsManager.getCardOrder()
                // The order is stored as a string of digits, and each character is parsed on its
                // own, so "2013" becomes [2, 0, 1, 3]. A character that is not a digit throws
                // NumberFormatException.
                val savedOrderList = savedOrderString.map { it.toString().toInt() }.toMutableList()

                bottomBar.setCardOrder(savedOrderList)

                // 根据开关状态更新卡片显示
                bottomBar.updateCardVisibilityFromManager()

                bottomBar.setOnDragOrderChangeListener(object : CustomBottomBarDisplay.OnDragOrderChangeListener {
                    override fun onOrderChanged(newOrder: List<Int>) {
                        // This joins the ids with no separator, so [1, 0, 3, 2] is stored as
                        // "1032". The round trip with the parsing above holds only for ids 0 to 9.
                        val orderString = newOrder.joinToString("")
                        SettingsManager.setCardOrder(orderString)
                    }
                })

                // The card list is filled first, then the blur list, which also adds the sliders.
                initCardDisplayList(tipsView, context, bottomBar)

                // 初始化模糊设置列表
                initBlurSettingsList(tipsView, context, bottomBar)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }
}
