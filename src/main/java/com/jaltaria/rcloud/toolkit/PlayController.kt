/*
 * Wraps one ExoPlayer in a process-wide singleton that plays songs from HTTP links or local files,
 * reading network audio through an LRU on-disk cache. Player callbacks mirror state into
 * StateFlows and registered listeners, update the media notification, and move to the next song
 * when a track ends or, if the setting allows it, when playback fails. When playback starts,
 * background jobs may pre-cache the next songs and covers. A shared playtime tracker accumulates
 * listening time and reports back through onPlaytimeUpdated, which uploads the increment once
 * enough has built up and raises the local listen total. Audio focus, the becoming-noisy broadcast
 * and the allow-other-apps setting decide when playback pauses or may start.
 */
package com.jaltaria.rcloud.toolkit

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.jaltaria.rcloud.event.PlaybackEventBus
import com.jaltaria.rcloud.event.UserEventBus
import com.jaltaria.rcloud.manager.DurationManager
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.service.MusicNotification
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.getDownloadMusicPath

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Implements the tracker's listener so accumulated playtime flows back into onPlaytimeUpdated. The
 * constructor is private, so instances come only from getInstance, and getInstance always passes
 * the application context.
 */
@UnstableApi
class PlayController private constructor(private val context: Context) :
    MusicPlaytimeTracker.PlaytimeListener {

    // 播放状态定义
    enum class PlaybackState {
        IDLE,           // 空闲状态
        BUFFERING,      // 缓冲中
        READY,          // 准备就绪
        ENDED           // 播放结束
    }

    // 播放状态监听器
    interface PlaybackStateListener {
        /**
         * Called only when the isPlaying value really flips, after the StateFlow has been updated.
         * An exception thrown by one listener is caught and dropped, so the remaining listeners
         * are still notified.
         */
        fun onPlaybackStateChanged(isPlaying: Boolean)
        fun onPositionChanged(position: Long, duration: Long)
        /**
         * Called on every media item transition the player reports; the item is null when the
         * player's playlist becomes empty.
         */
        fun onMediaItemChanged(mediaItem: MediaItem?)
    }

    // 监听器列表
    private val playbackStateListeners = mutableListOf<PlaybackStateListener>()

    // 音频焦点管理器
    private val audioFocusManager by lazy { AudioFocusManager(context).apply {
        // A permanent loss pauses and clears the resume flag, so a later gain does not restart
        // playback. Transient losses set the flag only if something was actually playing, so a
        // gain resumes exactly those sessions and leaves a paused player paused.
        setAudioFocusCallback(object : AudioFocusManager.AudioFocusCallback {
            override fun onAudioFocusGained() {
                // 获得音频焦点后，如果之前是播放状态则恢复播放
                if (wasPlayingWhenLostFocus) {
                    exoPlayer.play()
                    wasPlayingWhenLostFocus = false
                }
            }

            override fun onAudioFocusLoss() {
                // 失去音频焦点，暂停播放
                wasPlayingWhenLostFocus = false
                exoPlayer.pause()
            }

            override fun onAudioFocusLossTransient() {
                // 短暂失去音频焦点，暂停播放并记录状态
                if (exoPlayer.isPlaying) {
                    wasPlayingWhenLostFocus = true
                    exoPlayer.pause()
                }
            }

            override fun onAudioFocusLossTransientCanDuck() {
                // 可以降低音量，这里选择暂停播放
                if (exoPlayer.isPlaying) {
                    wasPlayingWhenLostFocus = true
                    exoPlayer.pause()
                }
            }
        })
    }}

    // 状态变量
    private var wasPlayingWhenLostFocus = false

    // 播放状态相关的 StateFlow
    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    /**
     * Mirrors the player's state machine and is written only from
     * playerListener.onPlaybackStateChanged, so it stays IDLE until the player is built and
     * prepared.
     */
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    /**
     * Holds the last isPlaying value the player reported; onIsPlayingChanged compares the old
     * value with the new one to decide whether its side effects run.
     */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Set both by loadAndPlay and by media item transitions, and cleared by stop().
     */
    private val _currentMediaItem = MutableStateFlow<MediaItem?>(null)
    val currentMediaItem: StateFlow<MediaItem?> = _currentMediaItem.asStateFlow()

    // 播放器监听器
    private val playerListener = object : Player.Listener {
        // The tracker gets a speed and position snapshot on every callback, even a repeated value;
        // everything else runs only on a real flip. A flip to playing may start song pre-caching
        // and cover caching (each behind its setting) and posts a song-changed event from an IO
        // coroutine; both directions then notify listeners and switch the notification between its
        // playing and paused forms.
        @SuppressLint("UnsafeOptInUsageError")
        override fun onIsPlayingChanged(playing: Boolean) {
            val wasPlaying = _isPlaying.value
            _isPlaying.value = playing

            Log.d("PlayController", "播放状态变化: $wasPlaying -> $playing, " +
                    "上报计时器: $lastPlaytimeLogTimeSeconds, " +
                    "累计时长: ${playtimeTracker.getAccumulatedPlaytimeMs()}ms")

            playtimeTracker.updatePlaybackState(
                isPlaying = playing,
                playbackSpeed = exoPlayer.playbackParameters.speed,
                currentPositionMs = exoPlayer.currentPosition
            )

            // 只在播放状态真正改变时处理
            if (wasPlaying != playing) {
                // 当开始播放时，预缓存下一首歌曲和当前播放封面
                if (playing) {
                    // 预缓存下一首歌曲
                    if (SettingsManager.isSongCacheEnabled) {
                        // Cancels any earlier pre-cache batch before starting a new one, so
                        // resuming after a pause rebuilds the window from the current song.
                        cacheNextSongsAsync()
                    }
                    // 缓存当前播放封面
                    if (SettingsManager.isCoverCacheEnabled) {
                        // The current audio is looked up inside an IO coroutine, off the callback
                        // thread; a null result skips cover caching.
                        CoroutineScope(Dispatchers.IO).launch {
                            AudioDataManager.getCurrentPlayingAudio(context)?.let { currentAudio ->
                                cacheCurrentCover(currentAudio)
                            }
                        }
                    }

                    // 发送歌曲变化事件
                    CoroutineScope(Dispatchers.IO).launch {
                        // Any failure while reading the current audio or emitting the event is
                        // swallowed, so this start then sends no song-changed event.
                        try {
                            AudioDataManager.getCurrentPlayingAudio(context)?.let { currentAudio ->
                                PlaybackEventBus.emitSongChanged(
                                    songId = currentAudio.song_id,
                                    route = currentAudio.song_route,
                                    songName = currentAudio.song_name
                                )
                            }
                        } catch (e: Exception) {
                            // 忽略异常
                        }
                    }
                }

                // 通知所有监听器播放状态变化
                playbackStateListeners.forEach { listener ->
                    try {
                        listener.onPlaybackStateChanged(playing)
                    } catch (e: Exception) {
                        // 忽略监听器异常
                    }
                }

                // 更新通知
                try {
                    // 获取当前音乐信息
                    if (playing) {
                        // getCurrentMusicInfo returns placeholder text on any exception, so a
                        // notification is still sent; the surrounding catch guards the
                        // notification calls themselves.
                        val (title, artist, imageUrl) = getCurrentMusicInfo()
                        musicNotification.sendNotification(title, artist, imageUrl, true)
                        // 开始播放
                        musicNotification.startPlay(null)
                    } else {
                        val (title, artist, imageUrl) = getCurrentMusicInfo()
                        musicNotification.sendNotification(title, artist, imageUrl, false)
                        // 暂停播放
                        musicNotification.pausePlayback(exoPlayer)
                    }
                } catch (e: Exception) {
                    // 忽略通知更新异常
                }
            }
        }

        // Every transition opens a fresh reporting window: the log timestamp is reset, both report
        // baselines go to 0, and the tracker is reset and restarted, so time from the previous
        // song is never counted in the next song's upload.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            _currentMediaItem.value = mediaItem

            // 重置上报计时器
            lastPlaytimeLogTimeSeconds = System.currentTimeMillis() / 1000
            lastReportedPlaytimeMs = 0L
            lastReportedAccumulatedPlaytimeMs = 0L

            playtimeTracker.resetPlaytime(true)
            playtimeTracker.startTracking()

            playbackStateListeners.forEach {
                try {
                    it.onMediaItemChanged(mediaItem)
                } catch (e: Exception) {
                    // 忽略监听器异常
                }
            }
        }

        // Maps Media3's integer states onto the local enum; any value outside the four known ones
        // is treated as IDLE.
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    _playbackState.value = PlaybackState.IDLE
                }
                Player.STATE_BUFFERING -> {
                    _playbackState.value = PlaybackState.BUFFERING
                }
                Player.STATE_READY -> {
                    _playbackState.value = PlaybackState.READY
                }
                Player.STATE_ENDED -> {
                    // ENDED hands off to PlaybackNavigator to start the next song.
                    _playbackState.value = PlaybackState.ENDED
                    handlePlaybackEnded()
                }
                else -> {
                    _playbackState.value = PlaybackState.IDLE
                }
            }
        }

        // The state flow is not changed here; after an error the player reports IDLE through
        // onPlaybackStateChanged.
        override fun onPlayerError(error: PlaybackException) {
            handlePlaybackError(error)
        }
    }

    // 集成的锁播放时长统计器
    private val playtimeTracker by lazy {
        // The shared tracker is fetched lazily, so this controller registers as its listener on
        // first access, not at construction.
        MusicPlaytimeTracker.getInstance(context).apply {
            addListener(this@PlayController)
        }
    }

    // 用于记录上次实际上报的时间戳
    private var lastReportedPlaytimeMs: Long = 0
    /**
     * Both baselines always move together to the same value (0 on a new song, the accumulated time
     * on a report), so the threshold check and the reported increment start from the same point.
     */
    private var lastReportedAccumulatedPlaytimeMs: Long = 0

    private var currentSessionPlaytimeMs: Long = 0
    private var lastPlaytimeMs: Long = 0

    private var lastPlaytimeLogTimeSeconds: Long = System.currentTimeMillis() / 1000

    // ExoPlayer 实例
    private val exoPlayer: ExoPlayer by lazy {
        // Built on first use because it needs mediaSourceFactory, which is declared further down;
        // init must therefore never touch exoPlayer. The listener is attached here, so the player
        // reports to playerListener from the start, and seek back and forward steps are 5 s.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setSeekBackIncrementMs(5000L) // 快退5秒
            .setSeekForwardIncrementMs(5000L) // 快进5秒
            .build()
            .also { player ->
                // 添加播放器监听器（在播放器创建时自动注册）
                player.addListener(playerListener)

                // 设置默认参数
                player.setPlaybackSpeed(1.0f) // 默认播放速度
            }
    }

    // 添加 BroadcastReceiver 来处理音频输出设备变化
    private val audioBecomingNoisyReceiver = object : BroadcastReceiver() {
        // Android sends this broadcast when audio is about to move to the speaker, for example
        // when headphones are unplugged. Pausing through pause() instead of the player keeps the
        // tracker in step.
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                // 音频输出设备变化（如拔出耳机），应该暂停播放
                Log.d("PlayController", "音频输出设备变化，暂停播放")

                // 如果是正在播放，则暂停
                if (exoPlayer.isPlaying) {
                    pause()
                }
            }
        }
    }

    /**
     * Runs during construction, before audioCache and the data-source factories below are
     * initialised, so it must not depend on them.
     */
    init {
        // 注册音频输出设备变化监听
        registerAudioBecomingNoisyReceiver()
    }

    // 注册 BroadcastReceiver
    private fun registerAudioBecomingNoisyReceiver() {
        // A registration failure is logged and otherwise ignored; playback still works, but
        // unplugging no longer pauses it.
        try {
            val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            context.registerReceiver(audioBecomingNoisyReceiver, filter)
            Log.d("PlayController", "音频输出设备变化监听已注册")
        } catch (e: Exception) {
            Log.e("PlayController", "注册音频输出设备变化监听失败: ${e.message}")
        }
    }

    // 取消注册 BroadcastReceiver
    private fun unregisterAudioBecomingNoisyReceiver() {
        // Called from release(); unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is caught and logged here.
        try {
            context.unregisterReceiver(audioBecomingNoisyReceiver)
            Log.d("PlayController", "音频输出设备变化监听已取消注册")
        } catch (e: Exception) {
            Log.e("PlayController", "取消注册音频输出设备变化监听失败: ${e.message}")
        }
    }

    // 音频缓存
    private val audioCache: SimpleCache = SimpleCache(
        File(context.cacheDir, "audio_cache"),
        LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024), // 100MB缓存
    )

    /**
     * HTTP source used beneath the cache: 15 s connect and read timeouts, redirects allowed
     * between http and https, and the same fixed headers on every request.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
        // 基本连接设置
        setConnectTimeoutMs(15000)
        setReadTimeoutMs(15000)
        setAllowCrossProtocolRedirects(true)

        // 设置请求头
        setDefaultRequestProperties(
            mapOf(
                "User-Agent" to "RCloud-Music-Player/1.0",
                "Accept" to "*/*",
                "Connection" to "keep-alive"
            )
        )
    }

    // 缓存数据源工厂
    private val cacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(audioCache)
        .setUpstreamDataSourceFactory(httpDataSourceFactory)
        .setCacheWriteDataSinkFactory(null)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    private val dataSourceFactory: DefaultDataSource.Factory = DefaultDataSource.Factory(context, cacheDataSourceFactory)

    // 媒体源工厂
    private val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

    //音乐通知管理
    private val musicNotification by lazy {
        // Created on first use; creation starts progress updates against exoPlayer, so it also
        // builds the player if that has not happened yet. Ops arrive by string name: "上一首" and
        // "ACTION_WIRED_PREV" call playPrevious, "下一首" calls playNext, both with errors swallowed.
        // "暂停" and "播放" go through this controller, "点赞" does nothing, and any other op is
        // ignored.
        MusicNotification(context).apply {
            // 启动进度更新
            startProgressUpdates(exoPlayer)
            // 设置音频会话回调
            setmAudSessCbReceiver(object : MusicNotification.mAudSessCbListener {
                override fun onAudioSessionHook(op: String) {
                    when(op){
                        "上一首" -> {
                            try {
                                PlaybackNavigator.playPrevious(context)
                            } catch (e: Exception) {
                                // 忽略异常
                            }
                        }
                        "暂停" -> {
                            // Goes through pause() so the playtime tracker is told as well as the
                            // player.
                            pause()
                        }
                        "播放" -> {
                            // 检查播放器是否有媒体项，如果没有则重新加载
                            if (exoPlayer.currentMediaItem == null) {
                                // 重新加载并播放存储的信息
                                MusicInfoManager.restoreAndPlayStoredSong(context)
                            } else {
                                // When the player holds no media item, the stored song is restored
                                // instead of calling play(), because play() does nothing unless
                                // the player is READY.
                                play()
                            }
                        }
                        "下一首" -> {
                            try {
                                PlaybackNavigator.playNext(context)
                            } catch (e: Exception) {
                                // 忽略异常
                            }
                        }
                        "点赞" ->{}
                        // 线控上一首
                        "ACTION_WIRED_PREV" ->{
                            try {
                                PlaybackNavigator.playPrevious(context)
                            } catch (e: Exception) {
                                // 忽略异常
                            }
                        }
                    }
                }
            })
        }
    }

    // 管理多个协程Job
    private val cacheJobs: MutableList<Job> = java.util.Collections.synchronizedList(mutableListOf<Job>())

    // 单例实例
    companion object {
        /** Progress callback of the batch cover caching: logs how many covers are done. */
        @JvmStatic
        fun onCoverCacheProgress(current: Int, total: Int) {
            Log.d("ImageCache", "封面缓存进度: $current/$total")
        }

        // Holds only the application context, so the static reference does not pin an Activity.
        // @Volatile lets the unlocked first read in getInstance see a fully built instance.
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: PlayController? = null

        // Double-checked locking: the fast path returns an existing instance without locking, and
        // the check is repeated inside the lock, so two racing callers still build only one
        // controller and one SimpleCache. A context passed on later calls is ignored.
        fun getInstance(context: Context): PlayController {
            return INSTANCE?: synchronized(this) {
                val instance = INSTANCE?: PlayController(context.applicationContext).also {
                    INSTANCE = it
                }
                instance
            }
        }

    }

    /**
     * 通过媒体项加载并播放（推荐方式）
     */
    fun loadAndPlay(mediaItem: MediaItem) {
        // If other apps may not play alongside, focus must already be held or be granted; a
        // refused request returns silently without loading anything. The item then replaces
        // whatever was loaded and is prepared and started. The reporting window is reset only if
        // the item has a non-empty mediaId. Exceptions are logged and swallowed, so callers get no
        // failure signal.
        try {
            // 只有在不允许其他应用播放时，才请求音频焦点
            if (!SettingsManager.isAllowOtherPlayEnabled) {
                // 检查是否已经持有音频焦点
                if (audioFocusManager.hasAudioFocus()) {
                    // 已经持有音频焦点，直接继续播放
                } else {
                    // 请求音频焦点 - 避免中断当前播放
                    val focusGranted = audioFocusManager.requestAudioFocus(false)
                    if (!focusGranted) {
                        return
                    }
                }
            }

            // setMediaSource replaces the whole playlist with this one source, so the repeat and
            // shuffle modes act on a single item.
            val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
            exoPlayer.setMediaSource(mediaSource)
            exoPlayer.prepare()
            exoPlayer.play()
            _currentMediaItem.value = mediaItem

            // 开始新的播放时间统计
            if (!mediaItem.mediaId.isNullOrEmpty()) {
                playtimeTracker.resetPlaytime(true)
                // 重置上报记录
                lastPlaytimeLogTimeSeconds = System.currentTimeMillis() / 1000
                lastReportedPlaytimeMs = 0
                lastReportedAccumulatedPlaytimeMs = 0
                playtimeTracker.startTracking()
            }
        } catch (e: Exception) {
            Log.e("PlayController", "loadAndPlay 异常: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * 便捷方法：通过URL加载并播放
     */
    fun play(url: String) {
        try {
            val uri = when {
                url.startsWith("http") -> Uri.parse(url)
                url.startsWith("file://") -> Uri.parse(url)
                url.startsWith("/") -> Uri.parse("file://$url")
                else -> Uri.parse(url) // 兼容其他格式
            }

            // 生成mediaId
            val mediaId = when {
                url.startsWith("http") -> {
                    // 对于HTTP URL，从查询参数中提取muid作为标识
                    val muidRegex = """muid=([^&]+)""".toRegex()
                    // Example: an http string whose query holds muid=42&q=1 gets mediaId 42.
                    // Without a muid parameter the whole string is used, so the id for http input
                    // is never empty.
                    muidRegex.find(url)?.groupValues?.get(1) ?: url
                }
                url.startsWith("file://") || url.startsWith("/") -> {
                    // 对于本地文件，提取文件名
                    val lastSlashIndex = url.lastIndexOf("/")
                    // A path ending in '/' yields an empty id, and loadAndPlay then skips the
                    // playtime reset.
                    if (lastSlashIndex != -1) {
                        url.substring(lastSlashIndex + 1)
                    } else {
                        url
                    }
                }
                else -> url
            }

            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaId(mediaId)
                .build()

            loadAndPlay(mediaItem)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 播放
     */
    fun play() {
        // 检查播放器是否准备好
        if (exoPlayer.playbackState == Player.STATE_READY) {
            // 检查是否允许其他应用播放，只有在不允许时才请求音频焦点
            if (!SettingsManager.isAllowOtherPlayEnabled) {
                // 检查是否已经持有音频焦点
                if (audioFocusManager.hasAudioFocus()) {
                    // 已经持有音频焦点，直接继续播放
                    exoPlayer.play()
                    // 确保播放时间统计已启动
                    if (!playtimeTracker.isTracking) {
                        // Starts the tracker only if it is not already tracking, so resuming keeps
                        // the time already accumulated for the current song.
                        playtimeTracker.startTracking()
                    }
                    playtimeTracker.updatePlaybackState(
                        isPlaying = true,
                        playbackSpeed = exoPlayer.playbackParameters.speed,
                        currentPositionMs = exoPlayer.currentPosition
                    )
                } else {
                    // 请求音频焦点 - 避免中断当前播放
                    val focusGranted = audioFocusManager.requestAudioFocus(false)
                    // A refused focus request leaves the player paused, with no callback and no
                    // error.
                    if (focusGranted) {
                        exoPlayer.play()
                        // 确保播放时间统计已启动
                        if (!playtimeTracker.isTracking) {
                            playtimeTracker.startTracking()
                        }
                        playtimeTracker.updatePlaybackState(
                            isPlaying = true,
                            playbackSpeed = exoPlayer.playbackParameters.speed,
                            currentPositionMs = exoPlayer.currentPosition
                        )
                    }
                }
            } else {
                // 如果允许其他应用播放，直接继续播放
                exoPlayer.play()
                // 确保播放时间统计已启动
                if (!playtimeTracker.isTracking) {
                    playtimeTracker.startTracking()
                }
                // This branch and the two above run only when the player is READY. In IDLE,
                // BUFFERING or ENDED, play() does nothing at all, which is why the notification's
                // play op restores a song when no item is loaded.
                playtimeTracker.updatePlaybackState(
                    isPlaying = true,
                    playbackSpeed = exoPlayer.playbackParameters.speed,
                    currentPositionMs = exoPlayer.currentPosition
                )
            }
        }
    }

    /**
     * 暂停
     */
    fun pause() {
        // Works in any player state; the tracker's snapshot uses the position at the moment of
        // pausing.
        exoPlayer.pause()
        playtimeTracker.updatePlaybackState(
            isPlaying = false,
            playbackSpeed = exoPlayer.playbackParameters.speed,
            currentPositionMs = exoPlayer.currentPosition
        )
    }

    /**
     * 停止播放
     */
    fun stop() {
        // Moves the player to IDLE, so play() (which needs READY) does nothing until something
        // prepares the player again. The tracker stops and audio focus is given up.
        exoPlayer.stop()
        _currentMediaItem.value = null
        playtimeTracker.stopTracking()

        // 释放音频焦点
        audioFocusManager.abandonAudioFocus()
    }

    /**
     * 跳转到指定位置
     */
    fun seekTo(position: Long) {
        // The tracker gets the requested position and the playing flag read before the seek.
        val wasPlaying = exoPlayer.isPlaying
        exoPlayer.seekTo(position)

        // 更新播放状态
        playtimeTracker.updatePlaybackState(
            isPlaying = wasPlaying,
            playbackSpeed = exoPlayer.playbackParameters.speed,
            currentPositionMs = position
        )

        // 如果之前在播放，确保继续播放
        if (wasPlaying) {
            // Plays directly on the player, bypassing the focus checks in play().
            exoPlayer.play()
        }
    }

    /**
     * 设置播放速度
     */
    fun setPlaybackSpeed(speed: Float) {
        // Example: 3.0 becomes 2.5 and 0.1 becomes 0.25; the tracker receives the clamped value,
        // so its accounting matches the actual rate.
        val clampedSpeed = speed.coerceIn(0.25f, 2.5f)
        exoPlayer.setPlaybackSpeed(clampedSpeed)
        playtimeTracker.updatePlaybackState(
            isPlaying = exoPlayer.isPlaying,
            playbackSpeed = clampedSpeed,
            currentPositionMs = exoPlayer.currentPosition
        )
    }

    /**
     * 设置重复模式
     */
    fun setRepeatMode(repeatMode: Int) {
        // Takes a Player.REPEAT_MODE_* value. Modes that loop the current item keep the player
        // from reaching ENDED, so the automatic next song in handlePlaybackEnded does not run.
        exoPlayer.repeatMode = repeatMode
    }

    /**
     * 设置随机播放
     */
    fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        // Acts on the player's own playlist, which loadAndPlay sets to a single item.
        exoPlayer.shuffleModeEnabled = shuffleModeEnabled
    }

    /**
     * 设置音量
     */
    fun setVolume(volume: Float) {
        // Out-of-range input is clamped: 1.4 becomes 1.0 and -0.2 becomes 0.
        exoPlayer.volume = volume.coerceIn(0f, 1f)
    }

    // 播放状态监听器管理
    fun addPlaybackStateListener(listener: PlaybackStateListener) {
        // Adding the same listener twice keeps one entry, so it is notified once per event.
        if (!playbackStateListeners.contains(listener)) {
            playbackStateListeners.add(listener)
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    fun removePlaybackStateListener(listener: PlaybackStateListener) {
        playbackStateListeners.remove(listener)
    }

    /**
     * 获取当前播放时长（毫秒）
     */
    fun getAccumulatedPlaytimeMs(): Long {
        // Reads straight from the shared tracker, so the value covers the current song since its
        // last reset.
        return playtimeTracker.getAccumulatedPlaytimeMs()
    }

    /**
     * 获取当前播放时长（秒）
     */
    fun getAccumulatedPlaytimeSeconds(): Long {
        return playtimeTracker.getAccumulatedPlaytimeSeconds()
    }

    /**
     * 获取格式化的播放时长
     */
    fun getFormattedPlaytime(): String {
        return playtimeTracker.getFormattedPlaytime()
    }

    /**
     * 重置播放时长统计
     */
    fun resetPlaytime() {
        playtimeTracker.resetPlaytime()
    }

    /**
     * 实现PlaytimeListener接口
     */
    override fun onPlaytimeUpdated(accumulatedTimeMs: Long, intervalTimeMs: String) {
        // 计算当前音频总时长
        val totalDuration = exoPlayer.duration

        // 上报间隔计算
        val requiredInterval = if (totalDuration > 0) {
            // 上报间隔 = 总时长/2 - 10秒，最少30秒
            val baseInterval = totalDuration / 2 - 10000
            // 确保间隔不会小于30秒
            maxOf(baseInterval, 30000L)
        } else {
            // 默认最小间隔2分钟 (30秒 * 4)
            30000L * 4
        }

        // 检查是否到了上报时间
        if (accumulatedTimeMs - lastReportedAccumulatedPlaytimeMs >= requiredInterval) {
            // 获取当前歌曲信息
            val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
            // Reached only once accumulated time has grown by at least requiredInterval since the
            // last report. requiredInterval is half the track length minus 10 s with a 30 s floor,
            // or 120 s while the player reports no positive duration. Examples: a 240000 ms track
            // needs 110000 ms; a 60000 ms track gives 20000 ms, raised to 30000 ms.
            val songId = currentAudio?.song_id ?: "未知"
            val songRoute = currentAudio?.song_route ?: "未知"

            // 计算本次播放时长（相较于上一次上报的增量）
            val currentPlayDuration = accumulatedTimeMs - lastReportedPlaytimeMs

            // Both baselines hold the same value, so the increment equals the growth that passed
            // the check; the first report on the 240 s track above might send 115000 ms.
            Log.d("PlayController", "播放时长更新: ${accumulatedTimeMs}ms - 本次增量: ${currentPlayDuration}ms - " +
                    "ID: $songId - Route: $songRoute")

            // 检查条件是否满足
            if (songId != "未知" && songRoute != "未知" && currentPlayDuration > 0) {
                // 获取用户token
                val userToken = LocalUserManager.getInstance(context).getUserToken()

                // If the song id or route fell back to the 未知 placeholder, the increment is not
                // positive or no token is stored, the baselines do not move. The next update then
                // tries again with a larger increment.
                if (userToken.isNotEmpty()) {
                    // 检查总时长是否有效
                    val totalPlaytime = exoPlayer.duration
                    // Duration is read again because it is sent as the total; an unknown duration
                    // skips the upload and leaves the baselines unchanged.
                    if (totalPlaytime > 0) {
                        // 更新上次上报时间戳
                        lastReportedPlaytimeMs = accumulatedTimeMs
                        lastReportedAccumulatedPlaytimeMs = accumulatedTimeMs

                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val result = DurationManager.addDuration(
                                    token = userToken,
                                    songId = songId,
                                    route = songRoute,
                                    totalDuration = totalPlaytime,
                                    thisTime = currentPlayDuration
                                )

                                if (result.isSuccess) {
                                    val response = result.getOrThrow()
                                    Log.d("PlayController", "上报成功: status=${response.status}, message=${response.message}")

                                    // 本地更新
                                    val operSixteen = (currentPlayDuration/1000).toInt()
                                    // The increment is added locally in whole seconds, truncated:
                                    // 115000 ms adds 115, and 999 ms adds 0.
                                    val currentTime = LocalUserManager.getInstance(context).listenDuration
                                    LocalUserManager.getInstance(context).updateListenDuration(currentTime + operSixteen)

                                    // The event is emitted from the main dispatcher, outside the
                                    // IO coroutine that did the upload.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        UserEventBus.emitListenDurationUpdated(value = true)
                                    }
                                }

                                // A failure result is only logged; exceptions thrown by the call
                                // itself are caught below.
                                result.onFailure { exception ->
                                    Log.e("PlayController", "上报失败: ${exception.message}")
                                }
                            } catch (e: Exception) {
                                Log.e("PlayController", "上报失败: ${e.message}")
                            }
                        }
                    } else {
                        Log.d("PlayController", "无效，跳过上报: totalDuration=$totalPlaytime")
                    }
                }
            }
        }
    }

    /**
     * Only logged; tracking is started and stopped by play, pause, stop and media item
     * transitions.
     */
    override fun onTrackingStateChanged(isTracking: Boolean) {
        Log.d("PlayController", "追踪状态变化: $isTracking")
    }

    // 位置更新定时器（当前为空实现）
    private fun startPositionUpdateTimer() {
    }

    /**
     * 获取当前播放位置
     */
    fun getCurrentPosition(): Long {
        return exoPlayer.currentPosition
    }

    /**
     * 获取总时长
     */
    fun getDuration(): Long {
        // Returns the player's raw value, which is a negative unset constant until the duration is
        // known.
        return exoPlayer.duration
    }

    /**
     * 获取当前播放速度
     */
    fun getPlaybackSpeed(): Float {
        return exoPlayer.playbackParameters.speed
    }

    /**
     * 检查是否正在播放
     */
    fun isCurrentlyPlaying(): Boolean {
        return exoPlayer.isPlaying
    }

    /**
     * 获取播放器实例（用于UI绑定）
     */
    fun getPlayer(): Player {
        // Exposes the live player for UI binding; calls made on it directly bypass this
        // controller's focus and tracker handling.
        return exoPlayer
    }

    /**
     * 处理播放结束事件
     */
    private fun handlePlaybackEnded() {
        // Errors from the navigator are swallowed; if it fails, the player stays ENDED.
        try {
            // 播放下一首歌曲
            PlaybackNavigator.playNext(context)
        } catch (e: Exception) {
        }
    }

    /**
     * 处理播放错误事件
     */
    private fun handlePlaybackError(error: PlaybackException) {
        // With auto-next on, asks QueueManager for the song that follows the current one under the
        // active mode, saves it as the current audio, refreshes the stored info and starts it
        // through MusicInfoManager. With the setting off, or with no current or next song, the
        // error is only logged. Exceptions raised during this handling are caught and logged.
        try {
            // 当出错时播放下一首歌曲
            if (SettingsManager.isAutoNextOnFailureEnabled ) {
                // 安全地获取当前播放音频信息并尝试播放下一首
                val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
                if (currentAudio != null) {
                    // 直接调用 QueueManager 来实现自动切歌
                    val nextItem = QueueManager.getInstance(context).getNextSongByMode(currentAudio.localId)
                    if (nextItem != null) {
                        // 更新当前音频数据
                        AudioDataManager.saveCurrentAudio(
                            context,
                            nextItem.localId,
                            nextItem.songId,
                            nextItem.songName,
                            nextItem.route,
                            nextItem.songArtist
                        )

                        // 刷新音乐信息
                        MusicInfoManager.updateMusicInfo(context)

                        // 播放当前音乐
                        MusicInfoManager.playCurrentMusic(context)
                        Log.d("PlayController", "播放失败，自动切换到下一首: ${nextItem.songName}")
                    } else {
                        Log.e("PlayController", "播放失败且无法获取下一首: ${error.message}")
                    }
                } else {
                    Log.e("PlayController", "播放失败且无法获取当前音频: ${error.message}")
                }
            } else {
                Log.e("PlayController", "播放失败: ${error.message}")
            }
        } catch (e: Exception) {
            Log.e("PlayController", "处理播放错误时发生异常: ${e.message}")
        }
    }

    /**
     * 发送音乐通知
     */
    fun sendMusicNotification() {
        // Rebuilds the notification from the stored song info and the player's real isPlaying
        // value; any error, including one raised while sending, is swallowed.
        try {
            // 获取当前音乐信息
            val (title, artist, imageUrl) = getCurrentMusicInfo()
            // 获取当前播放状态
            val isPlaying = isCurrentlyPlaying()
            // 发送通知
            musicNotification.sendNotification(title, artist, imageUrl, isPlaying)
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * 获取当前音乐信息
     */
    private fun getCurrentMusicInfo(): Triple<String, String, String> {
        // Returns (title, artist, image) for the notification. The image is the cached cover file
        // path when ImageCacheManager has one, otherwise a network cover link for the cool and
        // cloud routes, otherwise an empty string. No current audio, or any exception, yields
        // 未知歌曲/未知歌手 with no image.
        return try {
            val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
            if (currentAudio != null) {
                // 优先获取缓存封面路径
                val cachedPath = ImageCacheManager.getInstance(context).getCacheFilePath(
                    currentAudio.song_route, 
                    currentAudio.song_id
                )
                val imageUrl = cachedPath ?: run {
                    // 如果没有缓存，使用网络链接
                    when (currentAudio.song_route) {
                        "cool" -> MiddleOut.coverPicLink(currentAudio.song_id, 0, "cool")
                        "cloud" -> MiddleOut.coverPicLink(currentAudio.song_id, 1, "cloud")
                        else -> ""
                    }
                }
                Triple(
                    currentAudio.song_name,
                    currentAudio.song_artist,
                    imageUrl
                )
            } else {
                Triple("未知歌曲", "未知歌手", "")
            }
        } catch (e: Exception) {
            Triple("未知歌曲", "未知歌手", "")
        }
    }

    /**
     * 缓存当前及后续歌曲
     */
    private fun cacheNextSongsAsync() {
        // 取消之前的所有缓存任务
        val cacheJobCount = cacheJobs.size
        // Iterating a synchronizedList needs the list's own lock, so cancelling and clearing
        // happen inside it. Cancelling the earlier outer job also cancels the per-song jobs
        // launched inside it, because those are its children.
        synchronized(cacheJobs) {
            cacheJobs.forEach { job ->
                job.cancel()
            }
            cacheJobs.clear()
        }

        // The outer job loads the current audio and the queue, takes a window of up to six songs
        // and drops those already downloaded or cached. It builds a play link for each remaining
        // song and launches one child job per song.
        val cacheJob = CoroutineScope(Dispatchers.IO).launch {// 后台处理
            try {

                // 获取当前播放的音频信息
                val currentAudio = AudioDataManager.getCurrentPlayingAudio(context) ?: return@launch

                // 队列状态
                val queueItems = QueueManager.getInstance(context).loadFromLocalFile().let { queue ->
                    if (queue.isNotEmpty()) {
                        // 从当前播放位置开始，取最近6首（当前+后5首）
                        val currentIndex = queue.indexOfFirst { it.localId == currentAudio.localId }
                        // Example: with a queue of 10 and the current song at index 7, the window
                        // holds indexes 7, 8 and 9; at index 2 it holds 2 through 7.
                        if (currentIndex >= 0) {
                            val startIndex = currentIndex
                            queue.drop(startIndex).take(6) // 当前歌曲+后5首用于歌曲缓存
                        } else {
                            // 如果当前播放的歌曲不在队列中，则只使用当前音频信息
                            listOf(currentAudio)
                        }
                    } else {
                        // 如果队列为空，则只使用当前音频信息
                        listOf(currentAudio)
                    }
                }

                // 缓存管理器
                val cacheManager = MusicDiskCache.getInstance(context)

                // 准备歌曲缓存任务映射（键格式：route:songId）
                val songTasksMap = mutableMapOf<String, String>()

                // The list holds either QueueItem entries or the single AudioData fallback, so
                // each field is read through a type check; any other type fails the cast and ends
                // the batch in the catch below.
                queueItems.forEachIndexed { index, queueItem ->
                    val songId = when (queueItem) {
                        is AudioDataManager.AudioData -> queueItem.song_id
                        else -> (queueItem as QueueManager.QueueItem).songId
                    }

                    val route = when (queueItem) {
                        is AudioDataManager.AudioData -> queueItem.song_route
                        else -> (queueItem as QueueManager.QueueItem).route
                    }

                    val songName = when (queueItem) {
                        is AudioDataManager.AudioData -> queueItem.song_name
                        else -> (queueItem as QueueManager.QueueItem).songName
                    }

                    // 缓存键格式：route:songId
                    val cacheKey = "$route:$songId"

                    // Blocks this IO worker until the download lookup finishes; a lookup error
                    // counts as not downloaded, so the song may still be cached.
                    val isDownloaded = runBlocking {
                        try {
                            val musicPath = MusicDownloader.getDownloadMusicPath(
                                context = context,
                                songId = songId,
                                route = route
                            )
                            musicPath != null
                        } catch (e: Exception) {
                            false
                        }
                    }

                    // 检查文件是否已缓存（统一使用 cacheManager）或已下载
                    if (isDownloaded || cacheManager.isCachedAndValid(cacheKey)) {
                        // Returns from this item's lambda only; the loop continues with the next
                        // song.
                        return@forEachIndexed
                    }

                    // 根据来源决定缓存用的质量级别
                    val qualityLevel = when (route) {
                        "cool" -> "192kmp3"
                        "cloud" -> "exhigh"
                        else -> null
                    }

                    // Only the cool and cloud routes have a quality level; other routes are
                    // skipped.
                    if (qualityLevel == null) {
                        return@forEachIndexed
                    }

                    // 生成音频链接
                    val audioUrl = when (route) {
                        "cool" -> {
                            MiddleOut.playUrlLink(songId, qualityLevel, "cool")
                        }
                        "cloud" -> {
                            MiddleOut.playUrlLink(songId, qualityLevel, "cloud")
                        }
                        else -> ""
                    }
                    // Keys have the form route:songId, for example cloud:123, so a song that
                    // appears twice in the window is queued once.
                    if (audioUrl.isNotEmpty()) {
                        songTasksMap[cacheKey] = audioUrl
                    }
                }
                // 执行歌曲缓存任务
                if (songTasksMap.isNotEmpty()) {
                    // 跟踪进度计数
                    var successCount = 0
                    var failCount = 0
                    // The counters are shared by every child callback in this batch; the
                    // completion line is logged when successes plus failures reach the number of
                    // queued songs.
                    val totalCount = songTasksMap.size

                    // 逐个缓存并跟踪进度
                    songTasksMap.forEach { (cacheKey, audioUrl) ->
                        // 创建缓存任务
                        val cacheTaskJob = launch {
                            // Each child passes a one-entry map to MusicDiskCache and counts the
                            // result in its callback.
                            cacheManager.cacheSingleAsync(mapOf(cacheKey to audioUrl)) { result ->
                                when (result) {
                                    is MusicDiskCache.CacheResult.Success -> {
                                        successCount++
                                        if (successCount + failCount >= totalCount) {
                                            Log.d("PlayController", "批量缓存完成: 成功 $successCount 首, 失败 $failCount 首")
                                        }
                                    }
                                    is MusicDiskCache.CacheResult.Error -> {
                                        failCount++
                                        if (successCount + failCount >= totalCount) {
                                            Log.d("PlayController", "批量缓存完成: 成功 $successCount 首, 失败 $failCount 首")
                                        }
                                    }
                                }
                            }
                        }
                        // Child jobs are registered too, so the next call also cancels them one by
                        // one.
                        cacheJobs.add(cacheTaskJob)
                    }
                }

            } catch (e: Exception) {
                // Any exception in the outer job ends the batch with one log line; a
                // CancellationException from a cancelled job is also an Exception and is logged
                // here.
                Log.e("PlayController","批量缓存异常: ${e.message}", e)
            }
        }
        cacheJobs.add(cacheJob)
    }
    /**
     * 缓存并持久化当前播放的封面
     * @param currentAudio 当前播放的音频数据
     */
    private suspend fun cacheCurrentCover(currentAudio: AudioDataManager.AudioData) {
        // Uses the same window as song pre-caching (the current song plus up to five after it),
        // but for covers; if the queue is empty or does not contain the current song, only the
        // current audio is used.
        try {
            // 获取队列状态
            val coverItems = QueueManager.getInstance(context).loadFromLocalFile().let { queue ->
                if (queue.isNotEmpty()) {
                    // 从当前播放位置开始，取最近6首（当前+后5首）用于封面缓存
                    val currentIndex = queue.indexOfFirst { it.localId == currentAudio.localId }
                    if (currentIndex >= 0) {
                        queue.drop(currentIndex).take(6)
                    } else {
                        // 如果当前播放的歌曲不在队列中，则只使用当前音频信息
                        listOf(currentAudio)
                    }
                } else {
                    // 如果队列为空，则只使用当前音频信息
                    listOf(currentAudio)
                }
            }

            val cacheManager = ImageCacheManager.getInstance(context)
            
            // 准备批量缓存任务列表：(URL, route, songId)
            val preloadTasks = coverItems.mapNotNull { queueItem ->
                val songId = when (queueItem) {
                    is AudioDataManager.AudioData -> queueItem.song_id
                    else -> (queueItem as QueueManager.QueueItem).songId
                }

                val route = when (queueItem) {
                    is AudioDataManager.AudioData -> queueItem.song_route
                    else -> (queueItem as QueueManager.QueueItem).route
                }

                // Unknown routes map to null and are dropped by mapNotNull, so only cool and cloud
                // covers are requested.
                val coverUrl = when (route) {
                    "cool" -> MiddleOut.coverPicLink(songId, 0, "cool")
                    "cloud" -> MiddleOut.coverPicLink(songId, 1, "cloud")
                    else -> return@mapNotNull null
                }

                // Each task is (cover URL, route, songId); ImageCacheManager receives all of them
                // in one batch call.
                Triple(coverUrl, route, songId)
            }

            // With nothing to cache, there is no log line and no call.
            if (preloadTasks.isEmpty()) return

            Log.d("ImageCache", "开始批量缓存封面，共 ${preloadTasks.size} 张")

            // 执行批量缓存
            val result = cacheManager.cacheImages(
                imageList = preloadTasks,
                onProgress = { current, total -> onCoverCacheProgress(current, total) }
            )

            // A failure result is logged here; thrown exceptions go to the outer catch.
            result.onSuccess { results ->
                Log.d("ImageCache", "批量封面缓存完成: ${results.size} 张")
            }.onFailure { error ->
                Log.e("ImageCache", "批量封面缓存失败: ${error.message}")
            }

        } catch (e: Exception) {
            Log.e("PlayController", "批量缓存封面失败: ${e.message}")
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Each resource is released in its own try, so one failure does not stop the rest.
        // Touching a lazy member here builds it first if it was never used; creating
        // musicNotification, for instance, also builds exoPlayer.
        try {
            // 取消注册音频输出设备变化监听
            unregisterAudioBecomingNoisyReceiver()
        } catch (e: Exception) {
            // 忽略异常
        }

        try {
            // The listener is removed before the shared tracker is released, so no late playtime
            // update reaches this controller during teardown.
            playtimeTracker.removeListener(this)
            playtimeTracker.release()
        } catch (e: Exception) {
        }

        try {
            musicNotification.release()
        } catch (e: Exception) {
        }

        try {
            // After this the player must not be used; it cannot be rebuilt, because exoPlayer is a
            // lazy val that keeps the released instance.
            exoPlayer.release()
        } catch (e: Exception) {
        }

        try {
            // Releases the SimpleCache in cacheDir/audio_cache, which evicts least-recently-used
            // data beyond 100 MB. Only one SimpleCache may use a folder at a time, and the
            // singleton keeps this as the single instance.
            audioCache.release()
        } catch (e: Exception) {}
    }

    /**
     * 清除缓存
     */
    fun clearAudioCache() {
        // Removes every cached resource key by key, working from a copied key list; an error stops
        // the loop silently.
        try {
            // 清除缓存中的所有内容
            audioCache.keys.toList().forEach { key ->
                audioCache.removeResource(key)
            }
        } catch (e: Exception) {}
    }

    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Long {
        return try {
            // Bytes currently held in audioCache; any error reports 0.
            audioCache.cacheSpace
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * 允许其他应用播放的设置变化时调整音频焦点
     */
    fun onAllowOtherPlayChanged() {
        // Turning the setting on gives up focus at once. Turning it off requests focus only while
        // something is playing; a paused player waits until play() or loadAndPlay asks for focus.
        if (SettingsManager.isAllowOtherPlayEnabled) {
            // 允许其他应用播放，释放音频焦点
            if (audioFocusManager.hasAudioFocus()) {
                audioFocusManager.abandonAudioFocus()
            }
        } else {
            // 禁止其他应用播放，需要获取音频焦点
            // 检查是否已经持有音频焦点
            if (!audioFocusManager.hasAudioFocus()) {
                // 请求音频焦点 - 避免中断当前播放
                if (exoPlayer.isPlaying) {
                    // 如果当前正在播放，则重新请求焦点
                    audioFocusManager.requestAudioFocus(false)
                }
            }
        }
    }
}
