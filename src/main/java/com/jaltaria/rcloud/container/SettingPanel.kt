/*
 * Shows the settings screen as an overlay positioned on the right. openPanel configures a
 * TipsDialogBuilder, and inside the callback that receives the inflated panel_settings view it
 * fills five vertical RecyclerViews, one per section, each with a fixed list of SettingItem rows
 * wrapped in a SettingsAdapter. Initial switch states come partly from SettingsManager flags and
 * partly from literals in the lists. Every adapter reports changes to onSettingToggled, and the
 * update arguments of openPanel reach only the subtitle of the version row.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.SettingsAdapter
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.InsetsApplyUtil

/**
 * Holds no state of its own; each openPanel call builds new lists and adapters, so none is reused
 * between openings.
 */
object SettingPanel {

    /**
     * Change callback of every settings list in this panel. SettingsAdapter has already stored the
     * new value in SettingsManager when it calls back, so there is nothing left to do here.
     */
    @JvmStatic fun onSettingToggled(key: String, value: Boolean) {
    }

    /**
     * Builds the player section in list_player; the view must exist in the inflated layout,
     * because the result is typed as a non-null RecyclerView and used without a check.
     */
    private fun initPlayerSettings(dialogView: View, context: Context) {
        val playerRecycler: RecyclerView = dialogView.findViewById(R.id.list_player)
        playerRecycler.layoutManager = LinearLayoutManager(context)
        // With nested scrolling off, this list does not take part in nested scrolling with a
        // parent; every section applies the same setting.
        playerRecycler.isNestedScrollingEnabled = false

        // All five initial states here are literals, not SettingsManager reads, so each opening
        // shows these positions.
        val playerSettings = listOf(
            SettingItem(
                key = "auto_play_on_start",
                title = "启动App自动播歌",
                subtitle = "播放上一次的歌曲",
                toggleChecked = false
            ),
            SettingItem(
                key = "auto_next_on_failure",
                title = "播放失败自动下一首",
                subtitle = "当歌曲播放失败时自动切换到下一首",
                toggleChecked = true
            ),
            SettingItem(
                key = "allow_other_play",
                title = "允许与其他应用播放",
                subtitle = "允许其他音乐应用播放音乐",
                toggleChecked = true
            ),
            SettingItem(
                key = "keep_screen_on",
                title = "播放页常亮",
                subtitle = "停留播放页时屏幕不会自动熄屏",
                toggleChecked = true
            ),
            SettingItem(
                key = "floating_window",
                title = "悬浮播放器",
                subtitle = "退到后台时在其他应用上方显示歌词和播放控制",
                toggleChecked = false
            )
        )

        // The lambda only forwards to onSettingToggled, so a change in any row of any section
        // reaches that one method with its key and new value.
        val playerAdapter = SettingsAdapter(playerSettings) { key, value -> onSettingToggled(key, value) }
        playerRecycler.adapter = playerAdapter
    }

    /**
     * 构建缓存设置段
     * - 边听边存、歌曲封面缓存的开关状态取自 SettingsManager
     */
    private fun initCacheSettings(dialogView: View, context: Context) {
        val cacheRecycler: RecyclerView = dialogView.findViewById(R.id.list_cache)
        cacheRecycler.layoutManager = LinearLayoutManager(context)
        cacheRecycler.isNestedScrollingEnabled = false

        // Only the first two rows read SettingsManager; the expire-time and data-storage rows
        // always start unchecked.
        val cacheSettings = listOf(
            SettingItem(
                key = "song_cache",
                title = "边听边存",
                subtitle = "缓存已播放的歌曲以供离线收听",
                toggleChecked = SettingsManager.isSongCacheEnabled
            ),
            SettingItem(
                key = "cover_cache",
                title = "歌曲封面缓存",
                subtitle = "缓存歌曲封面以提升加载速度",
                toggleChecked = SettingsManager.isCoverCacheEnabled
            ),
            SettingItem(
                key = "cache_expire_time",
                title = "缓存过期时间",
                subtitle = "设置缓存文件的过期时间",
                toggleChecked = false
            ),
            SettingItem(
                key = "data_storage",
                title = "数据与存储",
                subtitle = "管理应用数据和存储空间",
                toggleChecked = false
            )
        )

        cacheRecycler.adapter = SettingsAdapter(cacheSettings) { key, value -> onSettingToggled(key, value) }
    }

    /**
     * 读取 App 版本号（versionName），用于“应用版本”项显示
     * @return 格式化后的版本字符串，例如：v1.0.0
     */
    private fun getAppVersion(context: Context): String {
        // Any exception from the package lookup, such as NameNotFoundException, is turned into the
        // failure text instead of propagating, so building the general section does not fail here.
        return try {
            // Flags 0 asks for basic package info only, which already includes versionName.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName still gets the "v" prefix, so the result is "v" followed by the
            // unknown-version text.
            val v = pInfo.versionName ?: "未知版本"
            "v$v"
        } catch (e: Exception) {
            "版本信息获取失败"
        }
    }

