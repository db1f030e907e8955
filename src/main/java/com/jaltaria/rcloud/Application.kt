/*
 * Sets up process-wide state once at startup, then tracks whether any activity is visible so the
 * floating player window can follow the app between foreground and background. onCreate forces
 * light mode and initializes the theme, settings, quality, display, cache and download helpers in
 * a fixed order. SettingsManager is initialized before anything else reads or writes settings. The
 * lifecycle tracker is registered last, so activityCount starts counting only after every other
 * helper has been set up.
 */
package com.jaltaria.rcloud

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatDelegate
import com.jaltaria.rcloud.container.TimerPanel
import com.jaltaria.rcloud.floating.SuspensionPlayerWindow
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.service.DisplayControlUtil
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.utils.MusicDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Application : android.app.Application() {
    
    /**
     * 记录已启动的 Activity 数量
     * 用于正确判断应用是否真正退到后台
     */
    private var activityCount = 0
    
    /**
     * True while at least one activity sits between onStart and onStop, as counted by
     * AppLifecycleTracker.
     */
    fun isAppInForeground(): Boolean {
        return activityCount > 0
    }
    
    override fun onCreate() {
        super.onCreate()
        
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        
        TraceColorManager.init(this, TraceColorManager.OmTheme.LIGHT)
        TraceStatusBarManager.init(this)
        
        // Must run before setPlaybackSpeed, logAllSettings and the isFloatingWindowEnabled read
        // below, which all go through SettingsManager.
        SettingsManager.initialize(this)
        
        // Playback speed goes back to 1.0 on every process start, whatever value was set before.
        SettingsManager.setPlaybackSpeed(1.0f)
        
        initDefaultQualitySettings()
        
        DisplayControlUtil.saveSupportedRefreshRates(this)
        
        SettingsManager.logAllSettings()
        
        try {
            // A failure to create the disk cache is ignored, so startup goes on without it.
            MusicDiskCache.getInstance(this)
        } catch (e: Exception) {
        }
        
        ImageCacheManager.getInstance(this)
        
        initMusicDownloadDirectories()
        
        checkDownloadedFilesExistence()
        
        // The timer is reset on every process start, so a timer does not carry over from an
        // earlier process.
        TimerPanel.resetTimer(this)
        
        // The user's floating-window switch (SettingPanel) is kept by SettingsManager.
        SuspensionPlayerWindow.setEnabled(this, SettingsManager.isFloatingWindowEnabled)
        
        // 注册 Activity 生命周期回调，正确处理悬浮窗的显示/隐藏
        // 悬浮窗在应用位于前台时隐藏，退到后台后显示
        // 实现逻辑：
        // 1. 用户点击服务状态按钮 → SuspensionPlayerWindow.isEnabled()=true
        // 2. 最后一个 Activity 停止（应用退到后台）→ 调用 reallyShow() 显示悬浮窗
        // 3. 返回应用（onActivityStarted）→ 隐藏悬浮窗
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
    }
    
    /**
     * 应用生命周期追踪器
     * 用于正确跟踪应用前后台切换，控制悬浮窗的显示/隐藏
     */
    inner class AppLifecycleTracker : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        
        override fun onActivityStarted(activity: Activity) {
            // Started activities are counted rather than resumed ones, so moving between two
            // activities of this app never lets the count reach zero. For example, if A starts B,
            // B starts before A stops, giving a count of 1, 2, then 1.
            activityCount++
            // 第一个 Activity 启动时，隐藏悬浮窗（应用在前台）
            if (activityCount == 1) {
                // 只有当悬浮窗启用时才需要隐藏
                if (SuspensionPlayerWindow.isEnabled()) {
                    SuspensionPlayerWindow.hideInstance()
                }
            }
        }
        
        override fun onActivityResumed(activity: Activity) {}
        
        override fun onActivityPaused(activity: Activity) {}
        
        override fun onActivityStopped(activity: Activity) {
            // At zero the app is in the background; unlike onActivityStarted, this path calls
            // reallyShow without checking isEnabled.
            activityCount--
            // 最后一个 Activity 停止时，应用真正退到后台
            if (activityCount == 0) {
                // 显示悬浮窗
                SuspensionPlayerWindow.reallyShow()
            }
        }
        
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        
        override fun onActivityDestroyed(activity: Activity) {}
    }
    
    /**
     * 初始化默认音质设置
     * 仅初始化QualityManager单例，不设置默认值
     */
    private fun initDefaultQualitySettings() {
        QualityManager.getInstance(this)
    }
    
    /**
     * 初始化音乐下载目录
     */
    private fun initMusicDownloadDirectories() {
        try {
            // Directories are only set up when external storage is mounted; any exception is
            // swallowed.
            if (android.os.Environment.getExternalStorageState() == android.os.Environment.MEDIA_MOUNTED) {
                MusicDownloader.initDirectories(this)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 在应用启动时刷新已下载文件的存在性状态
     */
    private fun checkDownloadedFilesExistence() {
        // 在后台线程执行文件存在性检查，避免阻塞UI
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This runs on the IO dispatcher in its own scope, so onCreate returns without
                // waiting for it; failures are ignored.
                MusicDownloader.refreshFileExistenceStatus(this@Application)
            } catch (e: Exception) {
                // 文件存在性检查失败等异常
            }
        }
    }
}
