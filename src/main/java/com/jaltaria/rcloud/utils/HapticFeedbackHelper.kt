/*
 * Gates view haptic feedback on the app's own SettingsManager.isHapticFeedbackEnabled switch. Each
 * method does nothing when that switch is off or the view is null. Otherwise it builds flags and
 * calls View.performHapticFeedback, by default with FLAG_IGNORE_GLOBAL_SETTING so the system-wide
 * haptic setting is bypassed. performKeyboardTap and performLongPress are fixed-constant forms of
 * performHapticFeedback.
 */
package com.jaltaria.rcloud.utils

import android.view.HapticFeedbackConstants
import android.view.View
import com.jaltaria.rcloud.manager.SettingsManager

/**
 * 触觉反馈辅助类，统一管理应用内的触觉反馈
 */
object HapticFeedbackHelper {

    /**
     * 执行触觉反馈
     *
     * @param view 执行反馈的目标视图
     * @param feedbackConstant 反馈类型常量
     * @param ignoreGlobalSetting 如果为true（默认），则忽略系统全局触感设置，总是执行反馈。
     */
    @JvmStatic
    fun performHapticFeedback(view: View?, feedbackConstant: Int, ignoreGlobalSetting: Boolean = true) {
        // 只有在应用自己的设置中开启了触觉反馈才执行
        if (SettingsManager.isHapticFeedbackEnabled && view != null) {
            // Passing false sends flags 0, which lets the system's own haptic setting decide
            // whether feedback plays.
            val flags = if (ignoreGlobalSetting) {
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            } else {
                0
            }
            // Any HapticFeedbackConstants value is accepted; the constant is not checked here.
            view.performHapticFeedback(feedbackConstant, flags)
        }
    }

    /**
     * 执行键盘敲击触觉反馈
     *
     * @param view 执行反馈的目标视图
     * @param ignoreGlobalSetting 如果为true（默认），则忽略系统全局触感设置，总是执行反馈
     */
    @JvmStatic
    fun performKeyboardTap(view: View?, ignoreGlobalSetting: Boolean = true) {
        if (SettingsManager.isHapticFeedbackEnabled && view != null) {
            val flags = if (ignoreGlobalSetting) {
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            } else {
                0
            }
            // Uses the same gating and flags as performHapticFeedback, with KEYBOARD_TAP fixed.
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, flags)
        }
    }

    /**
     * 执行长按触觉反馈
     *
     * @param view 执行反馈的目标视图
     * @param ignoreGlobalSetting 如果为true（默认），则忽略系统全局触感设置，总是执行反馈
     */
    @JvmStatic
    fun performLongPress(view: View?, ignoreGlobalSetting: Boolean = true) {
        if (SettingsManager.isHapticFeedbackEnabled && view != null) {
            val flags = if (ignoreGlobalSetting) {
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            } else {
                0
            }
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, flags)
        }
    }
}