    /**
     * The three update parameters default to false, false and null, so a call with only the view
     * and context shows the installed version.
     */
    private fun initGeneralSettings(
        dialogView: View,
        context: Context,
        isForce: Boolean = false,
        isSuggest: Boolean = false,
        versionName: String? = null
    ) {
        val generalRecycler: RecyclerView = dialogView.findViewById(R.id.list_general)
        generalRecycler.layoutManager = LinearLayoutManager(context)
        generalRecycler.isNestedScrollingEnabled = false

        // The update notice replaces the installed version only when isForce is true, isSuggest is
        // false and versionName is non-null. For example, isForce=true with isSuggest=true falls
        // back to getAppVersion, as does any call without a versionName.
        val appVersionSubtitle = if (isForce && !isSuggest && versionName != null) {
            "发现新版本 $versionName"
        } else {
            getAppVersion(context)
        }
        // The version row takes its title from the app_name string resource and its subtitle from
        // the value chosen above; all four rows start unchecked.
        val generalSettings = listOf(
            SettingItem(
                key = "app_logs",
                title = "软件运行日志",
                subtitle = "查看和管理应用运行日志",
                toggleChecked = false
            ),
            SettingItem(
                key = "help_and_feedback",
                title = "帮助与反馈",
                subtitle = "获取帮助或提供反馈",
                toggleChecked = false
            ),
            SettingItem(
                key = "support_developer",
                title = "支持一下开发者",
                subtitle = "支持应用持续开发",
                toggleChecked = false
            ),
            SettingItem(
                key = "app_version",
                title = context.getString(R.string.app_name),
                subtitle = appVersionSubtitle,
                toggleChecked = false
            )
        )

        val generalAdapter = SettingsAdapter(generalSettings) { key, value -> onSettingToggled(key, value) }
        generalRecycler.adapter = generalAdapter
    }

    /**
     * Builds the preference section; of its six rows, only show_list_cover and haptic_feedback
     * read their initial state from SettingsManager, and the others start unchecked.
     */
    private fun initPreferenceSettings(dialogView: View, context: Context) {
        val preferenceRecycler: RecyclerView = dialogView.findViewById(R.id.list_preference)
        preferenceRecycler.layoutManager = LinearLayoutManager(context)
        preferenceRecycler.isNestedScrollingEnabled = false

        val preferenceSettings = listOf(
            SettingItem(
                key = "theme_mode",
                title = "主题与颜色",
                subtitle = "",
                toggleChecked = false
            ),
            SettingItem(
                key = "bottom_custom",
                title = "自定义底部栏",
                subtitle = "调整底部栏卡片顺序",
                toggleChecked = false
            ),
            SettingItem(
                key = "show_list_cover",
                title = "列表显示封面",
                subtitle = "在歌曲列表中显示专辑封面",
                toggleChecked = SettingsManager.isShowListCoverEnabled
            ),
            SettingItem(
                key = "haptic_feedback",
                title = "触觉反馈",
                subtitle = "操作时的震动反馈",
                toggleChecked = SettingsManager.isHapticFeedbackEnabled
            ),
            SettingItem(
                key = "refresh_rate",
                title = "刷新率",
                subtitle = "调整APP内刷新率",
                toggleChecked = false
            ),
            SettingItem(
                key = "disable_splash",
                title = "关闭启动界面",
                subtitle = "跳过应用启动时的界面",
                toggleChecked = false
            )
        )

        val preferenceAdapter = SettingsAdapter(preferenceSettings) { key, value -> onSettingToggled(key, value) }
        preferenceRecycler.adapter = preferenceAdapter
    }

    // 初始化个人信息设置
    private fun initProfileSettings(dialogView: View, context: Context) {
        // All four profile rows have empty subtitles and start unchecked.
        val profileRecycler: RecyclerView = dialogView.findViewById(R.id.list_profile)
        profileRecycler.layoutManager = LinearLayoutManager(context)
        profileRecycler.isNestedScrollingEnabled = false

        val profileSettings = listOf(
            SettingItem(
                key = "edit_personal_info",
                title = "修改个人信息",
                subtitle = "",
                toggleChecked = false
            ),
            SettingItem(
                key = "privacy_settings",
                title = "隐私设置",
                subtitle = "",
                toggleChecked = false
            ),
            SettingItem(
                key = "delete_account",
                title = "注销账号",
                subtitle = "",
                toggleChecked = false
            ),
            SettingItem(
                key = "system_permissions",
                title = "查看系统权限",
                subtitle = "",
                toggleChecked = false
            )
        )

        val profileAdapter = SettingsAdapter(profileSettings) { key, value -> onSettingToggled(key, value) }
        profileRecycler.adapter = profileAdapter
    }

    /**
     * The three flags are passed unchanged to initGeneralSettings and affect nothing else in the
     * panel.
     */
    fun openPanel(
        context: Context, 
        isForce: Boolean = false,
        isSuggest: Boolean = false,
        versionName: String? = null
    ) {
        // Stroke width zero, transparent card and stroke colors and zero margins leave the
        // panel_settings layout to supply the whole look.
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.panel_settings) { dialogView ->
                val closeBtn: View? = dialogView.findViewById(R.id.end_close)
                // The safe call lets a layout without end_close still open, with no close button
                // wired.
                closeBtn?.setOnClickListener { TipsOverlayManager.dismiss() }

                // Unlike the close button, top_content is required: the non-null type makes a
                // missing view fail while the panel is being built.
                val topContent: View = dialogView.findViewById(R.id.top_content)
                InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topContent)

                // The section builders run here because their lists exist only once the layout is
                // inflated; their order does not matter, since each touches only its own
                // RecyclerView.
                initPlayerSettings(dialogView, context)
                initCacheSettings(dialogView, context)
                initGeneralSettings(dialogView, context, isForce, isSuggest, versionName)
                initPreferenceSettings(dialogView, context)
                initProfileSettings(dialogView, context)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }
}
