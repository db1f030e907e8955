/*
 * Connects a seek slider to playback. While the user drags, it sets the shared
 * PlayerViewController.isUserSeeking flag, disables the overlay's bottom swipe-dismiss gesture,
 * and mirrors the value to the time label and the optional landscape slider. Only on release does
 * it seek the player, restart progress updates, and clear both the flag and the gesture lock, so
 * playback moves once per drag.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.TextView
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.widget.SliderView

class ProgressBarChangeListener(
    private val currentTimeText: TextView,
    private val landscapeSeekBar: SliderView?,
    private val playController: PlayController,
    private val seekBar: SliderView,
    private val totalTimeText: TextView,
) : SliderView.OnSliderChangeListener {

    /**
     * 进度发生变化时的处理
     *
     * 当用户拖动滑块时，实时更新时间显示和横屏进度条。
     *
     * @param slider 滑块视图
     * @param value 新的进度值
     * @param fromUser 是否是用户主动拖动
     */
    override fun onProgressChanged(slider: SliderView, value: Float, fromUser: Boolean) {
        // Changes not made by the user are ignored, so they neither mark seeking nor lock the
        // gesture.
        if (fromUser) {
            PlayerViewController.isUserSeeking = true
            // 禁用底部上滑手势
            TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)

            // 更新时间显示
            currentTimeText.text =
                PlayerViewController.formatTime(value.toLong())

            // 同步更新横屏进度条
            landscapeSeekBar?.progress = value
        }
    }

    /**
     * 开始拖动滑块时的处理
     *
     * 标记用户正在拖动进度条，并禁用底部上滑手势。
     *
     * @param slider 滑块视图
     */
    override fun onStartTrackingTouch(slider: SliderView) {
        PlayerViewController.isUserSeeking = true
        // 禁用底部上滑手势
        TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
    }

    /**
     * 结束拖动滑块时的处理
     *
     * 将进度条拖动的最终位置转化为实际的播放进度，更新当前时间显示，
     * 然后重新启动进度更新。
     *
     * @param slider 滑块视图
     */
    override fun onStopTrackingTouch(slider: SliderView) {
        // The slider value is truncated to a Long, for example 12345.9 becomes 12345. The same
        // number is used for both the seek and the time label.
        val progress = slider.progress.toLong()
        // 更新播放位置
        playController.seekTo(progress)
        // 更新时间显示
        currentTimeText.text = PlayerViewController.formatTime(progress)
        // 重新启动进度更新
        PlayerViewController.startProgressUpdate(
            playController,
            seekBar,
            currentTimeText,
            totalTimeText
        )
        // 标记拖动结束
        PlayerViewController.isUserSeeking = false
        // 恢复底部上滑手势
        TipsOverlayManager.setBottomSwipeDismissDisabledForTop(false)
    }

}
