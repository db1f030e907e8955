/*
 * Lists audio quality options with an optional file size, marks one as checked and reports taps
 * through onQualitySelected. The selection is the single index selectedPosition, where -1 means
 * none. Taps and setSelectedQuality redraw only the affected rows, while updateQualities rebinds
 * everything. The holder is an inner class so its click handler can change that index, use the
 * adapter's fast-click guard and call notifyItemChanged.
 */
package com.jaltaria.rcloud.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemQualityBinding
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import kotlin.math.log10

/**
 * 音质适配器
 */
class QualityAdapter(
    private var qualityList: List<QualityItem>,
    private val onQualitySelected: (QualityItem) -> Unit
) : RecyclerView.Adapter<QualityAdapter.QualityViewHolder>() {

    // 当前选中的位置
    private var selectedPosition: Int = -1

    inner class QualityViewHolder(
        private val binding: ItemQualityBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(quality: QualityItem, position: Int) {
            // 设置显示内容
            val displayText = if (quality.fileSize > 0) {
                val sizeStr = formatFileSize(quality.fileSize)
                "${quality.name} · $sizeStr"
            } else {
                quality.name
            }
            binding.tvTitle.text = displayText
            // 设置选中状态
            if (position == selectedPosition) {
                binding.ivCheck.setImageResource(R.drawable.check_circle)
                binding.ivCheck.setTraceTintKey("colorPrimary")
            } else {
                binding.ivCheck.setImageResource(R.drawable.radio_button_unchecked)
                binding.ivCheck.setTraceTintKey("image_level2")
            }

            // 点击事件
            binding.root.setOnClickListener {
                if (isFastClick()) return@setOnClickListener
                HapticFeedbackHelper.performKeyboardTap(binding.root)
                // The old and new rows are both notified so the check moves. Tapping the row that
                // is already selected still redraws it and calls onQualitySelected again.
                val oldPosition = selectedPosition
                selectedPosition = position
                if (oldPosition != -1) {
                    notifyItemChanged(oldPosition)
                }
                notifyItemChanged(position)
                onQualitySelected(quality)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QualityViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemQualityBinding.inflate(inflater, parent, false)
        return QualityViewHolder(binding)
    }

    override fun onBindViewHolder(holder: QualityViewHolder, position: Int) {
        holder.bind(qualityList[position], position)
    }

    override fun getItemCount(): Int = qualityList.size

    /**
     * 获取当前选中的音质
     */
    fun getSelectedQuality(): QualityItem? {
        return if (selectedPosition != -1) qualityList[selectedPosition] else null
    }
    /**
     * 根据音质代码设置选中项（外部调用）
     */
    fun setSelectedQuality(qualityCode: String) {
        val newPosition = qualityList.indexOfFirst { it.code == qualityCode }
        // An unknown code or the current code changes nothing, and this path never calls
        // onQualitySelected.
        if (newPosition != -1 && newPosition != selectedPosition) {
            val oldPosition = selectedPosition
            selectedPosition = newPosition

            // 刷新显示
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition)
            }
            notifyItemChanged(newPosition)
        }
    }

    /**
     * 更新音质列表
     */
    fun updateQualities(newQualityList: List<QualityItem>) {
        // The selection carries over by code: "hq" at index 2 becomes index 0 if the new list has
        // it first, or -1 if the code is absent.
        val selectedCode = if (selectedPosition != -1) qualityList[selectedPosition].code else null
        qualityList = newQualityList
        selectedPosition = if (selectedCode != null) newQualityList.indexOfFirst { it.code == selectedCode } else -1
        notifyDataSetChanged()
    }


    // 防快速点击相关
    private var lastClickTime = 0L
    private val clickInterval = 300L

    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastClickTime < clickInterval) {
            true
        } else {
            lastClickTime = currentTime
            false
        }
    }

    // 文件大小格式化方法
    private fun formatFileSize(fileSizeBytes: Long): String {
        if (fileSizeBytes <= 0) return "0B"

        val k = 1024.0
        // i is the power of 1024 below the size. For 1,572,864 bytes, 6.197 / 3.010 gives 2, so
        // the result is 1.5MB.
        val i = (log10(fileSizeBytes.toDouble()) / log10(k)).toInt()

        return when (i) {
            0 -> "${fileSizeBytes}B"
            1 -> "%.1f".format(fileSizeBytes / k) + "KB"
            2 -> "%.1f".format(fileSizeBytes / (k * k)) + "MB"
            // Sizes of 1024^4 bytes or more fall to else and stay in GB, so 2 TiB shows as
            // 2048.0GB. %.1f uses the default locale for the decimal separator.
            3 -> "%.1f".format(fileSizeBytes / (k * k * k)) + "GB"
            else -> "%.1f".format(fileSizeBytes / (k * k * k)) + "GB"
        }
    }
}
