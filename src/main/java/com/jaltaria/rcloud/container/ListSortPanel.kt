/*
 * Shows a bottom sheet for choosing a list sort order and keeps the choice in SharedPreferences.
 * show builds the sheet from the fixed options of getDefaultSortOptions and passes the inflated
 * view to populateSortPanel. populateSortPanel reuses the panel_quality layout, hides its two type
 * cards and fills a RecyclerView with SortAdapter. Tapping a row saves the option's key, passes it
 * to the caller and dismisses the sheet, in that order. loadSortOrder reads the same stored key
 * back.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemQualityBinding
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil

/**
 * 列表排序面板管理器
 * 用于管理列表的排序方式
 */
object ListSortPanel {
    /**
     * loadSortOrder and saveSortOrder both use this file name and key; renaming either makes
     * earlier choices unreadable, so loads fall back to the default.
     */
    private const val PREFS_NAME = "list_sort_settings"
    private const val KEY_SORT_ORDER = "sort_order"


    /**
     * 显示排序面板（入口方法）
     * @param context 上下文
     * @param currentSort 当前排序
     * @param dialogTitle 对话框标题（可选，默认"排序方式"）
     * @param onSortSelected 排序选择回调
     */
    fun show(
        context: Context,
        currentSort: String,
        dialogTitle: String = "排序方式",
        onSortSelected: (String) -> Unit
    ) {
        // Its keys are the values that onSortSelected receives and that get stored.
        val sortOptions = getDefaultSortOptions()

        TipsDialogBuilder(context)
            .setTipsCardRadius(22,22,0,0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setBottomSmoothDuration(300, 300)
            .setView(R.layout.panel_quality) { view ->
                populateSortPanel(currentSort, context, sortOptions,dialogTitle, onSortSelected,view)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 填充排序面板内容
     * @param currentSort 当前排序
     * @param onSortSelected 排序选择回调
     */
    private fun populateSortPanel(currentSort: String, context: Context, sortOptions: List<SortOption>,dialogTitle: String, onSortSelected: (String) -> Unit,view: View) {
        // 适配底部导航栏
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(view.findViewById(R.id.rv_quality))
        
        // 设置标题
        view.findViewById<TraceTextView>(R.id.tv_title).text = dialogTitle
        
        // 隐藏面板中的类型卡片
        view.findViewById<TraceMaterialCardView>(R.id.cloud_type).visibility = View.GONE
        // The panel_quality layout carries these two cards; hiding them leaves only the title and
        // the list.
        view.findViewById<TraceMaterialCardView>(R.id.coolme_type).visibility = View.GONE

        // 设置RecyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_quality)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // currentSort only picks the checked row; a value matching no key leaves every row
        // unchecked.
        recyclerView.adapter = SortAdapter(
            sortOptions,
            currentSort
        ) {
            // Saving first means a callback that calls loadSortOrder already sees the new key,
            // because apply updates the in-memory preferences at once. The sheet closes only after
            // the callback returns.
            saveSortOrder(context, it.key)
            onSortSelected(it.key)
            TipsOverlayManager.dismiss()
        }
    }

    /**
     * 获取默认排序选项列表
     */
    fun getDefaultSortOptions(): List<SortOption> {
        // Keys are what gets stored and compared, names are only shown, and the list order is the
        // row order.
        return listOf(
            SortOption("default", "默认排序"),
            SortOption("latest", "最新添加"),
            SortOption("most", "播放最多"),
            SortOption("reverse", "倒序排列"),
            SortOption("earliest", "最早添加")
        )
    }

    /**
     * 排序选项适配器
     */
    class SortAdapter(
        private val options: List<SortOption>,
        private val selectedKey: String,
        private val onSelected: (SortOption) -> Unit
    ) : RecyclerView.Adapter<SortAdapter.SortViewHolder>() {

        /**
         * The adapter never changes selectedKey; a tap only reports the option, and the check mark
         * does not move because the panel's callback closes the sheet.
         */
        inner class SortViewHolder(private val binding: ItemQualityBinding) :
            RecyclerView.ViewHolder(binding.root) {

            fun bind(option: SortOption, isSelected: Boolean) {
                binding.tvTitle.text = option.name
                binding.ivCheck.setImageResource(
                    if (isSelected) R.drawable.check_circle else R.drawable.radio_button_unchecked
                )
                binding.ivCheck.setTraceTintKey(if (isSelected) "colorPrimary" else "image_level2")
                // 添加点击事件
                binding.root.setOnClickListener {
                    // The haptic tap comes before the callback, which may dismiss the sheet.
                    HapticFeedbackHelper.performKeyboardTap(binding.root)
                    onSelected.invoke(option)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortViewHolder {
            val binding = ItemQualityBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return SortViewHolder(binding)
        }

        override fun onBindViewHolder(holder: SortViewHolder, position: Int) {
            // A row is checked only when its key exactly equals selectedKey.
            holder.bind(options[position], options[position].key == selectedKey)
        }

        override fun getItemCount(): Int = options.size
    }

    /**
     * 加载保存的排序设置
     */
    fun loadSortOrder(context: Context, defaultValue: String = "default"): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // getString is typed nullable, so the elvis keeps the result non-null. A stored key is
        // returned as is, even when it matches no option from getDefaultSortOptions.
        return prefs.getString(KEY_SORT_ORDER, defaultValue) ?: defaultValue
    }

    /**
     * 保存排序设置
     */
    fun saveSortOrder(context: Context, order: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background and returns at once, so no write error reaches
        // the caller.
        prefs.edit().putString(KEY_SORT_ORDER, order).apply()
    }
}
