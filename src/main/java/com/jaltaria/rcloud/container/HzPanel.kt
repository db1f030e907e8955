/*
 * Shows a right-side overlay that lists refresh rates and applies the one the user taps. openPanel
 * builds the overlay and hands its inflated view to populatePanel. populatePanel reads the saved
 * rate list and the saved current rate, falling back to the default display's live rate, and fills
 * a RecyclerView. A tap runs applyRefreshRate, which stores the rate in currentSelectedRate and
 * saves it only when the display accepts it. The adapter moves its check mark only when that
 * shared value equals the tapped rate.
 */
package com.jaltaria.rcloud.container

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.service.DisplayControlUtil
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.utils.InsetsApplyUtil

/**
 * 帧率（Hz）面板管理器
 * 用于管理屏幕刷新率的选择
 */
object HzPanel {
    /**
     * Last rate that was applied successfully. It stays 0f until the first successful apply; the
     * list reads it to tell whether a tapped rate was applied.
     */
    private var currentSelectedRate: Float = 0f

    /**
     * 关闭按钮点击事件
     * @param view 当前视图
     */
    private fun onCloseClicked(view: View) {
        // Closes whatever overlay TipsOverlayManager is showing; the view argument is not used.
        TipsOverlayManager.dismiss()
    }
    
    /**
     * 应用刷新率设置
     * @param context 上下文（必须是Activity）
     * @param adapter 刷新率列表的适配器
     * @param selectedRate 选中的刷新率
     */
    private fun applyRefreshRate(context: Context, adapter: RefreshRateAdapter, selectedRate: Float) {
        // The context is cast to Activity, so populatePanel must receive an Activity or this cast
        // throws on the first tap. When setRefreshRate returns false, nothing is stored or saved
        // and the list keeps its old check mark.
        if (DisplayControlUtil.setRefreshRate(context as Activity, selectedRate)) {
            currentSelectedRate = selectedRate
            // 保存用户选择到本地
            DisplayControlUtil.saveCurrentRefreshRate(context, selectedRate)
            // This redraw runs before the adapter's own selectedRate changes; the click handler in
            // ViewHolder updates it and redraws again.
            adapter.notifyDataSetChanged()
        }
    }
    
    /**
     * 填充面板内容
     * @param context 上下文
     * @param view 面板视图
     */
    private fun populatePanel(context: Context, view: View) {
        // 关闭按钮
        view.findViewById<View>(R.id.end_close)?.setOnClickListener {
            onCloseClicked(it)
        }
        
        // 适配状态栏沉浸式
        InsetsApplyUtil.applyStatusBarInsetsToMarginTop(view.findViewById(R.id.top_content))
        
        // 获取支持的刷新率列表（从本地读取）
        val supportedRates = DisplayControlUtil.getSavedRefreshRates(context)
        
        // 设置RecyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_player)
        recyclerView.layoutManager = LinearLayoutManager(context)
        
        // 从本地读取当前选中的刷新率
        val savedRate = DisplayControlUtil.getSavedCurrentRefreshRate(context)
        // A saved rate wins; only when none is saved is the default display's current mode rate
        // treated as checked.
        var currentRate = savedRate ?: run {
            // 如果没有保存的记录，则使用系统当前刷新率
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            displayManager.getDisplay(Display.DEFAULT_DISPLAY).mode.refreshRate
        }
        
        Log.d("HzPanel", "当前刷新率: $currentRate")
        Log.d("HzPanel", "支持的刷新率: $supportedRates")

        // Declared before it is assigned so the click lambda can refer to the adapter itself; the
        // lambda reads it only on a tap, after the assignment below.
        lateinit var adapter: RefreshRateAdapter

        // 设置适配器
        adapter = RefreshRateAdapter(supportedRates, currentRate) { applyRefreshRate(context, adapter, it) }
        recyclerView.adapter = adapter
    }
    
    /**
     * 打开面板（入口方法）
     * @param context 上下文
     */
    fun openPanel(context: Context) {
        // 使用TipsDialogBuilder打开独立面板
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0,0,0,0)
            .setView(com.jaltaria.rcloud.R.layout.panel_hz) { view ->
                populatePanel(context, view)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }


    /**
     * 刷新率适配器
     */
    class RefreshRateAdapter(
        private val rates: List<Float>,
        private var selectedRate: Float,
        private val onRateSelected: (Float) -> Unit
    ) : RecyclerView.Adapter<RefreshRateAdapter.ViewHolder>() {

        /**
         * Inner so a click can change the adapter's selectedRate and call its
         * notifyDataSetChanged.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTitle: TextView = view.findViewById(R.id.tv_title)
            private val ivCheck: TraceImageView = view.findViewById(R.id.iv_check)

            fun bind(rate: Float, isSelected: Boolean) {
                // toInt truncates, so 59.94 is shown as 59Hz, not 60Hz.
                tvTitle.text = "${rate.toInt()}Hz"
                ivCheck.setImageResource(
                    if (isSelected) R.drawable.check_circle else R.drawable.radio_button_unchecked
                )
                ivCheck.setTraceTintKey(if (isSelected) "colorPrimary" else "image_level2")
                // The listener is set again on every bind because holders are recycled and each
                // must capture the rate of the row it now shows.
                itemView.setOnClickListener {
                    // This call applies the rate synchronously, so currentSelectedRate already
                    // reflects the result when the check below runs.
                    onRateSelected.invoke(rate)
                    // Only a rate the display accepted becomes the checked one.
                    if (HzPanel.currentSelectedRate == rate) {
                        selectedRate = rate
                        notifyDataSetChanged()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_quality, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val rate = rates[position]
            // 比较刷新率时忽略精度问题，转换为整数比较
            val isSelected = rate.toInt() == selectedRate.toInt()
            holder.bind(rate, isSelected)
        }

        override fun getItemCount(): Int = rates.size
    }
}
