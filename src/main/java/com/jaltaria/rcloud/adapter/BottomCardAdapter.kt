/*
 * Lists on/off settings rows whose switches read and write flags on BottomCardManager.INSTANCE,
 * chosen by each SettingItem's key. A row's starting state comes from the manager for the five
 * known keys, and from the item's toggleChecked for any other key or when reading throws. Flipping
 * a switch writes the new value to the manager first and then passes the key and value to
 * onSettingChanged.
 */
package com.jaltaria.rcloud.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.databinding.ItemSettingsBinding
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.theme.TraceSwitch
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

class BottomCardAdapter(
    private val settingItems: List<SettingItem>,
    private val onSettingChanged: (String, Boolean) -> Unit
) : RecyclerView.Adapter<BottomCardAdapter.BottomCardViewHolder>() {

    inner class BottomCardViewHolder(private val binding: ItemSettingsBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SettingItem) {
            // The container is set up in full on every bind because rows are reused for other
            // items.
            binding.textContainer.setLeftIcon(0)
            binding.textContainer.setTitleText(item.title)
            binding.textContainer.setSubtitleText(item.subtitle)
            binding.textContainer.setDisplayMode(0)

            val currentValue = getCurrentSettingValue(item.key, item.toggleChecked)

            binding.textContainer.switchView.setChecked(currentValue, false)

            // A new listener replaces the old one on each bind, so a reused row reports the key of
            // the item it now shows.
            binding.textContainer.switchView.setOnCheckedChangeListener(object : TraceSwitch.OnCheckedChangeListener {
                override fun onCheckedChanged(switchView: TraceSwitch, isChecked: Boolean) {
                    HapticFeedbackHelper.performKeyboardTap(binding.root)

                    // The manager is updated before onSettingChanged runs, so the callback can
                    // read the new value from it.
                    updateSettingValue(item.key, isChecked)

                    onSettingChanged.invoke(item.key, isChecked)
                }
            })
        }

        /**
         * Unknown keys, and any exception while reading the manager, fall back to defaultValue,
         * which bind passes in as the item's toggleChecked.
         */
        private fun getCurrentSettingValue(key: String, defaultValue: Boolean): Boolean {
            return try {
                when (key) {
                    "show_search" -> BottomCardManager.INSTANCE.isShowSearch
                    "show_play" -> BottomCardManager.INSTANCE.isShowPlay
                    "show_home" -> BottomCardManager.INSTANCE.isShowHome
                    "show_profile" -> BottomCardManager.INSTANCE.isShowProfile
                    "enable_blur" -> BottomCardManager.INSTANCE.isEnableBlur
                    else -> defaultValue
                }
            } catch (_: Exception) {
                defaultValue
            }
        }

        /**
         * Unknown keys are ignored and exceptions are swallowed; in both cases the switch keeps
         * its new state and onSettingChanged is still called.
         */
        private fun updateSettingValue(key: String, value: Boolean) {
            try {
                when (key) {
                    "show_search" -> BottomCardManager.INSTANCE.isShowSearch = value
                    "show_play" -> BottomCardManager.INSTANCE.isShowPlay = value
                    "show_home" -> BottomCardManager.INSTANCE.isShowHome = value
                    "show_profile" -> BottomCardManager.INSTANCE.isShowProfile = value
                    "enable_blur" -> BottomCardManager.INSTANCE.isEnableBlur = value
                    else -> {  }
                }
            } catch (_: Exception) {}
        }
    }
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): BottomCardViewHolder {
        val binding = ItemSettingsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BottomCardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BottomCardViewHolder, position: Int) {
        holder.bind(settingItems[position])
    }

    override fun getItemCount(): Int = settingItems.size
}
