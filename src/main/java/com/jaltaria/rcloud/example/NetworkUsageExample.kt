/*
 * Shows how to call NetworkUtils: a connection check, network type and name lookups, a timed
 * availability probe, speed-class branching, a status description, and init with a Context. Most
 * methods call a query and discard its result, and their branches are empty or hold only notes, so
 * basicNetworkCheck's log line is the only visible output. The class keeps no state of its own.
 */
package com.jaltaria.rcloud.example

import android.content.Context
import com.jaltaria.rcloud.utils.Logger
import com.jaltaria.rcloud.utils.NetworkUtils

/**
 * 网络检测工具类使用示例
 */
class NetworkUsageExample {
    
    /**
     * 示例1：基本网络状态检查
     */
    fun basicNetworkCheck() {
        // 检查网络连接
        if (NetworkUtils.isConnected()) {
            // Logs only when connected; a disconnected device produces no output.
            Logger.d("NetworkExample", "网络已连接")
        }
        
        // 获取网络类型
        NetworkUtils.getCurrentNetworkType()
        
        // 获取网络名称
        NetworkUtils.getNetworkName()
    }
    
    fun usageInActivity() {
    }
    
    /**
     * 示例3：网络可用性检查
     */
    suspend fun checkNetworkAvailability() {
        // The enclosing function is suspend, so it must be called from a coroutine; 5000 is the
        // timeout, five seconds per the note.
        NetworkUtils.isNetworkAvailable(5000) // 5秒超时
    }
    
    /**
     * 示例4：根据网络类型进行不同处理
     */
    fun networkTypeCheck() {
        // Types other than WIFI, MOBILE and NONE reach the empty else branch and get no handling.
        when (NetworkUtils.getCurrentNetworkType()) {
            NetworkUtils.NetworkType.WIFI -> {
                handleWifiNetwork()
            }
            NetworkUtils.NetworkType.MOBILE -> {
                handleMobileNetwork()
            }
            NetworkUtils.NetworkType.NONE -> {
                handleNoNetwork()
            }
            else -> {
            }
        }
    }
    
    /**
     * 示例5：音乐播放器中的网络检测
     */
    fun musicPlaybackNetworkCheck() {
        // 根据网络类型调整播放质量
        when (NetworkUtils.getCurrentNetworkType()) {
            // Only the MOBILE branch reads the speed class ordinal and the metered flag; every
            // other type does nothing.
            NetworkUtils.NetworkType.MOBILE -> {
                // 可能需要使用较低质量以节省流量
                NetworkUtils.getNetworkSpeedClass().ordinal
                NetworkUtils.isMeteredNetwork()
            }
            else -> {
            }
        }
    }
    
    /**
     * 生命周期管理（在Application中）
     */
    fun initNetworkDetection(context: Context) {
        // Hands the Context to NetworkUtils; the comment places this call in Application setup.
        NetworkUtils.init(context)
    }
    
    // 辅助方法
    private fun handleWifiNetwork() {
        // WiFi网络处理逻辑
    }
    
    /**
     * Unlike the WiFi and no-network helpers, this one queries whether the network is metered.
     */
    private fun handleMobileNetwork() {
        // 移动网络处理逻辑
        NetworkUtils.isMeteredNetwork()
    }
    
    private fun handleNoNetwork() {
        // 无网络处理逻辑
    }
    
    /**
     * 示例6：完整的网络状态检查
     */
    fun fullNetworkStatusCheck() {
        NetworkUtils.getNetworkStatusDescription()
        
        // 可以在这里添加更多处理逻辑
    }
    
    /**
     * 示例7：网络速度分级使用
     */
    fun checkNetworkSpeed() {
        val speedClass = NetworkUtils.getNetworkSpeedClass()
        
        // The branches run from VERY_FAST down to VERY_SLOW, plus UNKNOWN, with no else branch.
        when (speedClass) {
            NetworkUtils.NetworkSpeedClass.VERY_FAST -> {
                // 可以提供4K视频、无损音频、大型文件下载等功能
            }
            
            NetworkUtils.NetworkSpeedClass.FAST -> {
                // 可以提供1080p视频、高bitrate音频等
            }
            
            NetworkUtils.NetworkSpeedClass.MEDIUM -> {
                // 提供720p视频、标准音质等
            }
            
            NetworkUtils.NetworkSpeedClass.SLOW -> {
                // 自动调低质量、禁用预加载、显示低质量选项等
            }
            
            NetworkUtils.NetworkSpeedClass.VERY_SLOW -> {
                // 仅显示必要内容、禁用媒体播放等
                // 可以提示用户切换网络
            }

            NetworkUtils.NetworkSpeedClass.UNKNOWN -> {
                // 使用默认设置
            }
        }
    }
}
