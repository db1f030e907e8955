/*
 * Wires the seek slider to playback through shared state in PlayerViewController. While the user
 * drags, it sets isUserSeeking, blocks the overlay's bottom swipe dismissal and shows the dragged
 * time. On release it seeks the player, updates the time text and restarts the progress update.
 * Only then does it clear the flag and allow swipe dismissal again. The progress loop skips its
 * ticks while the flag is set.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.TextView
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.widget.SliderView

class ProgressBarSliderListener(
    private val currentTimeText: TextView,
    private val seekBar: SliderView,
    private val playController: PlayController,
    private val totalTimeText: TextView
) :
    SliderView.OnSliderChangeListener {
    override fun onProgressChanged(view: SliderView, progress: Float, fromUser: Boolean) {
        // Changes made by code, such as the progress loop's updates, are ignored here.
        if (fromUser) {
            PlayerViewController.isUserSeeking = true
            // 拖动时禁用上滑关闭
            TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
            // 更新当前播放时间显示（实时更新）
            currentTimeText.text = PlayerViewController.formatTime(progress.toLong())
            // 直接设置进度
            seekBar.progress = progress
        }
    }

    override fun onStartTrackingTouch(view: SliderView) {
        PlayerViewController.isUserSeeking = true
        // 开始拖动时禁用上滑关闭
        TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
    }

    override fun onStopTrackingTouch(view: SliderView) {
        // The float position is cut down to a whole Long before it reaches seekTo and formatTime.
        val progress = view.progress.toLong()
        playController.seekTo(progress)
        // 拖动结束后更新时间显示
        currentTimeText.text = PlayerViewController.formatTime(progress)
        // 重新启动进度更新协程
        PlayerViewController.startProgressUpdate(
            playController,
            seekBar,
            currentTimeText,
            totalTimeText
        )
        // The flag is cleared only after the seek and the restart.
        PlayerViewController.isUserSeeking = false
        // 拖动结束后恢复上滑关闭
        TipsOverlayManager.setBottomSwipeDismissDisabledForTop(false)
    }
}
