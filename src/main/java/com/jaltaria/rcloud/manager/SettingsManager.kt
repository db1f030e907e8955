/*
 * Keeps the app's user settings as typed properties and getter/setter pairs over one
 * SharedPreferences file opened by initialize. Every read goes through requirePrefs and returns
 * the stored value, or the matching DEFAULT_ constant when the key was never written, so a fresh
 * install sees the defaults without any write. Every write goes through an editor finished with
 * apply, which updates the in-memory values at once and saves to disk in the background, so a read
 * right after a set already sees the new value.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 应用设置管理器
 * 所有设置保存在 SharedPreferences "app_settings" 中，initialize 之前访问任何设置都会抛出
 * IllegalStateException（Application.onCreate 最先调用 initialize）。
 */
object SettingsManager {
    private const val TAG = "SettingsManager"
    private const val PREFS_NAME = "app_settings"

    /**
     * These strings are the names stored in the file, so renaming one makes existing installs fall
     * back to that setting's default.
     */
    private const val KEY_SHOW_LIST_COVER = "show_list_cover"
    private const val KEY_SONG_CACHE = "song_cache"
    private const val KEY_AUTO_NEXT_ON_FAILURE = "auto_next_on_failure"
    private const val KEY_ALLOW_OTHER_PLAY = "allow_other_play"
    private const val KEY_COVER_CACHE = "cover_cache"
    private const val KEY_AUTO_PLAY_ON_START = "auto_play_on_start"
    private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
    private const val KEY_DISABLE_SPLASH = "disable_splash"
    private const val KEY_HAPTIC_FEEDBACK = "haptic_feedback"
    private const val KEY_CACHE_EXPIRE_TIME = "cache_expire_time"
    private const val KEY_PLAYLIST_LAYOUT = "playlist_layout"
    private const val KEY_FLOATING_WINDOW = "floating_window"

    // MainActivity listens on this file for changes of this key to reorder the bottom bar.
    private const val KEY_CARD_ORDER = "card_order"
    private const val KEY_PLAYBACK_SPEED = "playback_speed"

    /**
     * Returned whenever the matching key is absent, so changing one changes the effective setting
     * for every user who never touched it.
     */
    private const val DEFAULT_SHOW_LIST_COVER = true
    private const val DEFAULT_SONG_CACHE = true
    private const val DEFAULT_AUTO_NEXT_ON_FAILURE = true
    private const val DEFAULT_ALLOW_OTHER_PLAY = true
    private const val DEFAULT_COVER_CACHE = true
    private const val DEFAULT_AUTO_PLAY_ON_START = false
    private const val DEFAULT_KEEP_SCREEN_ON = true
    private const val DEFAULT_DISABLE_SPLASH = false
    private const val DEFAULT_HAPTIC_FEEDBACK = true
    private const val DEFAULT_FLOATING_WINDOW = false

    // 0 means cached files never expire.
    private const val DEFAULT_CACHE_EXPIRE_TIME = 0

    // "landscape" or "three"
    private const val DEFAULT_PLAYLIST_LAYOUT = "landscape"

    // One digit per bottom bar card: home, play, search, profile.
    private const val DEFAULT_CARD_ORDER = "0123"
    private const val DEFAULT_PLAYBACK_SPEED = 1.0f

    /**
     * Assigned only by initialize, which returns early once this holds a value, so it is never
     * reassigned.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Only the first call opens the file; the application context is used, so no Activity is
     * held.
     */
    fun initialize(context: Context) {
        // A later call, even with another context, keeps the file opened by the first call.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun requirePrefs(): SharedPreferences {
        // Every accessor goes through here, so reading a setting too early fails with this message
        // rather than with lateinit's UninitializedPropertyAccessException.
        check(::prefs.isInitialized) { "SettingsManager not initialized. Call initialize() first." }
        return prefs
    }

    /**
     * SharedPreferences throws ClassCastException if the key was stored with another type, so each
     * key must always be written with the same type.
     */
    private fun getBoolean(key: String, default: Boolean): Boolean = requirePrefs().getBoolean(key, default)

    private fun putBoolean(key: String, value: Boolean) {
        // apply returns without waiting for the disk write, so callers are not blocked.
        requirePrefs().edit().putBoolean(key, value).apply()
    }

    /** 列表显示封面 */
    var isShowListCoverEnabled: Boolean
        get() = getBoolean(KEY_SHOW_LIST_COVER, DEFAULT_SHOW_LIST_COVER)
        set(value) = putBoolean(KEY_SHOW_LIST_COVER, value)

    /** 边听边存 */
    var isSongCacheEnabled: Boolean
        get() = getBoolean(KEY_SONG_CACHE, DEFAULT_SONG_CACHE)
        set(value) = putBoolean(KEY_SONG_CACHE, value)

    /** 播放失败自动下一首 */
    var isAutoNextOnFailureEnabled: Boolean
        get() = getBoolean(KEY_AUTO_NEXT_ON_FAILURE, DEFAULT_AUTO_NEXT_ON_FAILURE)
        set(value) = putBoolean(KEY_AUTO_NEXT_ON_FAILURE, value)

    /** 允许与其他应用同时播放（不请求音频焦点） */
    var isAllowOtherPlayEnabled: Boolean
        get() = getBoolean(KEY_ALLOW_OTHER_PLAY, DEFAULT_ALLOW_OTHER_PLAY)
        set(value) = putBoolean(KEY_ALLOW_OTHER_PLAY, value)

