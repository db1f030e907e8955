/*
 * Holds the song currently shown by the app, fills it in from the record that AudioDataManager
 * stores, and pushes it to subscribers, lyric listeners, player views and PlayController.
 * initialize must run first: it stores the application context, and without it URL lookup returns
 * "" while cover, lyric and notification work is skipped. loadCurrentMusicInfo and
 * notifyMusicInfoChanged are the two writers of state. Each sets both state flows first and then
 * notifies subscribers; only the former also triggers lyric listeners and starts a lyric fetch.
 * generatePlayUrl picks a playable source in a fixed order: a forced network link, then the
 * downloaded file, then the disk cache, then the network link.
 */
package com.jaltaria.rcloud.manager

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.ui.RlyricView
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.utils.getDownloadMusicPath
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 音乐信息管理器 单例模式
 */
object MusicInfoManager {

    // ==================== 私有变量 ====================
    private var appContext: Context? = null

    // 使用 MutableStateFlow（StateFlow的可修改版本）
    private val _currentMusicInfo = MutableStateFlow<MusicInfo?>(null)
    /**
     * Kept in step with _currentMusicInfo by both writers: true exactly when a non-null MusicInfo
     * was stored.
     */
    private val _hasMusicInfo = MutableStateFlow(false)

    // 订阅者列表
    private val subscribers = mutableListOf<MusicInfoSubscriber>()

    /**
     * 歌曲组件 - 变量源
     */
    data class MusicInfo(
        val songName: String, //歌曲名
        val artistName: String, //歌手名
        val coverUrl: String?, //封面图片url
        val songRoute: String,
        val songId: String,
    )

    // ==================== 公共变量（只读） ====================
    fun getCurrentMusicInfo(): MusicInfo? = _currentMusicInfo.value

    /**
     * A snapshot of the flow's value; callers get no updates from it and must subscribe to learn
     * of changes.
     */
    fun hasCurrentMusicInfo(): Boolean = _hasMusicInfo.value

    /**
     * 音乐封面一键应用源
     */
    private var lastLoadedCoverUrl: String? = null
    //上一次加载的网络封面URL

    /**
     * 歌词编辑
     */
    private var lastLyricsBackgroundUrl: String? = null
    /**
     * Written by the thin-player branch of applyAllCoverBgs and cleared by resetLyricsLayoutCache.
     */
    private var lastLyricsCoverUrl: String? = null
    /**
     * Maps "route_id" keys (for example "cool_123") to the path ImageCacheManager returned.
     * Because a stored null reads the same as a missing key, songs with no cached image are looked
     * up again on every call.
     */
    private val cachedFilePathMap = mutableMapOf<String, String?>()

