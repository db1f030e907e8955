/*
 * Runs one pull-to-refresh cycle: after a 200 ms pause it reloads home data with isRefresh set,
 * then finishes the layout's refresh and plays a keyboard-tap haptic.
 */
package com.jaltaria.rcloud.fragment.home

import android.view.HapticFeedbackConstants
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlinx.coroutines.delay

internal class RefreshTask(
    private val fragment: HomeFragment,
    private val layout: RefreshLayout,
) {
    suspend fun run() {
        delay(200L)
        // 刷新首页数据
        fragment.loadHomeData(isRefresh = true)
        layout.finishRefresh()
        // 下拉刷新完成反馈
        fragment.binding.root.performHapticFeedback(
            HapticFeedbackConstants.KEYBOARD_TAP,
            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
    }
}
