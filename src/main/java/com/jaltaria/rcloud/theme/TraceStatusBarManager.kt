package com.jaltaria.rcloud.theme

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 状态栏管理器
 * 让状态栏背景色和图标颜色跟随 TraceColorManager 的主题，也允许页面临时指定固定样式。
 *
 * updateStatusBarStyle 让某个 Activity 的状态栏跟随主题；之后主题变化时 refreshStatusBar
 * 会重新应用到当前 Activity。setStatusBarBackgroundColor 指定固定背景后，该 Activity 不再跟随
 * 主题，直到再次调用 updateStatusBarStyle。
 */
object TraceStatusBarManager {
    private const val THEME_BACKGROUND_KEY = "background_level1"

    /** Activity that was resumed last, the one refreshStatusBar restyles. */
    private var currentActivity: WeakReference<Activity>? = null

    /** Activities whose status bar currently follows the theme. */
    private val followingTheme = WeakHashMap<Activity, Boolean>()

    private var initialized = false

    /**
     * Tracks the resumed activity so theme changes can restyle it. Only the first call registers.
     */
    fun init(application: Application) {
        if (initialized) return
        initialized = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                followingTheme.remove(activity)
                if (currentActivity?.get() === activity) currentActivity = null
            }
        })
    }

    /**
     * Gives the activity a fixed status bar color; it stops following the theme.
     */
    fun setStatusBarBackgroundColor(activity: Activity, color: Int) {
        followingTheme.remove(activity)
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = color
    }

    /**
     * @param isDark true for dark (black) icons, meant for a light status bar; false for light
     * (white) icons.
     */
    fun setStatusBarIconColor(activity: Activity, isDark: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = isDark
    }

    /**
     * Makes the activity's status bar follow the theme: the theme's page background, with dark
     * icons when that background is light.
     */
    fun updateStatusBarStyle(activity: Activity) {
        followingTheme[activity] = true
        applyThemeStyle(activity)
    }

    /**
     * Reapplies the theme to the current activity after the theme or its colors changed. An
     * activity showing a fixed style keeps it.
     */
    fun refreshStatusBar() {
        val activity = currentActivity?.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        if (followingTheme[activity] == true) {
            activity.runOnUiThread { applyThemeStyle(activity) }
        }
    }

    private fun applyThemeStyle(activity: Activity) {
        val background = TraceColorManager.getColor(THEME_BACKGROUND_KEY, Color.WHITE)
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = background
        setStatusBarIconColor(activity, ColorUtils.calculateLuminance(background) > 0.5)
    }
}