    /**
     * AA-内部使用工具方法
     * 清理无效的歌词组件
     */
    private fun cleanupInvalidViews() {
        // Runs before each lyric dispatch. Detached views are pruned together with the listeners
        // created for them in setupAutoLyricUpdate.
        autoUpdateViews.removeAll { view ->
            val detached = !view.isAttachedToWindow
            // The map removal returns the listener registered for this view, or null if none was,
            // and only a found listener is dropped from lyricUpdateListeners. The predicate's
            // result then removes the view from the list.
            if (detached) autoUpdateListeners.remove(view)?.let { lyricUpdateListeners.remove(it) }
            detached
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun bindPlayerToRlyricView(lyricView: RlyricView) {
        // Any failure while getting or binding the player is swallowed, and the view stays
        // unbound.
        try {
            // Before initialize has run, appContext is null and nothing is bound.
            appContext?.let { context ->
                val player = PlayController.getInstance(context).getPlayer()
                lyricView.bindToPlayer(player)
                // 同步当前歌词进度
                lyricView.post {
                    player?.let {
                        val currentPosition = it.currentPosition
                        lyricView.updateProgress(currentPosition)
                    }
                }
            }
        } catch (e: Exception) {
            // 忽略绑定失败
        }
    }

    /**
     * 注册订阅者
     */
    fun addSubscriber(subscriber: MusicInfoSubscriber) {
        // Duplicates are judged by equals and ignored. A new subscriber is sent the current state
        // at once, first onMusicInfoChanged and then onMusicInfoAvailable, which is the same order
        // notifySubscribers uses.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber)
            subscriber.onMusicInfoChanged(_currentMusicInfo.value)
            subscriber.onMusicInfoAvailable(_hasMusicInfo.value)
        }
    }

    /**
     * 移除订阅者
     */
    fun removeSubscriber(subscriber: MusicInfoSubscriber) {
        subscribers.remove(subscriber)
    }

    /**
     * 通知所有订阅者
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun notifySubscribers(info: MusicInfo?, available: Boolean) {
        // Each subscriber has its own try, so one that throws is logged and the rest are still
        // called.
        subscribers.forEach { subscriber ->
            try {
                subscriber.onMusicInfoChanged(info)
                subscriber.onMusicInfoAvailable(available)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The playback notification is sent only when real song info is present; any error from
        // PlayController is ignored.
        if (info != null && available) {
            try {
                appContext?.let { context ->
                    val instance = PlayController.getInstance(context)
                    instance.sendMusicNotification()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 是否首次启动
     */
    private var isFirstLaunch = true

    /**
     * A-播放中的歌曲信息 [miniplayer]
     * @param showToast 是否显示恢复播放的Toast
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun restoreAndPlayStoredSong(context: Context, showToast: Boolean = true) {
        // A fresh IO scope is not tied to any lifecycle, so this returns at once and the work goes
        // on after the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val playController = PlayController.getInstance(context)
                // If the controller already holds a media item, it simply resumes it, and the
                // stored record is not read.
                if (playController.currentMediaItem.value != null) {
                    // The toast shows only on the first resume with showToast set, and only then
                    // is isFirstLaunch cleared. A call with showToast=false leaves the flag true,
                    // so a later call with showToast=true still shows the toast.
                    if (isFirstLaunch && showToast) {
                        withContext(Dispatchers.Main) {
                            JaltaRiaToast.show(context, "正在恢复上次播放中")
                            playController.play()
                        }
                        isFirstLaunch = false
                    } else {
                        withContext(Dispatchers.Main) {
                            playController.play()
                        }
                    }
                    return@launch
                }
                // Fallback when the controller is empty: rebuild the state from the stored record
                // and start its URL.
                val currentPlayingAudio = AudioDataManager.getCurrentPlayingAudio(context)
                if (currentPlayingAudio != null) {
                    if (showToast) {
                        withContext(Dispatchers.Main) {
                            JaltaRiaToast.show(context, "正在恢复上次播放中")
                        }
                    }
                    // Run on Main because this call reaches subscriber and lyric-listener
                    // callbacks, which update views.
                    withContext(Dispatchers.Main) {
                        updateMusicInfo(context)
                    }
                    // Runs on the IO thread. It returns "" when the route is neither "cool" nor
                    // "cloud" or when no context is set, and then nothing is played.
                    val playUrl = generatePlayUrl(
                        currentPlayingAudio.song_id,
                        currentPlayingAudio.song_route
                    )
                    if (playUrl.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            playController.play(playUrl)

                        }
                    }
                    // Cleared even when the URL was empty or no toast was shown, so later calls
                    // skip the first-launch toast.
                    isFirstLaunch = false
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * 恢复播放状态（加载后暂停）
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun restorePlaybackState(context: Context) {
        // Setting the flag to true re-arms the toast for the next restoreAndPlayStoredSong call.
        // This method runs synchronously on the caller's thread.
        try {
            isFirstLaunch = true
            val currentPlayingAudio = AudioDataManager.getCurrentPlayingAudio(context)
            if (currentPlayingAudio != null) {
                updateMusicInfo(context)
                val playUrl = generatePlayUrl(
                    currentPlayingAudio.song_id,
                    currentPlayingAudio.song_route
                )
                if (playUrl.isNotEmpty()) {
                    val playController = PlayController.getInstance(context)
                    playController.play(playUrl)
                    // Calling play then pause loads the stored song into the player and leaves it
                    // paused at the start.
                    playController.pause()
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * 音乐控件-播放歌曲逻辑
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun playCurrentMusic(context: Context) {
        // Does nothing when there is no current info. The URL is resolved on the caller's thread,
        // and that can block in generatePlayUrl.
        getCurrentMusicInfo()?.let { info ->
            val playUrl = generatePlayUrl(info.songId, info.songRoute)
            PlayController.getInstance(context).play(playUrl)
        }
    }

    /**
     * 获取音频加载地址
     */
    fun generatePlayUrl(
        songId: String,
        songRoute: String,
        forceNetwork: Boolean = false // 是否强制使用网络URL
    ): String {
        // Returns "" until initialize has stored a context.
        val context = appContext ?: return ""
        val qualityManager = QualityManager.getInstance(context)
        val settingsManager = SettingsManager

        // 1. 优先级1：强制网络时直接请求API
        if (forceNetwork) {
            val quality = qualityManager.getQuality(songRoute)
            // Only "cool" and "cloud" map to a link; any other route yields "" and is not logged.
            return when (songRoute) {
                "cool" -> MiddleOut.playUrlLink(songId, quality, "cool")
                "cloud" -> MiddleOut.playUrlLink(songId, quality, "cloud")
                else -> ""
            }.also { url ->
                if (url.isNotEmpty()) {
                    Log.d("MusicInfoManager", "强制使用网络URL: $url")
                }
            }
        }

        // 2. 检查是否有下载路径
        val downloadPath = runBlocking {
            try {
                MusicDownloader.getDownloadMusicPath(context, songId, songRoute)
            } catch (e: Exception) {
                null
            }
        }
        if (downloadPath != null) {
            Log.d("MusicInfoManager", "播放下载音乐: $downloadPath")
            return downloadPath
        }

        // 3. 检查本地缓存
        val shouldUseLocalCache = when (songRoute) {
            "cool" -> true
            "cloud" -> true
            else -> false
        }

        if (shouldUseLocalCache) {
            // The cache key uses a colon, for example "cloud:42". It is a separate key space from
            // the underscore keys in cachedFilePathMap.
            val cacheKey = "$songRoute:$songId"
            val cachedFile = MusicDiskCache.getInstance(context).getCachedFile(cacheKey)

            // A cache entry counts only if its file still exists on disk, so a deleted file falls
            // through to the network link.
            if (cachedFile != null && cachedFile.exists()) {
                Log.d("MusicInfoManager", "播放缓存音乐: ${cachedFile.absolutePath}")
                return cachedFile.absolutePath
            }
        }

        // 4. 没有缓存，通过API获取播放URL
        val quality = qualityManager.getQuality(songRoute)

        // Same route rules as the forced branch. Reaching this point means no download and no
        // usable cache file.
        return when (songRoute) {
            "cool" -> MiddleOut.playUrlLink(songId, quality, "cool")
            "cloud" -> MiddleOut.playUrlLink(songId, quality, "cloud")
            else -> ""
        }.also { url ->
            if (url.isNotEmpty()) {
                Log.d("MusicInfoManager", "播放网络URL: $url")
            }
        }
    }

    /**
     * 赋予歌曲组件歌词索引
     */
    private fun loadLyricLinks(
        songId: String,
        songName: String,
        artistName: String,
        songRoute: String,
    ) {
        // A new LyricManager is made per call. Fetches are fire-and-forget: the success flag is
        // ignored and other routes fetch nothing.
        val manager = LyricManager()

        // 根据音乐来源决定是否需要获取并保存歌词
        appContext?.let { context ->
            when (songRoute) {
                "cool" -> {
                    // 检查cool歌词是否已存在
                    if (!manager.isLyricExists(context, songId, "cool")) {
                        // Fetches and saves only when no lyric is stored for this id and route, so
                        // repeated loads of one song do not refetch.
                        manager.getCoolLyricAndSave(context, songId, songName, artistName) { success ->
                        }
                    }
                }

                "cloud" -> {
                    // 检查cloud歌词是否已存在
                    if (!manager.isLyricExists(context, songId, "cloud")) {
                        manager.getCloudLyricAndSave(
                            context,
                            songId,
                            songName,
                            artistName
                        ) { success ->
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化
     */
    fun initialize(context: Context) {
        // The application context is kept so the singleton holds no Activity. Everything that
        // needs appContext is skipped or returns "" until this runs.
        appContext = context.applicationContext
        loadCurrentMusicInfo(context)
    }

    /**
     * 更新音乐信息（从数据库）
     */
    fun updateMusicInfo(context: Context) {
        // Same as loadCurrentMusicInfo and kept as a separate entry point. It reads the stored
        // record on the caller's thread.
        loadCurrentMusicInfo(context)
    }

    /**
     * 加载当前音乐信息（核心方法）
     */
    fun loadCurrentMusicInfo(context: Context) {
        // 从数据库获取最后一次播放的音乐信息
        val storedAudioData = AudioDataManager.getCurrentPlayingAudio(context)

        // The stored record is the only source here; the MusicInfo held in memory is replaced, not
        // merged.
        if (storedAudioData != null) {
            //生成图片
            val coverUrl = when (storedAudioData.song_route) {
                "cool" -> {
                    // Any route other than "cool" or "cloud" gets a null cover URL, and
                    // applyAllCoverBgs then loads no image for that song.
                    MiddleOut.coverPicLink(
                        storedAudioData.song_id,
                        0,
                        "cool"
                    )
                }

                "cloud" ->
                    MiddleOut.coverPicLink(
                        storedAudioData.song_id,
                        1,
                        "cloud"
                    )

                else -> null
            }

            // 创建新的音乐信息
            val newMusicInfo = MusicInfo(
                songName = storedAudioData.song_name,
                artistName = storedAudioData.song_artist,
                coverUrl = coverUrl,
                songRoute = storedAudioData.song_route,
                songId = storedAudioData.song_id
            )

            // 更新状态流
            _currentMusicInfo.value = newMusicInfo
            // Order matters. The flows are set first, so lyric listeners and subscribers calling
            // getCurrentMusicInfo see the new song; listeners fire before subscribers, and the
            // lyric fetch starts last.
            _hasMusicInfo.value = true

            // 触发歌词更新监听器
            triggerLyricUpdate(newMusicInfo)

            // 通知所有订阅者（包括UI更新）
            notifySubscribers(newMusicInfo, true)

            // This runs after listeners have already asked for lyrics through
            // getLyricWithFallback, so it only fills in storage for songs with no saved lyric.
            loadLyricLinks(
                storedAudioData.song_id,
                storedAudioData.song_name,
                storedAudioData.song_artist,
                storedAudioData.song_route
            )
        } else {
            // With no stored record, both flows are cleared and subscribers get (null, false).
            // Lyric listeners are not triggered, so attached lyric views keep their old text.
            _currentMusicInfo.value = null
            _hasMusicInfo.value = false

            // 通知所有订阅者（无音乐信息）
            notifySubscribers(null, false)
        }
    }

    /**
     * 重置歌词组件缓存
     */
    fun resetLyricsLayoutCache() {
        // Clearing the path map makes the next applyAllCoverBgs ask ImageCacheManager again for
        // every song.
        lastLyricsCoverUrl = null
        lastLyricsBackgroundUrl = null
        cachedFilePathMap.clear()
    }

    /**
     * 直接通知音乐信息变化（不从数据库读取）
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun notifyMusicInfoChanged(newMusicInfo: MusicInfo?) {
        // A change is judged by songId only. A new MusicInfo with the same id but a different
        // route or title counts as unchanged and keeps the caches.
        val oldInfo = _currentMusicInfo.value
        // 智能检查：只有当歌曲ID变化时才重置缓存
        val songChanged = when {
            // Case table: null→null means no change; null→song or song→null means changed;
            // otherwise the ids are compared, so "a"→"a" means no change and "a"→"b" means
            // changed.
            oldInfo == null && newMusicInfo == null -> false
            oldInfo == null || newMusicInfo == null -> true
            else -> oldInfo.songId != newMusicInfo.songId
        }

        if (songChanged) {
            resetLyricsLayoutCache()  // 切歌时重置缓存
        }

        // 通知所有订阅者
        val hasInfo = newMusicInfo != null
        // The new state is stored before subscribers run, so getCurrentMusicInfo already returns
        // it.
        _currentMusicInfo.value = newMusicInfo
        _hasMusicInfo.value = hasInfo
        // Unlike loadCurrentMusicInfo, this path triggers no lyric listeners and starts no lyric
        // fetch; views refresh lyrics only through applyAllLyric or their own calls.
        notifySubscribers(newMusicInfo, hasInfo)
    }

    /**
     * Updates three optional layouts and the required miniplayer from the current info. Each one
     * uses the locally cached cover file when ImageCacheManager has one and falls back to coverUrl
     * otherwise. lavaPlayer is updated only inside the litePlayer block, so it is left alone when
     * litePlayer is null.
     */
    fun applyAllCoverBgs(
        litePlayer: View?,              //- 播放器 - 轻薄版
        lavaPlayer: ImageView?,         //- 播放器 - 乱晦版
        thinPlayer: View?,               //- 播放器 - 超薄版
        miniplayer: View,                //- 播放器 - 缩小版 - 封面
    ) {
        val musicInfo = getCurrentMusicInfo()

        // -------------------------------------------------------------------------------------

        // 处理轻薄版封面和背景
        litePlayer?.let {
            // findViewById can return null, so every load below is guarded, and a layout without
            // this id simply gets no cover.
            val coverImage = it.findViewById<ImageView>(R.id.iv_cover)
            if (musicInfo != null) {
                val coverUrl = musicInfo.coverUrl
                // A null cover URL loads nothing, not even the placeholder, so the previous image
                // stays on screen.
                if (coverUrl != null) {
                    val songKey = "${musicInfo.songRoute}_${musicInfo.songId}"

                    // Before initialize has run, no cover is loaded for any layout.
                    appContext?.let { context ->
                        val cacheManager = ImageCacheManager.getInstance(context)
                        var cachedPath = cachedFilePathMap[songKey]

                        // Only a null entry triggers a lookup. A found path is reused until
                        // resetLyricsLayoutCache runs, even if the file is later removed.
                        if (cachedPath == null) {
                            cachedPath = cacheManager.getCacheFilePath(musicInfo.songRoute, musicInfo.songId)
                            cachedFilePathMap[songKey] = cachedPath
                        }

                        if (cachedPath != null) {
                            Log.d("ImageCache", "使用缓存文件: $cachedPath")

                            val cachedFile = File(cachedPath)
                            coverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, cachedFile) }
                            lavaPlayer?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, cachedFile) }
                            // Clearing the marker ensures that a later fall back to the network
                            // URL reloads it instead of treating it as already shown.
                            lastLoadedCoverUrl = null
                        } else {
                            // 检查是否需要重新加载网络图片
                            if (coverUrl != lastLoadedCoverUrl) {
                                Log.d("ImageCache", "缓存不存在，加载网络: $coverUrl")

                                coverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, coverUrl) }
                                lavaPlayer?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, coverUrl) }

                                lastLoadedCoverUrl = coverUrl
                            }
                        }
                    }
                }
            } else {
                // 加载空白占位图
                coverImage?.let { img ->
                    GlideImageLoader.loadWithGlide1(img, R.drawable.zhan_wei)
                }
                // With no current song, the placeholder is shown in both the cover and the blurred
                // background.
                lavaPlayer?.let { img ->
                    GlideImageLoader.loadBackgroundWithBlur(img, R.drawable.zhan_wei)
                }
            }
        }

