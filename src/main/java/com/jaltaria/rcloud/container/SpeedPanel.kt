/*
 * Shows a bottom overlay listing fixed playback speeds. show inflates panel_speed into the
 * ViewStub of a generic dialog layout and passes the options and the stored speed to SpeedAdapter.
 * On a pick it parses the label to a Float, saves it in SettingsManager, applies it through
 * PlayController and dismisses the overlay.
 */
package com.jaltaria.rcloud.container

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewStub

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.SpeedAdapter
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.InsetsApplyUtil

/**
 * 播放速度面板显示工具类
 * 仅负责显示播放速度选择面板
 */
object SpeedPanel {

    /**
     * Labels appear in this order; each must start with a number followed by "x", because
     * parseSpeedValue reads only the text before the first "x".
     */
    private val options = listOf("0.25x", "0.5x", "0.75x", "0.8x", "1.0x 正常倍速", "1.2x", "1.25x", "1.5x", "1.75x", "2.0x", "2.5x")

    /** 显示倍数选择的 Dialog */
    @SuppressLint("UnsafeOptInUsageError")
    fun show(fragment: Fragment) {
        // requireContext throws when the fragment is not attached, so a detached fragment returns
        // here without showing anything.
        if (!fragment.isAdded) return
        val context = fragment.requireContext()
        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22,0,0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setView(R.layout.father_dialog_ui) { view: View ->
                val viewStub: ViewStub = view.findViewById(R.id.vs)
                // layoutResource must be set before inflate(), which replaces the stub with
                // panel_speed and returns that layout's root.
                viewStub.layoutResource = R.layout.panel_speed
                val inflated = viewStub.inflate()
                val listContainer: View = inflated.findViewById(R.id.listView)
                InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(listContainer)

                val currentSpeed = SettingsManager.getPlaybackSpeed()
                val rv = inflated.findViewById<RecyclerView>(R.id.listView)
                rv?.let {
                    it.layoutManager = LinearLayoutManager(context)
                    it.adapter = SpeedAdapter(options, currentSpeed) { speedText: String ->
                        // 持久化所选倍速，应用到播放器，然后关闭面板
                        val speed = parseSpeedValue(speedText)
                        // SettingsManager keeps the value that getPlaybackSpeed returns as
                        // currentSpeed on the next opening, while PlayController applies it to
                        // playback right away.
                        SettingsManager.setPlaybackSpeed(speed)
                        PlayController.getInstance(context).setPlaybackSpeed(speed)
                        TipsOverlayManager.dismiss()
                    }
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 从形如 "1.25x" 的文本中提取数值，"1.0x 正常倍速" 需要处理成 1.0
     */
    private fun parseSpeedValue(text: String): Float {
        // "1.0x 正常倍速" splits into "1.0" and the rest, giving 1.0f, and "2.5x" gives "2.5", then
        // 2.5f. A label whose leading part is not a number falls back to 1.0f.
        val numberPart = text.split("x")[0].trim()
        return numberPart.toFloatOrNull() ?: 1.0f
    }

    /**
     * Returns the same list instance that the panel displays, in the same order.
     */
    fun getOptions(): List<String> {
        return options
    }
}
