/*
 * Shows keyword strings as tappable rows and passes the tapped text to onItemClick, with haptic
 * feedback. Taps are throttled by one timestamp shared by the whole adapter, so rapid taps on any
 * of the rows count once.
 */
package com.jaltaria.rcloud.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.databinding.ItemKeywordBinding
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

class KeywordAdapter(
    private var keywords: List<String>,
    private val onItemClick: (String) -> Unit = {}
) : RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder>() {

    inner class KeywordViewHolder(private val binding: ItemKeywordBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(text: String) {
            binding.title.text = text
            binding.root.setOnClickListener(onKeywordClick(text))
        }

        private fun onKeywordClick(
            text: String
        ) = View.OnClickListener {
            if (!isFastClick()) {
                HapticFeedbackHelper.performKeyboardTap(binding.root)
                onItemClick(text)
            }
        }
    }

    // Time of the last accepted tap; rejected taps leave it unchanged. Example: a tap accepted at
    // 1000 ms blocks one at 1200 ms (200 < 300) but lets one at 1300 ms through.
    private var lastClickTime = 0L
    private val clickInterval = 300L

    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime < clickInterval) {
            return true
        }
        lastClickTime = currentTime
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeywordViewHolder {
        val binding = ItemKeywordBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return KeywordViewHolder(binding)
    }

    override fun onBindViewHolder(holder: KeywordViewHolder, position: Int) {
        holder.bind(keywords[position])
    }

    override fun getItemCount(): Int = keywords.size

    fun updateKeywords(keywords: List<String>) {
        // Every row is rebound, while the click throttle keeps its last timestamp.
        this.keywords = keywords
        notifyDataSetChanged()
    }
}