    /** 歌曲封面缓存 */
    var isCoverCacheEnabled: Boolean
        get() = getBoolean(KEY_COVER_CACHE, DEFAULT_COVER_CACHE)
        set(value) = putBoolean(KEY_COVER_CACHE, value)

    /** 启动App自动播歌 */
    var isAutoPlayOnStart: Boolean
        get() = getBoolean(KEY_AUTO_PLAY_ON_START, DEFAULT_AUTO_PLAY_ON_START)
        set(value) = putBoolean(KEY_AUTO_PLAY_ON_START, value)

    /** 播放页常亮 */
    var isKeepScreenOn: Boolean
        get() = getBoolean(KEY_KEEP_SCREEN_ON, DEFAULT_KEEP_SCREEN_ON)
        set(value) = putBoolean(KEY_KEEP_SCREEN_ON, value)

    /** 关闭启动界面 */
    var isSplashDisabled: Boolean
        get() = getBoolean(KEY_DISABLE_SPLASH, DEFAULT_DISABLE_SPLASH)
        set(value) = putBoolean(KEY_DISABLE_SPLASH, value)

    /** 触觉反馈 */
    var isHapticFeedbackEnabled: Boolean
        get() = getBoolean(KEY_HAPTIC_FEEDBACK, DEFAULT_HAPTIC_FEEDBACK)
        set(value) = putBoolean(KEY_HAPTIC_FEEDBACK, value)

    /** 悬浮播放器窗口（SuspensionPlayerWindow） */
    var isFloatingWindowEnabled: Boolean
        get() = getBoolean(KEY_FLOATING_WINDOW, DEFAULT_FLOATING_WINDOW)
        set(value) = putBoolean(KEY_FLOATING_WINDOW, value)

    /** 缓存过期时间（天），0 表示永久 */
    var cacheExpireTime: Int
        get() = requirePrefs().getInt(KEY_CACHE_EXPIRE_TIME, DEFAULT_CACHE_EXPIRE_TIME)
        set(value) {
            // Stored as given, in days: 7 stands for seven days and 0 for never.
            requirePrefs().edit().putInt(KEY_CACHE_EXPIRE_TIME, value).apply()
        }

    /** 歌单列表布局："landscape" 或 "three" */
    var playlistLayout: String
        get() = requirePrefs().getString(KEY_PLAYLIST_LAYOUT, DEFAULT_PLAYLIST_LAYOUT) ?: DEFAULT_PLAYLIST_LAYOUT
        set(value) {
            requirePrefs().edit().putString(KEY_PLAYLIST_LAYOUT, value).apply()
        }

    /** 底部栏卡片顺序，每个字符是一个卡片下标，例如 "2013" */
    fun getCardOrder(): String =
        requirePrefs().getString(KEY_CARD_ORDER, DEFAULT_CARD_ORDER) ?: DEFAULT_CARD_ORDER

    /**
     * Saved as given, one card index per character; for example "2013" puts card 2 first, then 0,
     * 1 and 3.
     */
    fun setCardOrder(order: String) {
        requirePrefs().edit().putString(KEY_CARD_ORDER, order).apply()
    }

    /** 播放倍速 */
    fun getPlaybackSpeed(): Float = requirePrefs().getFloat(KEY_PLAYBACK_SPEED, DEFAULT_PLAYBACK_SPEED)

    /**
     * Stored as a float under its own key, so getPlaybackSpeed returns 1.0f until this is first
     * called.
     */
    fun setPlaybackSpeed(speed: Float) {
        requirePrefs().edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()
    }

    /**
     * Writes every setting (stored or default) to the debug log.
     */
    fun logAllSettings() {
        // Each line reads through the getters, so a setting never written logs its default, and
        // before initialize the first line already throws.
        Log.d(TAG, "$KEY_SHOW_LIST_COVER=$isShowListCoverEnabled")
        Log.d(TAG, "$KEY_SONG_CACHE=$isSongCacheEnabled")
        Log.d(TAG, "$KEY_AUTO_NEXT_ON_FAILURE=$isAutoNextOnFailureEnabled")
        Log.d(TAG, "$KEY_ALLOW_OTHER_PLAY=$isAllowOtherPlayEnabled")
        Log.d(TAG, "$KEY_COVER_CACHE=$isCoverCacheEnabled")
        Log.d(TAG, "$KEY_AUTO_PLAY_ON_START=$isAutoPlayOnStart")
        Log.d(TAG, "$KEY_KEEP_SCREEN_ON=$isKeepScreenOn")
        Log.d(TAG, "$KEY_DISABLE_SPLASH=$isSplashDisabled")
        Log.d(TAG, "$KEY_HAPTIC_FEEDBACK=$isHapticFeedbackEnabled")
        Log.d(TAG, "$KEY_FLOATING_WINDOW=$isFloatingWindowEnabled")
        Log.d(TAG, "$KEY_CACHE_EXPIRE_TIME=$cacheExpireTime")
        Log.d(TAG, "$KEY_PLAYLIST_LAYOUT=$playlistLayout")
        Log.d(TAG, "$KEY_CARD_ORDER=${getCardOrder()}")
        Log.d(TAG, "$KEY_PLAYBACK_SPEED=${getPlaybackSpeed()}")
    }
}
