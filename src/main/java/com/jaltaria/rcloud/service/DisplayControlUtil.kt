/*
 * Reads the default display's supported modes, turns them into refresh-rate lists, and applies a
 * chosen rate to an Activity window by picking a mode id that keeps the current resolution. A rate
 * list, a chosen current rate and an initialized flag live in one private SharedPreferences file
 * under the keys below. The list is written as comma-joined text and read back by splitting, so
 * the reader depends on that format. Window changes go through the window attributes' preferred
 * mode id, where 0 clears the preference.
 */
package com.jaltaria.rcloud.service

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Surface
import androidx.annotation.RequiresApi

/**
 * 帧率控制工具类
 */
object DisplayControlUtil {

    /**
     * Every preference method in this object opens this same file, so renaming it leaves values
     * already stored unreachable.
     */
    private const val PREFS_NAME = "display_settings"
    private const val KEY_REFRESH_RATES = "available_refresh_rates"
    private const val KEY_CURRENT_REFRESH_RATE = "current_refresh_rate"
    private const val KEY_REFRESH_RATE_INITIALIZED = "refresh_rate_initialized"

    /**
     * 数据类：显示模式信息（包含分辨率）
     */
    data class DisplayModeInfo(
        val modeId: Int,
        val width: Int,
        val height: Int,
        val refreshRate: Float
    ) {
        /**
         * toInt truncates, so a 1080x2400 mode at 59.94 Hz shows as "1080x2400 @ 59Hz".
         */
        fun getDisplayName(): String {
            return "${width}x${height} @ ${refreshRate.toInt()}Hz"
        }
    }

    /**
     * 获取设备支持的所有显示模式（包含分辨率）
     */
    fun getSupportedModes(context: Context): List<DisplayModeInfo> {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val modes = display.supportedModes ?: return emptyList()

        // The sort is stable, so modes that share a rate but differ in resolution keep the
        // display's order among themselves.
        return modes.map { mode ->
            DisplayModeInfo(
                modeId = mode.modeId,
                width = mode.physicalWidth,
                height = mode.physicalHeight,
                refreshRate = mode.refreshRate
            )
        }.sortedByDescending { it.refreshRate }
    }

    /**
     * 获取设备支持的所有刷新率（去重后排序）
     */
    fun getAvailableRefreshRates(context: Context): List<Float> {
        // distinct uses exact float equality: modes at 120, 60 and 120 give [120.0, 60.0], but
        // 60.0 and 59.999 both stay.
        return getSupportedModes(context).map { it.refreshRate }
            .distinct()
            .sortedDescending()
    }

    /**
     * 保存刷新率列表到 SharedPreferences
     */
    fun saveSupportedRefreshRates(context: Context) {
        val rates = getAvailableRefreshRates(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stored as text such as "120.0,60.0"; an empty rate list is stored as an empty string.
        prefs.edit().putString(KEY_REFRESH_RATES, rates.joinToString(",")).apply()
        Log.d("DisplayControlUtil", "保存刷新率列表: $rates")
    }

    /**
     * 从 SharedPreferences 读取之前保存的刷新率列表
     */
    fun getSavedRefreshRates(context: Context): List<Float> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_REFRESH_RATES, null)

        return if (saved != null) {
            try {
                // One unparsable entry empties the whole result; a saved empty string splits to
                // one blank item, fails toFloat and also ends as an empty list.
                saved.split(",").map { it.trim().toFloat() }
            } catch (e: Exception) {
                Log.e("DisplayControlUtil", "解析刷新率列表失败: ${e.message}")
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    /**
     * 设置窗口的刷新率
     */
    fun setRefreshRate(activity: android.app.Activity, refreshRate: Float): Boolean {
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val modes = display.supportedModes ?: return false

        val currentMode = display.mode
        // Only a mode with the current physical size and exactly the requested float rate matches,
        // so rates taken from getAvailableRefreshRates compare equal while a rounded value like
        // 60f may miss 59.94.
        val matchingMode = modes.firstOrNull { mode ->
            mode.physicalWidth == currentMode.physicalWidth &&
                    mode.physicalHeight == currentMode.physicalHeight &&
                    mode.refreshRate == refreshRate
        }

        // false means no mode at the current resolution has that rate and the window is left
        // unchanged.
        return if (matchingMode != null) {
            setDisplayMode(activity, matchingMode.modeId)
            true
        } else {
            false
        }
    }

    /**
     * 通过 modeId 精准设置显示模式（API 23+）
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun setDisplayMode(activity: Activity, modeId: Int) {
        // The attributes object must be assigned back to the window for the new preferred mode id
        // to take effect.
        val lp = activity.window.attributes
        lp.preferredDisplayModeId = modeId
        activity.window.attributes = lp
    }

    /**
     * 清除强制设置，恢复系统默认行为
     * @param activity 调用 Activity
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun resetToDefault(activity: Activity) {
        val lp = activity.window.attributes
        // 0 means no preferred mode, leaving the choice to the system.
        lp.preferredDisplayModeId = 0
        activity.window.attributes = lp
    }

    /**
     * 保存当前刷新率
     */
    fun saveCurrentRefreshRate(context: Context, refreshRate: Float) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putFloat(KEY_CURRENT_REFRESH_RATE, refreshRate).apply()
        Log.d("DisplayControlUtil", "保存当前刷新率: $refreshRate")
    }

    /**
     * 读取之前保存的当前刷新率
     */
    fun getSavedCurrentRefreshRate(context: Context): Float? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 marks a missing value; any non-positive stored rate, including 0, reads back as null.
        val saved = prefs.getFloat(KEY_CURRENT_REFRESH_RATE, -1f)
        return if (saved > 0) saved else null
    }

    /**
     * 检查是否已经初始化过刷新率
     */
    fun isRefreshRateInitialized(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stays false until markRefreshRateInitialized runs; no method here sets it back to false.
        return prefs.getBoolean(KEY_REFRESH_RATE_INITIALIZED, false)
    }

    /**
     * 标记已初始化刷新率
     */
    fun markRefreshRateInitialized(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_REFRESH_RATE_INITIALIZED, true).apply()
    }


    /**
     * 设置 Surface 的帧率（API 30+）
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun setSurfaceFrameRate(surface: Surface, frameRateHz: Float) {
        // The default compatibility value passes the rate as a hint that the system may adapt
        // rather than as an exact requirement.
        surface.setFrameRate(frameRateHz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
    }
}
