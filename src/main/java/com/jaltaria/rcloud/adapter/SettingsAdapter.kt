/*
 * Feeds a RecyclerView of settings rows, each built from one SettingItem and handled by its key.
 * Toggle rows read their state from SettingsManager when bound. When the switch changes, they
 * write the value back through updateSettingValue and then pass the key and new value to
 * onSettingChanged. Navigation rows instead open a panel, and call onSettingChanged(key, true)
 * when opening it throws or the key has no panel. The debounce field lastClickTime is shared by
 * every holder of one adapter, so an accepted tap on any navigation row blocks taps on all of them
 * for 300 ms.
 */
package com.jaltaria.rcloud.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.container.CacheExpirationPanel
import com.jaltaria.rcloud.container.FeedbackPanel
import com.jaltaria.rcloud.container.HzPanel
import com.jaltaria.rcloud.container.ThemePanel
import com.jaltaria.rcloud.container.UpdatePanel
import com.jaltaria.rcloud.container.site.BottomCustomPanel
import com.jaltaria.rcloud.container.site.DataAndCaching
import com.jaltaria.rcloud.container.site.UserInfo
import com.jaltaria.rcloud.databinding.ItemSettingsBinding
import com.jaltaria.rcloud.floating.SuspensionPlayerWindow
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.theme.TraceSwitch
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Rows are looked up by position in settingItems, so list order is display order. If the caller
 * changes the list, it must call refreshAll or updateItem for the rows to follow.
 */