        // -------------------------------------------------------------------------------------

        // 处理超薄版封面
        thinPlayer?.let {
            // The thin layout uses its own ids, cover_image for the cover and cover_bg for the
            // blurred background.
            val coverImage = it.findViewById<ImageView>(R.id.cover_image)
            val coverBg = it.findViewById<ImageView>(R.id.cover_bg)

            if (musicInfo != null) {
                val coverUrl = musicInfo.coverUrl
                if (coverUrl != null) {
                    val songKey = "${musicInfo.songRoute}_${musicInfo.songId}"

                    appContext?.let { context ->
                        val cacheManager = ImageCacheManager.getInstance(context)
                        var cachedPath = cachedFilePathMap[songKey]

                        if (cachedPath == null) {
                            cachedPath = cacheManager.getCacheFilePath(musicInfo.songRoute, musicInfo.songId)
                            cachedFilePathMap[songKey] = cachedPath
                        }

                        if (cachedPath != null) {
                            val cachedFile = File(cachedPath)
                            coverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, cachedFile) }
                            coverBg?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, cachedFile) }
                        } else {
                            coverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, coverUrl) }
                            coverBg?.let { img ->
                                GlideImageLoader.loadBackgroundWithBlur(img, coverUrl)
                            }
                        }
                    }
                }

                // 更新缓存记录
                lastLyricsCoverUrl = musicInfo.coverUrl
                lastLyricsBackgroundUrl = musicInfo.coverUrl
            } else {
                // 加载占位图
                coverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, R.drawable.zhan_wei) }
                coverBg?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, R.drawable.zhan_wei) }
                lastLyricsCoverUrl = null
                lastLyricsBackgroundUrl = null
            }
        }

        /*
        -------------------------------------------------------------------------------------
         */

        //处理迷你版封面
        val miniCoverImage = miniplayer.findViewById<ImageView>(R.id.cover_image)
        // The miniplayer gets the same cache-first choice as the thin layout, with no check
        // against the last loaded URL.
        val miniBackground = miniplayer.findViewById<ImageView>(R.id.background_blur)

        if (musicInfo != null) {
            val coverUrl = musicInfo.coverUrl
            if (coverUrl != null) {
                val songKey = "${musicInfo.songRoute}_${musicInfo.songId}"

                appContext?.let { context ->
                    val cacheManager = ImageCacheManager.getInstance(context)
                    var cachedPath = cachedFilePathMap[songKey]

                    if (cachedPath == null) {
                        cachedPath = cacheManager.getCacheFilePath(musicInfo.songRoute, musicInfo.songId)
                        cachedFilePathMap[songKey] = cachedPath
                    }

                    if (cachedPath != null) {
                        val cachedFile = File(cachedPath)
                        miniCoverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, cachedFile) }
                        miniBackground?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, cachedFile) }
                    } else {
                        miniCoverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, coverUrl) }
                        miniBackground?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, coverUrl) }
                    }
                }
            }
        } else {
            // 加载占位图
            miniCoverImage?.let { img -> GlideImageLoader.loadWithGlide1(img, R.drawable.zhan_wei) }
            miniBackground?.let { img -> GlideImageLoader.loadBackgroundWithBlur(img, R.drawable.zhan_wei) }
        }
    }

    /**
     * 组件歌词B-状态栏歌词逻辑
     */
    private var floatingLyricView: RlyricView? = null
    /**
     * Gates the floating lyric view in applyAllLyric. setFloatingWindowOpen(false) also drops the
     * view reference.
     */
    private var isFloatingWindowOpen: Boolean = false

    /**
     * AA-更新所有正常组件的歌词[指定控件]
     */
    fun updateRlyricView(
        rlyricView: RlyricView?,
        songId: String,
        songName: String,
        artistName: String,
        songRoute: String
    ) {
        // Does nothing for a null view or before initialize. The lyric arrives through the
        // callback, which may run after this returns.
        rlyricView?.let {
            appContext?.let { context ->
                val lyricManager = LyricManager()
                // When called through applyAllLyric, each view gets its own lookup for the same
                // song.
                lyricManager.getLyricWithFallback(
                    context = context,
                    songId = songId,
                    songName = songName,
                    artistName = artistName,
                    songRoute = songRoute,
                    callback = { lyric ->
                        // 加载歌词
                        it.loadLyric(lyric ?: "")

                        // 绑定到播放器
                        bindPlayerToRlyricView(it)
                    }
                )
            }
        }
    }

    /**
     * A-设置状态栏歌词
     */
    fun setFloatingLyricView(lyricView: RlyricView?) {
        this.floatingLyricView = lyricView
    }

    /**
     * A-更改状态栏开启状态
     */
    fun setFloatingWindowOpen(isOpen: Boolean) {
        // Closing drops the reference, so after reopening the caller must hand over a view again
        // through setFloatingLyricView.
        this.isFloatingWindowOpen = isOpen
        if (!isOpen) {
            // 窗口关闭时清空引用
            this.floatingLyricView = null
        }
    }

    /**
     * 组件歌词管理 - 歌词变化监听器列表
     */
    private val lyricUpdateListeners = mutableListOf<LyricUpdateListener>()

    /**
     * 组件歌词管理 - 歌词变化监听器接口
     */
    interface LyricUpdateListener {
        fun onLyricUpdate(musicInfo: MusicInfo)
    }

    /**
     * 实时注册监听器
     */
    fun addLyricUpdateListener(listener: LyricUpdateListener) {
        // Duplicates are judged by equals. Listeners are never removed here; only
        // cleanupInvalidViews drops them.
        if (!lyricUpdateListeners.contains(listener)) {
            lyricUpdateListeners.add(listener)
        }
    }

    /**
     * 组件歌词管理 - 注册自动更新的RlyricView（内部使用）
     */
    private val autoUpdateViews = mutableListOf<RlyricView>()
    /**
     * Pairs each auto-updated view with the listener made for it, so pruning a detached view can
     * also remove its listener.
     */
    private val autoUpdateListeners = mutableMapOf<RlyricView, LyricUpdateListener>()

    /**
     * 组件歌词管理 - 手动触发所有监听器的歌词更新
     */
    private fun triggerLyricUpdate(musicInfo: MusicInfo) {
        // Detached views are pruned first so their listeners are not called. Each listener's
        // exception is swallowed.
        cleanupInvalidViews()
        lyricUpdateListeners.forEach {
            try {
                it.onLyricUpdate(musicInfo)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 组件歌词管理-应用所有歌词（统一次方法）
     */
    fun applyAllLyric(
        miniController: RlyricView?,
        lite: RlyricView?,
        thin: RlyricView?
    ) {
        // Refreshes all given lyric views from the current song. The floating view is included
        // only while the window is marked open.
        val musicInfo = getCurrentMusicInfo()

        if (musicInfo != null) {
            // 迷你控制器歌词
            miniController?.let {
                updateRlyricView(
                    rlyricView = it,
                    songId = musicInfo.songId,
                    songName = musicInfo.songName,
                    artistName = musicInfo.artistName,
                    songRoute = musicInfo.songRoute
                )
            }

            // 轻薄版歌词
            lite?.let {
                updateRlyricView(
                    rlyricView = it,
                    songId = musicInfo.songId,
                    songName = musicInfo.songName,
                    artistName = musicInfo.artistName,
                    songRoute = musicInfo.songRoute
                )
            }

            // 超薄版歌词
            thin?.let {
                updateRlyricView(
                    rlyricView = it,
                    songId = musicInfo.songId,
                    songName = musicInfo.songName,
                    artistName = musicInfo.artistName,
                    songRoute = musicInfo.songRoute
                )
            }

            // 更新状态栏歌词
            if (isFloatingWindowOpen) {
                floatingLyricView?.let { view ->
                    updateRlyricView(
                        rlyricView = view,
                        songId = musicInfo.songId,
                        songName = musicInfo.songName,
                        artistName = musicInfo.artistName,
                        songRoute = musicInfo.songRoute
                    )
                }
            }
        } else {
            // 清空所有普通组件控件
            miniController?.loadLyric("")
            lite?.loadLyric("")
            thin?.loadLyric("")

            // 清空状态栏歌词
            if (isFloatingWindowOpen) {
                floatingLyricView?.loadLyric("")
            }
        }
    }

    /**
     * 组件歌词管理-设置自动歌词更新
     */
    fun setupAutoLyricUpdate(lyricView: RlyricView?) {
        // A null view is ignored.
        if (lyricView == null) return

        // A view that is already registered is only refreshed; no second listener is added.
        if (autoUpdateViews.contains(lyricView)) {
            updateLyricsFromCurrentMusic(lyricView)
            return
        }

        // The listener holds the view. Both stay registered until cleanupInvalidViews finds the
        // view detached, which happens only at the next triggerLyricUpdate.
        val listener = object : LyricUpdateListener {
            override fun onLyricUpdate(musicInfo: MusicInfo) {
                updateRlyricView(
                    rlyricView = lyricView,
                    songId = musicInfo.songId,
                    songName = musicInfo.songName,
                    artistName = musicInfo.artistName,
                    songRoute = musicInfo.songRoute
                )
            }
        }

        addLyricUpdateListener(listener)
        autoUpdateViews.add(lyricView)
        // The view, the list entry and the map entry are added together, so cleanup can find the
        // listener for each view.
        autoUpdateListeners[lyricView] = listener

        // 立即更新一次
        updateLyricsFromCurrentMusic(lyricView)
    }

    /**
     * 组件歌词管理-从当前音乐信息更新歌词[选择性可变]
     */
    fun updateLyricsFromCurrentMusic(lyricView: RlyricView?) {
        // Reads the snapshot at call time, so calling this before initialize or before any song
        // clears the view.
        val musicInfo = getCurrentMusicInfo()
        if (musicInfo != null) {
            updateRlyricView(
                rlyricView = lyricView,
                songId = musicInfo.songId,
                songName = musicInfo.songName,
                artistName = musicInfo.artistName,
                songRoute = musicInfo.songRoute
            )
        } else {
            // With no song, the view is cleared but still bound to the player.
            lyricView?.loadLyric("")

            // 绑定播放器
            lyricView?.let { bindPlayerToRlyricView(it) }
        }
    }

    /***
     * 歌曲信息 - applyAllSongsInfo() 方法
     */
    fun applyAllSongsInfo(
        mini: View?,
        lite: View?,
        thin: View
    ) {
        // Sets the title and artist text of the three layouts from one snapshot. thin is required,
        // while mini and lite are skipped when null.
        val musicInfo = getCurrentMusicInfo()

        // 迷你控制器歌曲信息
        mini?.let { miniView ->
            val nameTextView = miniView.findViewById<TextView>(R.id.tv_music_name)
            val artistTextView = miniView.findViewById<TextView>(R.id.tv_music_artist)

            if (musicInfo != null) {
                nameTextView?.text = musicInfo.songName
                artistTextView?.text = musicInfo.artistName
            } else {
                // The placeholder title "暂无播放" is used with an empty artist line, here and in the
                // lite and thin layouts below.
                nameTextView?.text = "暂无播放"

                artistTextView?.text = ""
            }
        }

        // 轻薄版歌曲信息
        lite?.let { liteView ->

            if (musicInfo != null) {

                // 正常歌曲信息显示
                val liteTvName = liteView.findViewById<TextView>(R.id.tv_music_name)
                liteTvName?.text = musicInfo.songName

                val liteTvArtist = liteView.findViewById<TextView>(R.id.tv_music_artist)
                liteTvArtist?.text = musicInfo.artistName
            } else {
                // 没有音乐信息时，显示"暂无播放"提示
                val liteTvName = liteView.findViewById<TextView>(R.id.tv_music_name)
                liteTvName?.text = "暂无播放"

                val liteTvArtist = liteView.findViewById<TextView>(R.id.tv_music_artist)
                liteTvArtist?.text = ""
            }
        }

        // 超薄版歌曲信息
        val thinTvName = thin.findViewById<TextView>(R.id.tv_music_name)
        val thinTvArtist = thin.findViewById<TextView>(R.id.tv_music_artist)

        // Missing TextViews are skipped because of the safe calls.
        if (musicInfo != null) {
            thinTvName?.text = musicInfo.songName
            thinTvArtist?.text = musicInfo.artistName
        } else {
            thinTvName?.text = "暂无播放"

            thinTvArtist?.text = ""
        }
    }

    /**
     * 恢复默认UI（无播放状态）
     */
    fun updateUIDefault(
        nameTextView: TextView?,
        artistTextView: TextView?,
        coverImageView: ImageView?,
        backgroundImageView: ImageView?,
        iconImageView: ImageView? = null,
        extraTextView: TextView? = null
    ) {
        // Each argument is optional and skipped when null. The icon is set directly, not through
        // Glide like the cover and background.
        nameTextView?.text = "暂无播放"
        artistTextView?.text = ""
        extraTextView?.text = ""
        coverImageView?.let { GlideImageLoader.loadWithGlide1(it, R.drawable.zhan_wei) }
        backgroundImageView?.let { GlideImageLoader.loadBackgroundWithBlur(it, R.drawable.zhan_wei) }
        iconImageView?.setImageResource(R.drawable.zhan_wei)
    }

    /**
     * Callbacks come in pairs: onMusicInfoChanged first and then onMusicInfoAvailable, both from
     * addSubscriber and from every notification.
     */
    interface MusicInfoSubscriber {
        fun onMusicInfoAvailable(available: Boolean)

        fun onMusicInfoChanged(musicInfo: MusicInfo?)
    }

}
