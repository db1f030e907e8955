/*
 * Copies the player's position and duration into the seek bar, the two time labels and, if one
 * exists, the landscape seek bar.
 */
package com.jaltaria.rcloud.toolkit

import android.widget.TextView
import com.jaltaria.rcloud.widget.SliderView

internal fun updateProgressDisplay(
    playController: PlayController,
    seekBar: SliderView,
    currentTimeText: TextView,
    totalTimeText: TextView
) {
    var currentPosition = playController.getCurrentPosition()
    val duration = playController.getDuration()

    // A duration of 0 or less leaves every view unchanged.
    if (duration > 0L) {
        // The position is clamped so the bar never passes its end. For example, a position of
        // 65000 with a duration of 60000 shows 60000.
        if (currentPosition > duration) {
            currentPosition = duration
        }
        seekBar.setProgress(currentPosition.toFloat())
        seekBar.setMaxValue(duration.toFloat())
        currentTimeText.text = PlayerViewController.formatTime(currentPosition)
        totalTimeText.text = PlayerViewController.formatTime(duration)
        PlayerViewController.currentLandscapeSeekBar?.setProgress(currentPosition.toFloat())
        PlayerViewController.currentLandscapeSeekBar?.setMaxValue(duration.toFloat())
    }
}