class SettingsAdapter(
    private val settingItems: List<SettingItem>,
    private val onSettingChanged: (key: String, value: Boolean) -> Unit
) : RecyclerView.Adapter<SettingsAdapter.SettingViewHolder>() {

    /**
     * Wall-clock time in ms of the last accepted navigation tap. It starts at 0 so the first tap
     * passes, and it changes only when a tap is accepted.
     */
    private var lastClickTime = 0L
    private val clickInterval = 300L

    override fun getItemCount() = settingItems.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val binding = ItemSettingsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SettingViewHolder(binding)
    }
    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        val item = settingItems[position]
        holder.bind(item)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshAll() {
        notifyDataSetChanged()
    }
    /**
     * Rebinds the first row whose key matches. The value is ignored because bind reads the current
     * value from SettingsManager again. An unknown key does nothing, and if keys repeat only the
     * first match is refreshed.
     */
    fun updateItem(key: String, @Suppress("unused") value: Boolean) {
        val index = settingItems.indexOfFirst { it.key == key }
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * Rejected taps leave lastClickTime alone, so the window counts from the last accepted tap:
     * taps at t, t+250 and t+320 ms give accept, reject, accept.
     */
    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastClickTime < clickInterval) {
            true
        } else {
            lastClickTime = currentTime
            false
        }
    }

    /**
     * Scales by the screen density and truncates toward zero; at density 2.0, 18 dp gives 36 px
     * and 14 dp gives 28 px.
     */
    private fun dpToPx(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Inner, so each holder reaches the adapter's shared click state, dpToPx, onSettingChanged and
     * notifyItemChanged.
     */
    inner class SettingViewHolder(private val binding: ItemSettingsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Maps a toggle key to its stored SettingsManager flag. Keys not listed, and reads that
         * throw, give defaultValue, which bind takes from item.toggleChecked.
         */
        private fun getCurrentSettingValue(key: String, defaultValue: Boolean): Boolean {
            try {
                return when (key) {
                    "show_list_cover" -> SettingsManager.isShowListCoverEnabled
                    "song_cache" -> SettingsManager.isSongCacheEnabled
                    "auto_next_on_failure" -> SettingsManager.isAutoNextOnFailureEnabled
                    "allow_other_play" -> SettingsManager.isAllowOtherPlayEnabled
                    "cover_cache" -> SettingsManager.isCoverCacheEnabled
                    "auto_play_on_start" -> SettingsManager.isAutoPlayOnStart
                    "keep_screen_on" -> SettingsManager.isKeepScreenOn
                    "disable_splash" -> SettingsManager.isSplashDisabled
                    "haptic_feedback" -> SettingsManager.isHapticFeedbackEnabled
                    "floating_window" -> SettingsManager.isFloatingWindowEnabled
                    else -> defaultValue
                }
            } catch (_: Exception) {
                return defaultValue
            }
        }

        /**
         * Stores one toggle and runs its side effects. Keys not listed are ignored, and any
         * exception is caught, so the switch keeps its new state on screen either way.
         */
        fun updateSettingValue(key: String, value: Boolean) {
            try {
                when (key) {
                    "show_list_cover" -> {
                        // Only a real change schedules the restart; writing the value it already
                        // holds does nothing.
                        if (SettingsManager.isShowListCoverEnabled != value) {
                            SettingsManager.isShowListCoverEnabled = value
                            JaltaRiaToast.show(
                                itemView.context,
                                "1秒后重启生效",
                                position = JaltaRiaToast.ToastPosition.CENTER
                            )
                            // After one second on the main thread, starts the app's launch intent
                            // with CLEAR_TOP and then kills the current process, so the app comes
                            // back up with the stored value in place.
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(1000)
                                val restartIntent = itemView.context.packageManager
                                    .getLaunchIntentForPackage(itemView.context.packageName)
                                    ?.apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
                                itemView.context.startActivity(restartIntent)
                                android.os.Process.killProcess(android.os.Process.myPid())
                            }
                        }
                    }
                    "song_cache" -> SettingsManager.isSongCacheEnabled = value
                    "auto_next_on_failure" -> SettingsManager.isAutoNextOnFailureEnabled = value
                    "allow_other_play" -> {
                        // The flag is written before PlayController is told, so any read of
                        // SettingsManager inside onAllowOtherPlayChanged already sees the new
                        // value.
                        SettingsManager.isAllowOtherPlayEnabled = value
                        PlayController.getInstance(itemView.context).onAllowOtherPlayChanged()
                    }
                    "cover_cache" -> SettingsManager.isCoverCacheEnabled = value
                    "auto_play_on_start" -> SettingsManager.isAutoPlayOnStart = value
                    "keep_screen_on" -> SettingsManager.isKeepScreenOn = value
                    "disable_splash" -> SettingsManager.isSplashDisabled = value
                    "haptic_feedback" -> SettingsManager.isHapticFeedbackEnabled = value
                    "floating_window" -> {
                        // Stored and passed to SuspensionPlayerWindow before the permission check,
                        // so the setting is kept even when the system page still has to be shown.
                        SettingsManager.isFloatingWindowEnabled = value
                        SuspensionPlayerWindow.setEnabled(itemView.context, value)
                        // The window shows only with the "draw over other apps" permission, which
                        // the user grants on the system's page for this app.
                        if (value && !Settings.canDrawOverlays(itemView.context)) {
                            itemView.context.startActivity(
                                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${itemView.context.packageName}"))
                            )
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Sets the subtitle, padding, description and listeners on every bind, because a recycled
         * holder still carries those from the row it showed before.
         */
        fun bind(item: SettingItem) {
            // Configure icon
            binding.textContainer.setLeftIcon(0)

            // Set text content
            binding.textContainer.setTitleText(item.title)

            // The cache-expiry subtitle comes from SettingsManager.cacheExpireTime, with 0 shown
            // as the permanent text. theme_mode always gets an empty subtitle, and every other key
            // uses item.subtitle.
            val subtitle = if (item.key == "cache_expire_time") {
                val days = SettingsManager.cacheExpireTime
                if (days == 0) "当前设置：永久" else "当前设置：$days 天"
            } else if (item.key == "theme_mode") {
                ""
            } else {
                item.subtitle
            }

            binding.textContainer.setSubtitleText(subtitle)
            // The version row turns coral_red only when its subtitle holds the new-version text,
            // the same text onItemClick checks before it opens UpdatePanel.
            if (item.key == "app_version" && subtitle.contains("发现新版本")) {
                binding.textContainer.setSubtitleTextTintKey("coral_red")
            } else {
                binding.textContainer.setSubtitleTextTintKey("text_level2")
            }
            // Rows without a subtitle get 18 dp instead of 14 dp, applied to both top and bottom
            // padding.
            val topMarginDp = if (subtitle.isEmpty()) 18f else 14f
            val topMarginPx = dpToPx(topMarginDp, itemView.context)
            binding.textContainer.setPadding(
                binding.textContainer.paddingLeft,
                topMarginPx,
                binding.textContainer.paddingRight,
                topMarginPx
            )

            // Determine display mode
            val useTitleOnlyMode = listOf(
                "cache_expire_time", "theme_mode", "data_storage", "app_logs",
                "help_and_feedback", "support_developer", "app_version",
                "edit_personal_info", "privacy_settings", "delete_account", "system_permissions",
                "bottom_custom", "refresh_rate"
            ).contains(item.key)

            // Passes 1 for the keys in the list above and 0 for the rest. Both key lists in bind
            // hold the same keys, so each title-only row is also a navigation row, and only the
            // other rows get a switch.
            binding.textContainer.setDisplayMode(if (useTitleOnlyMode) 1 else 0)

            // Set content description for accessibility
            val contentDescription = if (subtitle.isNotEmpty()) {
                "${item.title}，$subtitle"
            } else {
                item.title
            }
            itemView.contentDescription = contentDescription

            // Configure functionality based on display mode
            if (!useTitleOnlyMode) {
                // The stored value wins over item.toggleChecked, which is used only for keys that
                // getCurrentSettingValue doesn't know.
                val currentValue = getCurrentSettingValue(item.key, item.toggleChecked)
                binding.textContainer.switchView.setChecked(currentValue, false)
                val switchState = if (currentValue) "已开启" else "已关闭"
                itemView.contentDescription = "$contentDescription，$switchState"

                // On each change it plays a haptic tap, stores the value, updates the spoken
                // state, then tells the owner. So the owner hears of the change only after
                // SettingsManager already holds it.
                binding.textContainer.switchView.setOnCheckedChangeListener(object : TraceSwitch.OnCheckedChangeListener {
                    override fun onCheckedChanged(switchView: TraceSwitch, isChecked: Boolean) {
                        HapticFeedbackHelper.performKeyboardTap(switchView)
                        updateSettingValue(item.key, isChecked)
                        val newState = if (isChecked) "已开启" else "已关闭"
                        itemView.contentDescription = "$contentDescription，$newState"
                        onSettingChanged(item.key, isChecked)
                    }
                })
            }

            // Setup click listeners for navigation items
            val isNavigationItem = listOf(
                "cache_expire_time", "theme_mode", "data_storage", "app_logs",
                "help_and_feedback", "support_developer", "app_version",
                "edit_personal_info", "privacy_settings", "delete_account", "system_permissions",
                "bottom_custom", "refresh_rate"
            ).contains(item.key)
            // Navigation rows respond only to taps on the text area; toggle rows flip the switch
            // on a tap on either the content area or the text.
            if (isNavigationItem) {
                binding.textContainer.setOnClickListener { onItemClick(item, it) }
            } else {
                binding.contentContainer.setOnClickListener { onContentClick(it) }
                binding.textContainer.setOnClickListener { onContentClick(it) }
            }
        }

        /**
         * Does nothing within 300 ms of the last accepted tap on any row. Keys with a panel fall
         * back to onSettingChanged(key, true) if opening throws; keys without one always go
         * straight to that callback with true; keys not listed do nothing.
         */
        private fun onItemClick(item: SettingItem, @Suppress("UNUSED_PARAMETER") view: View) {
            if (isFastClick()) return

            HapticFeedbackHelper.performKeyboardTap(binding.textContainer)
            when (item.key) {
                "refresh_rate" -> {
                    try {
                        HzPanel.openPanel(itemView.context)
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
                "cache_expire_time" -> {
                    try {
                        // The callback rebinds this row so its subtitle shows the newly chosen
                        // number of days.
                        CacheExpirationPanel.show(itemView.context) {
                            this@SettingViewHolder.notifyBindingPosition()
                        }
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
                "theme_mode" -> {
                    try {
                        ThemePanel.openPanel(itemView.context)
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
                "data_storage" -> {
                    try {
                        DataAndCaching.openPanel(itemView.context)
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
                "app_logs" -> onSettingChanged(item.key, true)
                "help_and_feedback" -> {
                    try {
                        FeedbackPanel.openPanel(itemView.context)
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
                "support_developer" -> onSettingChanged(item.key, true)
                "app_version" -> {
                    // Reads item.subtitle, the same text bind shows, so the panel opens only when
                    // the row is coloured as having an update; otherwise a centered toast is
                    // shown.
                    if (item.subtitle.contains("发现新版本")) {
                        try {
                            UpdatePanel.openPanel(itemView.context)
                        } catch (_: Exception) {
                            onSettingChanged(item.key, true)
                        }
                    } else {
                        JaltaRiaToast.show(
                            itemView.context,
                            "没有可用更新",
                            position = JaltaRiaToast.ToastPosition.CENTER
                        )
                    }
                }
                "edit_personal_info" -> {
                    try {
                        UserInfo.openPanel(itemView.context)
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
                "privacy_settings" -> onSettingChanged(item.key, true)
                "delete_account" -> onSettingChanged(item.key, true)
                "system_permissions" -> onSettingChanged(item.key, true)
                "bottom_custom" -> {
                    try {
                        BottomCustomPanel.openPanel(itemView.context)
                    } catch (_: Exception) {
                        onSettingChanged(item.key, true)
                    }
                }
            }
        }

        /**
         * Flips the switch with true as the second argument and stores nothing here; within this
         * file SettingsManager is written only from the switch listener set in bind. This path
         * skips the isFastClick check.
         */
        private fun onContentClick(@Suppress("UNUSED_PARAMETER") view: View) {
            HapticFeedbackHelper.performKeyboardTap(binding.contentContainer)
            val currentState = binding.textContainer.switchView.isChecked()
            binding.textContainer.switchView.setChecked(!currentState, true)
        }

        /**
         * bindingAdapterPosition is NO_POSITION once the holder is no longer bound to an adapter
         * position, so a late panel callback doesn't notify a position that no longer exists.
         */
        private fun notifyBindingPosition() {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position)
            }
        }
    }
}
