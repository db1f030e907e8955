/*
 * Keeps the slider and time labels in step with playback. It does one refresh right away, then one
 * each second while the scope stays active, and skips a tick whenever isUserSeeking is set.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.TextView
import com.jaltaria.rcloud.widget.SliderView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 进度更新循环扩展函数
 * 每秒更新一次进度条和时间显示
 */
suspend fun CoroutineScope.runProgressUpdate(
    playController: PlayController,
    seekBar: SliderView,
    currentTimeText: TextView,
    totalTimeText: TextView
) {
    // 立即更新一次
    PlayerViewController.updateProgress(playController, seekBar, currentTimeText, totalTimeText)

    // Cancelling the scope ends the loop, either at this check or inside delay.
    while (isActive) {
        delay(1000) // 每秒更新一次进度
        if (!PlayerViewController.isUserSeeking) {
            PlayerViewController.updateProgress(playController, seekBar, currentTimeText, totalTimeText)
        }
    }
}
