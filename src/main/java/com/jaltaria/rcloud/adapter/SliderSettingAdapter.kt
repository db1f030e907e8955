/*
 * Renders one row per SliderSettingItem, each with a slider and minus/plus buttons, and pushes the
 * chosen integer into BottomCardManager (for the two blur keys) and out through onValueChanged.
 * Each bind reads the live value from BottomCardManager, falling back to the item's default, and
 * rewires all listeners so that a recycled row acts on its new item. Dragging only refreshes the
 * label, and the value is committed in onStopTrackingTouch, while each button tap commits at once.
 * The shared enabled flag gates every listener and dims the row, and changing it rebinds all rows.
 */
package com.jaltaria.rcloud.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.databinding.ItemSliderSettingBinding
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.model.SliderSettingItem
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.widget.SliderView

class SliderSettingAdapter(
    private val sliderItems: List<SliderSettingItem>,
    val onValueChanged: (String, Int) -> Unit) : RecyclerView.Adapter<SliderSettingAdapter.SliderViewHolder>() {
    /**
     * Shared by every row; the setter rebinds all rows so that alpha, clickability and the
     * listener guards pick up the new state.
     */
    var enabled: Boolean = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val binding = ItemSliderSettingBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return SliderViewHolder(binding)
    }
    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        holder.bind(sliderItems[position])
    }
    override fun getItemCount(): Int = sliderItems.size
    inner class SliderViewHolder(private val binding: ItemSliderSettingBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Only blur_radius and blur_downscale_factor are backed by BottomCardManager, and their
         * float is truncated, so 12.7 reads as 12; any other key or a thrown exception yields
         * defaultValue.
         */
        private fun getCurrentValue(key: String, defaultValue: Int): Int {
            return try {
                when (key) {
                    "blur_radius" -> BottomCardManager.INSTANCE.blurRadius.toInt()
                    "blur_downscale_factor" -> BottomCardManager.INSTANCE.blurDownscaleFactor.toInt()
                    else -> defaultValue
                }
            } catch (e: Exception) {
                defaultValue
            }
        }
        /**
         * Writes the two known keys back as floats. Other keys are ignored and exceptions are
         * swallowed, so callers still report the value through onValueChanged either way.
         */
        private fun updateValue(key: String, value: Int) {
            try {
                when (key) {
                    "blur_radius" -> BottomCardManager.INSTANCE.blurRadius = value.toFloat()
                    "blur_downscale_factor" -> BottomCardManager.INSTANCE.blurDownscaleFactor = value.toFloat()
                }
            } catch (e: Exception) {
            }
        }

        fun bind(item: SliderSettingItem) {
            binding.tvTitle.text = item.title
            binding.tvSubtitle.text = item.subtitle
            val currentValue = getCurrentValue(item.key, item.defaultValue)
            binding.tvValue.text = "${currentValue}f"
            binding.sliderView.setMaxValue(item.maxValue.toFloat())
            binding.sliderView.setProgress(currentValue.toFloat())
            binding.sliderView.setPrimaryColor(
                TraceColorManager.getColor("colorPrimary", Color.parseColor("#0266D6")))
            binding.sliderView.isEnabled = enabled
            binding.root.alpha = if (enabled) 1.0f else 0.5f
            binding.root.isClickable = enabled
            binding.sliderView.isClickable = enabled
            binding.ivMinus.isEnabled = enabled
            binding.ivMinus.alpha = if (enabled) 1.0f else 0.5f
            binding.ivPlus.isEnabled = enabled
            binding.ivPlus.alpha = if (enabled) 1.0f else 0.5f
            // Listeners are replaced on every bind, so the captured item always matches the row's
            // current data.
            binding.ivMinus.setOnClickListener {
                if (enabled) {
                    HapticFeedbackHelper.performKeyboardTap(binding.ivMinus)
                    // Steps down from the slider's current progress and clamps only at minValue,
                    // so progress 10, step 4 and min 8 give 8.
                    val newValue = (binding.sliderView.getProgress().toInt() - item.step)
                        .coerceAtLeast(item.minValue)
                    binding.sliderView.setProgress(newValue.toFloat())
                    binding.tvValue.text = "${newValue}f"
                    updateValue(item.key, newValue)
                    onValueChanged(item.key, newValue)
                }
            }
            binding.ivPlus.setOnClickListener {
                if (enabled) {
                    HapticFeedbackHelper.performKeyboardTap(binding.ivPlus)
                    // Mirrors the minus button but clamps only at maxValue.
                    val newValue = (binding.sliderView.getProgress().toInt() + item.step)
                        .coerceAtMost(item.maxValue)
                    binding.sliderView.setProgress(newValue.toFloat())
                    binding.tvValue.text = "${newValue}f"
                    updateValue(item.key, newValue)
                    onValueChanged(item.key, newValue)
                }
            }
            // Only previews the value while dragging; it is stored when the touch ends
            binding.sliderView.setOnPositionChangeListener { position ->
                if (enabled) {
                    // Scales the reported position by maxValue and truncates, so 0.5 with maxValue
                    // 25 shows 12.
                    val previewValue = (position * item.maxValue).toInt()
                    binding.tvValue.text = "${previewValue}f"
                }
            }
            binding.sliderView.setOnSliderChangeListener(object:
                SliderView.OnSliderChangeListener {
                override fun onProgressChanged(
                    slider: SliderView,
                    value: Float,
                    fromUser: Boolean,
                ) {
                    if (enabled) {
                        binding.tvValue.text = "${value.toInt()}f"
                    }
                }
                override fun onStartTrackingTouch(slider: SliderView) { }
                override fun onStopTrackingTouch(slider: SliderView?) {
                    if (enabled) {
                        // A null slider falls back to the item's default rather than the last
                        // shown value.
                        val finalValue = slider?.getProgress()?.toInt() ?: item.defaultValue
                        updateValue(item.key, finalValue)
                        onValueChanged(item.key, finalValue)
                    }
                }
            })
        }
    }
}
