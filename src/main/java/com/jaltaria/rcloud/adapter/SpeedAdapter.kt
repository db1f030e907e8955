/*
 * Lists playback speed labels as single-choice rows, marks the selected one with a check icon, and
 * reports a new choice through onSpeedSelected. The initial selection comes from matching
 * currentSpeed against each label's parsed number. After that, selectedPosition moves either on a
 * row tap or through setSelectedSpeed, and each move re-renders only the old and new rows.
 */
package com.jaltaria.rcloud.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemQualityBinding
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

class SpeedAdapter(
    private val options: List<String>,
    private val currentSpeed: Float = 1.0f,
    private val onSpeedSelected: (String) -> Unit) : RecyclerView.Adapter<SpeedAdapter.SpeedViewHolder>() {
    /**
     * Index of the checked row, which init replaces before any binding.
     */
    private var selectedPosition = 4
    private var lastClickTime: Long = 0
    private val clickInterval: Long = 300
    /**
     * Debounces taps across all rows: a tap within 300 ms of the last accepted one returns true,
     * and only accepted taps reset the timer.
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
    init {
        val initialPosition = options.indexOfFirst {
            // Exact float comparison, so a label must parse to exactly currentSpeed to be
            // preselected.
            parseSpeedValue(it) == currentSpeed
        }
        // Falls back to the fifth option when the current speed is not listed
        selectedPosition = if (initialPosition != -1) initialPosition else 4
    }
    /**
     * Parses the text before the first "x", so "1.5x" gives 1.5. A label with no number, such as
     * "Normal", gives 1.0 and can therefore match a current speed of 1.0.
     */
    private fun parseSpeedValue(speedText: String): Float {
        val cleanText = speedText.split("x").first().trim()
        val speed = try {
            cleanText.toFloatOrNull()
        } catch (e: NumberFormatException) {
            null
        }
        return speed ?: 1.0f
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedViewHolder {
        val binding = ItemQualityBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return SpeedViewHolder(binding)
    }
    override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) {
        val isSelected = position == selectedPosition
        holder.bind(options[position], isSelected)
    }
    override fun getItemCount(): Int = options.size
    /**
     * Matches the exact label string and moves the check without calling onSpeedSelected; an
     * unknown or already selected label changes nothing.
     */
    fun setSelectedSpeed(speed: String){
        val newPosition = options.indexOf(speed)
        if (newPosition != -1 && newPosition != selectedPosition) {
            val previousPosition = selectedPosition
            selectedPosition = newPosition

            notifyItemChanged(previousPosition)
            notifyItemChanged(selectedPosition)
        }
    }
    inner class SpeedViewHolder(private val binding: ItemQualityBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val tvTitle = binding.tvTitle
        private val ivCheck = binding.ivCheck
        fun bind(speedText: String, select: Boolean) {
            tvTitle.text = speedText
            if (select) {
                ivCheck.setImageResource(R.drawable.check_circle)
                ivCheck.setTraceTintKey("colorPrimary")
            } else {
                ivCheck.setImageResource(R.drawable.radio_button_unchecked)
                ivCheck.setTraceTintKey("image_level2")
            }
            binding.root.setOnClickListener {
                if (!isFastClick()) {
                    HapticFeedbackHelper.performKeyboardTap(binding.root)
                    // Tapping the already checked row still gives haptic feedback but neither
                    // re-renders nor fires onSpeedSelected.
                    if (adapterPosition != selectedPosition) {
                        val previousPosition = selectedPosition
                        selectedPosition = adapterPosition
                        notifyItemChanged(previousPosition)
                        notifyItemChanged(selectedPosition)
                        onSpeedSelected(speedText)
                    }
                }
            }
        }
    }
}
