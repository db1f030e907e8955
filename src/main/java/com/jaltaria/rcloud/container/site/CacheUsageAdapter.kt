/*
 * Shows a fixed list of SettingItem rows using the item_settings layout. Each view holder sets the
 * icon, texts, vertical padding, tint keys chosen by title, right text and click target for its
 * item. A click plays a haptic tap and passes the item to onItemClick, which by default does
 * nothing. refreshAll asks RecyclerView to rebind every row without per-item change information.
 */
package com.jaltaria.rcloud.container.site

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.databinding.ItemSettingsBinding
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

class CacheUsageAdapter(
    private val cacheUsageItems: List<SettingItem>,
    private val onItemClick: (SettingItem) -> Unit = {}
) : RecyclerView.Adapter<CacheUsageAdapter.CacheUsageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CacheUsageViewHolder {
        val binding = ItemSettingsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CacheUsageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CacheUsageViewHolder, position: Int) {
        holder.bind(cacheUsageItems[position])
    }

    override fun getItemCount(): Int = cacheUsageItems.size

    @SuppressLint("NotifyDataSetChanged")
    fun refreshAll() {
        notifyDataSetChanged()
    }

    inner class CacheUsageViewHolder(private val binding: ItemSettingsBinding) :
        RecyclerView.ViewHolder(binding.root) {
        @SuppressLint("DiscouragedApi")
        fun bind(item: SettingItem) {
            val textContainer = binding.textContainer

            if (item.iconResId != null) {
                binding.textContainer.setLeftIcon(item.iconResId)
            } else {
                // A value is set in both branches because holders are recycled, so a row never
                // keeps the icon from the item it showed before.
                binding.textContainer.setLeftIcon(0)
            }
            textContainer.setTitleText(item.title)
            textContainer.setSubtitleText(item.subtitle)

            // Rows without a subtitle get 18dp of top and bottom padding, and other rows get 14dp.
            // Left and right padding stay as they are. At density 2.0 this gives 36px or 28px.
            val defaultPadding = if (item.subtitle.isEmpty()) 18f.dpToPx(itemView.context) else 14f.dpToPx(itemView.context)
            textContainer.setPadding(
                textContainer.paddingLeft,
                defaultPadding,
                textContainer.paddingRight,
                defaultPadding
            )

            textContainer.setDisplayMode(item.displayMode)

            // The tint is chosen by exact title text. Titles not listed here get text_level1. In
            // the red group, only "登出当前账号" also tints its icon.
            when (item.title) {
                "查看你的背景图",
                "编辑你的简介",
                "查看你的头像",
                "切换账号" -> {
                    textContainer.setTitleTextTintKey("colorPrimary")
                    textContainer.setLeftIconTintKey("colorPrimary")
                }

                "删除所有下载",
                "登出当前账号",
                "清理封面缓存",
                "清理歌曲缓存" -> {
                    textContainer.setTitleTextTintKey("coral_red")
                    if (item.title == "登出当前账号") {
                        textContainer.setLeftIconTintKey("coral_red")
                    }
                }

                else -> {
                    textContainer.setTitleTextTintKey("text_level1")
                }
            }

            // Right text appears only in display mode 2 with a non-null rightText. Otherwise it is
            // cleared, so a recycled row shows no stale text.
            if (item.displayMode == 2 && item.rightText != null) {
                textContainer.setRightText(item.rightText)
                textContainer.setRightTextTintKey("text_level2")
            } else {
                textContainer.setRightText("")
            }

            // Mode 1 makes textContainer the tap target, and other modes use contentContainer. The
            // other view's listener is removed and it is made non-clickable, so only one view
            // handles the tap, even after recycling.
            if (item.displayMode == 1) {
                binding.contentContainer.setOnClickListener(null)
                binding.contentContainer.isClickable = false
                binding.textContainer.setOnClickListener {
                    HapticFeedbackHelper.performKeyboardTap(binding.textContainer)
                    onItemClick(item)
                }
            } else {
                binding.textContainer.setOnClickListener(null)
                binding.textContainer.isClickable = false
                binding.contentContainer.setOnClickListener {
                    HapticFeedbackHelper.performKeyboardTap(binding.contentContainer)
                    onItemClick(item)
                }
            }
        }
    }

    // Converts dp to pixels using the display density and truncates toward zero. For example, 14dp
    // at density 2.625 gives 36.75, which becomes 36.
    private fun Float.dpToPx(context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics).toInt()
    }
}
