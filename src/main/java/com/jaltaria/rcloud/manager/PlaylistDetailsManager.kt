/*
 * Keeps shared state for one playlist details screen: the full song list, the main adapter, the
 * search-result adapter, the fragment and the queue manager, all set by initialize. Search filters
 * the stored full list into the search adapter and sets a mode flag. playAllSongs,
 * getCurrentSearchResults and getSearchStats read that flag to choose between the full list and
 * the results. Cover colouring, importing and sharing use no stored state; each takes its fragment
 * as an argument, runs in that fragment's lifecycleScope and reports through toasts or callbacks.
 * When the registered fragment is destroyed, the adapter and fragment references are cleared.
 */
package com.jaltaria.rcloud.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.fragment.home.RecommendPlaylistItem
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.PlaylistShareData
import com.jaltaria.rcloud.model.ShareType
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.ui.LoadingDialogManager
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.ColorCache
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Objects

/**
 * 播放列表详情管理器
 *
 * 负责歌单详情页的搜索、封面取色、播放、导入与分享
 */
object PlaylistDetailsManager {

    /**
     * Filled with a copy from toList, so the caller's later changes to its own list do not reach
     * it. Every search filters this list, never the previous results, so a new keyword does not
     * narrow an earlier one.
     */
    private var originalSongList: List<UnifyItem> = emptyList()
    /**
     * Adapter for the full list. search treats a null value here as "not initialized" and returns
     * 0.
     */
    private var currentAdapter: UnifyAdapter? = null
    /**
     * Receives the filtered results; it is the source for getCurrentSearchResults and for the
     * search-mode count in getSearchStats.
     */
    private var searchResultAdapter: UnifyAdapter? = null
    /**
     * Provides the Context for playback and for saving audio data; once it is null, playAllSongs
     * skips the UI update and saveCurrentAudioData saves nothing.
     */
    private var currentFragment: Fragment? = null
    /**
     * Not cleared by the destroy observer, so it keeps the last manager passed to initialize.
     */
    private var queueManager: QueueManager? = null

    // 搜索相关变量
    private var isSearchMode = false
    /**
     * Holds the trimmed query. Under the shown code it is non-empty exactly when isSearchMode is
     * true: search sets both, and restoreOriginalList and initialize reset both.
     */
    private var searchKeyword = ""
    
    /**
     * 从封面提取颜色并应用到详情页
     * 
     * @param coverUrl 封面URL
     * @param muid 颜色缓存键
     * @param currentView 详情页视图
     * @param fragment Fragment实例
     * @param onColorApplied 颜色应用完成回调（可选）
     */
    fun applyDetailColorFromCover(
        coverUrl: String,
        muid: String,
        currentView: View?,
        fragment: Fragment,
        onColorApplied: (() -> Unit)? = null
    ) {
        // Runs extraction on the IO dispatcher inside the fragment's lifecycleScope, so the work
        // is cancelled once that lifecycle is destroyed.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val colorHex = ColorCache.getColorFromCover(coverUrl, muid)

                // 切换到主线程更新界面
                withContext(Dispatchers.Main) {
                    // onColorApplied runs on the main thread after success and after each caught
                    // failure, so callers waiting on it are released even when colouring fails.
                    try {
                        Log.d("PlaylistDetails", "应用颜色: $muid -> $colorHex")
                        // parseColor throws IllegalArgumentException for a malformed string. The
                        // inner catch handles it, and any views set before the throw keep their
                        // new colour.
                        val color = Color.parseColor(colorHex)
                        currentView?.findViewById<View>(R.id.back_Linear1)?.setBackgroundColor(color)

                        // 从主色到透明的渐变背景
                        val gradientDrawable = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(color, 0)
                        )
                        // The gradient runs top to bottom from the cover colour to 0, which is
                        // fully transparent. The header colour therefore fades into the content
                        // below back_Linear1.
                        currentView?.findViewById<View>(R.id.back_Linear2)?.background = gradientDrawable
                        // The title takes the same solid colour as the header background.
                        currentView?.findViewById<TextView>(R.id.tv_playlistTitle)?.setTextColor(color)
                        onColorApplied?.invoke()
                    } catch (e: Exception) {
                        Log.e("PlaylistDetails", "应用颜色失败: ${e.message}")
                        onColorApplied?.invoke()
                    }
                }
            } catch (e: Exception) {
                Log.e("PlaylistDetails", "提取颜色失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    onColorApplied?.invoke()
                }
            }
        }
    }
    
    /**
     * 初始化管理器
     */
    fun initialize(
        songList: List<UnifyItem>,
        adapter: UnifyAdapter,
        searchAdapter: UnifyAdapter,
        fragment: Fragment,
        queueManager: QueueManager
    ) {
        // 保存引用
        this.originalSongList = songList.toList()
        // Each call replaces all references, so only the most recently initialized screen is
        // served.
        this.currentAdapter = adapter
        this.searchResultAdapter = searchAdapter
        this.currentFragment = fragment
        this.queueManager = queueManager
        // Resets search state so a newly opened screen starts unfiltered, even if the previous
        // screen ended in search mode.
        this.isSearchMode = false
        this.searchKeyword = ""
        // Ties the reference cleanup to this fragment's lifecycle, so views are not held after the
        // fragment is destroyed.
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The identity check stops an older fragment, destroyed after a newer one called
                // initialize, from clearing the newer screen's adapters. originalSongList and
                // queueManager are kept either way.
                if (currentFragment === fragment) {
                    currentAdapter = null
                    searchResultAdapter = null
                    currentFragment = null
                }
            }
        })

        Log.d("PlaylistDetailsManager", "初始化搜索管理器，原始歌曲数量: ${originalSongList.size}")
    }
    
    /**
     * 执行搜索
     */
    fun search(query: String): Int {
        // Precondition: initialize must have run for the current fragment, and the fragment must
        // not have been destroyed since.
        if (currentAdapter == null) {
            Log.w("PlaylistDetailsManager", "适配器未初始化，无法执行搜索")
            return 0
        }
        
        // 更新关键字
        searchKeyword = query.trim()
        
        // A blank query such as "   " trims to empty and is handled like clearSearch: the
        // full-list count is returned.
        return if (searchKeyword.isEmpty()) {
            // 空关键字，恢复原始列表
            restoreOriginalList()
        } else {
            // 执行搜索
            val filteredResults = filterSongs(originalSongList, searchKeyword)
            // Only the search adapter changes here; the main adapter keeps showing the full list.
            searchResultAdapter?.updateItems(filteredResults)
            
            isSearchMode = true
            Log.d("PlaylistDetailsManager", "搜索关键词: '$searchKeyword', 结果数量: ${filteredResults.size}")
            // The return value is the number of matches, for example 3 when three of 40 songs
            // match.
            filteredResults.size
        }
    }
    
    /**
     * 清除搜索
     */
    fun clearSearch(): Int {
        // Behaves the same as a search with a blank query.
        return restoreOriginalList()
    }
    
    /**
     * 播放全部歌曲
     */
    fun playAllSongs() {
        // In search mode the visible results are played; otherwise the whole stored list is
        // played.
        val targetList = if (isSearchMode) {
            getCurrentSearchResults()
        } else {
            originalSongList
        }
        
        if (targetList.isEmpty()) {
            Log.w("PlaylistDetailsManager", "没有可播放的歌曲")
            return
        }
        
        // 添加到队列（使用内存缓存）
        queueManager?.let { qm ->
            qm.addToMemoryCache(targetList)
            // Writes the queue to a local file only when the memory cache holds songs. The write
            // runs in a new IO scope that is not tied to the fragment.
            if (!qm.isCacheEmpty()) {
                // 启动协程来处理suspend函数
                CoroutineScope(Dispatchers.IO).launch {
                    // Reads the field again when the coroutine runs, rather than using the
                    // captured qm.
                    queueManager?.saveToLocalFile()
                }
            }
        }

        // 播放第一首
        val firstSong = targetList.firstOrNull()
        // The first song is recorded at position 0, meaning its index in targetList.
        if (firstSong != null) {
            // 保存第一首歌曲信息
            saveCurrentAudioData(firstSong, 0)
            
            // 更新界面
            currentFragment?.let { fragment ->
                MusicInfoManager.updateMusicInfo(fragment.requireContext())
                // Both calls come after saveCurrentAudioData, so they run once the first song has
                // been stored.
                MusicInfoManager.playCurrentMusic(fragment.requireContext())
            }
            Log.d("PlaylistDetailsManager", "播放全部歌曲，第一首: ${getSongDisplayName(firstSong)}")
        }
    }

    // ==================== 搜索相关方法 ====================

    /**
     * 检查是否处于搜索模式
     */
    fun isInSearchMode(): Boolean = isSearchMode

    /**
     * 获取当前搜索关键字
     */
    fun getCurrentSearchKeyword(): String = searchKeyword

    /**
     * 获取当前搜索结果列表
     */
    fun getCurrentSearchResults(): List<UnifyItem> {
        // Outside search mode the result is empty, whatever the search adapter still holds.
        return if (isSearchMode) {
            searchResultAdapter?.getCurrentItems() ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * 更新原始列表（用于数据刷新）
     */
    fun updateOriginalList(newList: List<UnifyItem>) {
        // Stored as a copy, for the same reason as in initialize.
        originalSongList = newList.toList()

        // 如果当前处于搜索模式，重新执行搜索
        if (isSearchMode && searchKeyword.isNotEmpty()) {
            // Both branches refill the main adapter with the new full list. In search mode, the
            // kept keyword is then reapplied so the results reflect the new data.
            currentAdapter?.updateItems(originalSongList)
            // The match count returned by search is not used here.
            search(searchKeyword)
        } else {
            // 直接更新适配器
            currentAdapter?.updateItems(originalSongList)
        }

        Log.d("PlaylistDetailsManager", "更新原始歌曲列表，新数量: ${originalSongList.size}")
    }

    /**
     * 获取搜索统计信息
     */
    fun getSearchStats(): SearchStats {
        // currentCount comes from whichever adapter the mode selects. It is 0 when that adapter is
        // null, for example after the fragment was destroyed.
        return SearchStats(
            totalCount = originalSongList.size,
            currentCount = (if (isSearchMode) searchResultAdapter else currentAdapter)?.itemCount ?: 0,
            isSearchMode = isSearchMode,
            searchKeyword = searchKeyword
        )
    }

    /**
     * 搜索统计信息数据类
     */
    data class SearchStats(
        val totalCount: Int,
        val currentCount: Int,
        val isSearchMode: Boolean,
        val searchKeyword: String
    )

    /**
     * 过滤歌曲（支持模糊搜索）
     */
    private fun filterSongs(songs: List<UnifyItem>, keyword: String): List<UnifyItem> {
        /**
         * search never passes an empty keyword, but this guard returns the input unchanged for any
         * other caller.
         */
        if (keyword.isEmpty()) {
            return songs
        }

        val lowercaseKeyword = keyword.lowercase()
        /**
         * Splits on single spaces. "jay chou" gives ["jay", "chou"], and a song matches only if
         * every token matches at least one of its fields. A double space yields an empty token,
         * which contains() accepts for any item type that has fields.
         */
        val keywords = lowercaseKeyword.trim().split(" ")

        /**
         * MediaItem is searched by song, artist and album; cloud and coolme items by name and
         * artist; any other item type has no fields and never matches. Null fields become empty
         * strings, which contain no token.
         */
        return songs.filter { song ->
            val searchableFields = when (song) {
                is UnifyItem.MediaItem -> listOf(
                    song.musicSearchResult.songName?.lowercase() ?: "",
                    song.musicSearchResult.artistName?.lowercase() ?: "",
                    song.musicSearchResult.albumName?.lowercase() ?: ""
                )
                is UnifyItem.CloudMediaItem -> listOf(
                    song.cloudMusicItem.NAME.lowercase(),
                    song.cloudMusicItem.ARTIST?.lowercase() ?: ""
                )
                is UnifyItem.CoolmeMediaItem -> listOf(
                    song.coolmeMusicItem.NAME.lowercase(),
                    song.coolmeMusicItem.ARTIST?.lowercase() ?: ""
                )
                else -> emptyList()
            }

            // 支持多关键词搜索（AND逻辑）
            keywords.all { keyword ->
                searchableFields.any { field ->
                    field.contains(keyword) || fuzzyMatch(field, keyword)
                }
            }
        }
    }

    /**
     * 模糊匹配算法
     */
    private fun fuzzyMatch(text: String, pattern: String): Boolean {
        // An empty pattern matches anything; otherwise an empty text matches nothing.
        if (pattern.isEmpty()) return true
        if (text.isEmpty()) return false

        var textIndex = 0
        var patternIndex = 0

        // Greedy subsequence test: each pattern character must appear in order, but not
        // necessarily next to each other. Pattern "jc" in "jay chou" matches j at 0 and c at 4, so
        // it returns true. Pattern "cj" fails because no j follows the c.
        while (textIndex < text.length && patternIndex < pattern.length) {
            if (text[textIndex] == pattern[patternIndex]) {
                patternIndex++
            }
            textIndex++
        }

        // The result is true only if every pattern character was consumed before the text ran out.
        return patternIndex == pattern.length
    }

    /**
     * 获取歌曲显示名称
     */
    private fun getSongDisplayName(song: UnifyItem): String {
        // Used only for logging; missing names fall back to the unknown-song label.
        return when (song) {
            is UnifyItem.MediaItem -> song.musicSearchResult.songName ?: "未知歌曲"
            is UnifyItem.CloudMediaItem -> song.cloudMusicItem.NAME
            is UnifyItem.CoolmeMediaItem -> song.coolmeMusicItem.NAME
            else -> "未知歌曲"
        }
    }

    /**
     * 恢复原始列表
     */
    private fun restoreOriginalList(): Int {
        // Only the mode flag and keyword are reset here; the value returned is the size of the
        // stored full list.
        isSearchMode = false
        searchKeyword = ""

        Log.d("PlaylistDetailsManager", "恢复原始歌曲列表，数量: ${originalSongList.size}")
        return originalSongList.size
    }

    /**
     * 保存当前音频数据
     */
    private fun saveCurrentAudioData(song: UnifyItem, position: Int) {
        // Without a registered fragment there is no Context, so nothing is saved.
        val fragment = currentFragment ?: return

        when (song) {
            is UnifyItem.MediaItem -> {
                val musicItem = song.musicSearchResult
                // MediaItem passes its own route value as it is, while the other two types use the
                // fixed routes "cloud" and "cool". Their ids come from DC_TARGETID converted to a
                // string.
                AudioDataManager.saveCurrentAudio(
                    fragment.requireContext(),
                    position,
                    musicItem.songId ?: "",
                    musicItem.songName ?: "",
                    musicItem.route,
                    musicItem.artistName ?: ""
                )
            }
            is UnifyItem.CloudMediaItem -> {
                val cloudItem = song.cloudMusicItem
                AudioDataManager.saveCurrentAudio(
                    fragment.requireContext(),
                    position,
                    cloudItem.DC_TARGETID.toString(),
                    cloudItem.NAME,
                    "cloud",
                    cloudItem.ARTIST
                )
            }
            is UnifyItem.CoolmeMediaItem -> {
                val coolmeItem = song.coolmeMusicItem
                AudioDataManager.saveCurrentAudio(
                    fragment.requireContext(),
                    position,
                    coolmeItem.DC_TARGETID.toString(),
                    coolmeItem.NAME,
                    "cool",
                    coolmeItem.ARTIST
                )
            }
            else -> {
                // Unrecognised item types are only logged, and no current-audio record is written
                // for them.
                Log.w("PlaylistDetailsManager", "未知的歌曲类型: ${song.javaClass.simpleName}")
            }
        }
    }

    // ==================== 导入功能扩展 ====================

    /**
     * 导入当前播放列表
     * 将播放列表中的所有歌曲添加到当前账户的新歌单中
     */
    fun importCurrentPlaylist(
        playlistName: String,
        songs: List<UnifyItem>,
        fragment: Fragment,
        onHideDetails: () -> Unit
    ) {
        // An empty list returns silently: no request is sent and no toast is shown.
        if (songs.isEmpty()) {
            return
        }

        // 1. 转换歌曲数据为 AddSongRequest 格式
        val songRequests = mutableListOf<AddSongRequest>()

        for (song in songs) {
            // Each known item type is mapped to a request; unknown types become null and are
            // dropped, so songRequests can be shorter than songs. A MediaItem with a null route
            // defaults to "cool".
            val addSongRequest = when (song) {
                is UnifyItem.MediaItem -> {
                    val musicItem = song.musicSearchResult
                    AddSongRequest(
                        songId = musicItem.songId ?: "",
                        songRoute = musicItem.route ?: "cool",
                        songName = musicItem.songName ?: "",
                        songArtist = musicItem.artistName ?: ""
                    )
                }
                is UnifyItem.CloudMediaItem -> {
                    val cloudItem = song.cloudMusicItem
                    AddSongRequest(
                        songId = cloudItem.DC_TARGETID.toString(),
                        songRoute = "cloud",
                        songName = cloudItem.NAME ?: "",
                        songArtist = cloudItem.ARTIST ?: ""
                    )
                }
                is UnifyItem.CoolmeMediaItem -> {
                    val coolmeItem = song.coolmeMusicItem
                    AddSongRequest(
                        songId = coolmeItem.DC_TARGETID.toString(),
                        songRoute = "cool",
                        songName = coolmeItem.NAME ?: "",
                        songArtist = coolmeItem.ARTIST ?: ""
                    )
                }
                else -> null
            }
            if (addSongRequest != null) {
                songRequests.add(addSongRequest)
            }
        }

        // 2. 检查用户登录状态
        val UserManager = UserManager.getInstance(fragment.requireContext())
        // The token check runs after conversion. An empty token returns silently before the
        // loading dialog appears.
        val userToken = UserManager.getUserToken()

        if (userToken.isEmpty()) {
            return
        }

        // 3. 调用导入接口
        fragment.lifecycleScope.launch {
            // 显示加载指示器
            LoadingDialogManager.showLoadingDialog(fragment.requireContext(), "导入中...")

            try {
                // Runs in the fragment's lifecycleScope, so leaving the screen cancels the import.
                val manager = PlaylistManager(Objects.requireNonNull(fragment.requireContext()))

                val result = manager.importPlaylistByJson(
                    token = userToken,
                    playlistName = playlistName,
                    songs = songRequests
                )

                // Success needs both a successful Result and status 200; any other status gets the
                // same failure toast as an error.
                result
                    .onSuccess { response ->
                        if (response.status == 200) {

                            // The name returned by the server is preferred over the requested one
                            // for the created-playlist event.
                            val finalPlaylistName = response.data?.playlistName ?: playlistName
                            PlaylistEventBus.emitPlaylistCreated(finalPlaylistName, true, response.data?.playlistId)

                            // The event is emitted before the details view is hidden, and the
                            // success toast is shown afterwards.
                            onHideDetails.invoke()

                            JaltaRiaToast.show(
                                fragment.requireContext(),
                                "导入成功",
                                position = JaltaRiaToast.ToastPosition.BOTTOM
                            )
                        } else {
                            JaltaRiaToast.show(
                                fragment.requireContext(),
                                "导入失败",
                                position = JaltaRiaToast.ToastPosition.BOTTOM
                            )
                        }
                    }
                    .onFailure { exception ->
                        JaltaRiaToast.show(
                            fragment.requireContext(),
                            "导入失败",
                            position = JaltaRiaToast.ToastPosition.BOTTOM
                        )
                    }
            } catch (e: Exception) {
                // Exceptions thrown by the request get the same failure toast; the finally block
                // dismisses the loading dialog on every path.
                JaltaRiaToast.show(
                    fragment.requireContext(),
                    "导入失败",
                    position = JaltaRiaToast.ToastPosition.BOTTOM
                )
            } finally {
                // 隐藏加载指示器
                LoadingDialogManager.dismissLoadingDialog()
            }
        }
    }

    // ==================== 分享功能方法 ====================

    /**
     * 分享播放列表，确认后生成分享链接
     */
    fun sharePlaylist(
        playlist: RecommendPlaylistItem,
        actionType: PlaylistDetails.PlaylistAction,
        songs: List<UnifyItem>,
        fragment: Fragment,
        context: Context
    ) {
        // 检查用户登录状态
        val UserManager = UserManager.getInstance(context)
        // Without a login no panel is shown, only a short toast.
        if (!UserManager.isLoggedIn()) {
            Toast.makeText(context, "请先登录后再分享", Toast.LENGTH_SHORT).show()
            return
        }


        val title = "分享歌单"
        val message = "是否生成歌单「${playlist.name ?: "未知歌单"}」的分享链接？"

        // No link is requested until the user confirms. Cancelling just dismisses the tips
        // overlay.
        ToastPanel.openToast(
            context = context,
            title = title,
            message = message,
            confirmText = "生成链接",
            cancelText = "取消",
            onConfirm = {
                // 委托ShareManager生成分享链接
                generateShareLink(playlist, actionType, songs, UserManager, fragment, context)
            },
            onCancel = { TipsOverlayManager.dismiss() }
        )
    }

    /**
     * 生成分享链接（内部实现）
     */
    private fun generateShareLink(
        playlist: RecommendPlaylistItem,
        actionType: PlaylistDetails.PlaylistAction,
        songs: List<UnifyItem>,
        userManage: UserManager,
        fragment: Fragment,
        context: Context
    ) {

        // 准备歌单数据
        val playlistId = playlist.id ?: ""
        val playlistName = playlist.name ?: ""
        // The when expression must cover every PlaylistAction, so a new constant will not compile
        // until it is given a route string here.
        val playlistType = when (actionType) {
            PlaylistDetails.PlaylistAction.DEFAULT -> "default"
            PlaylistDetails.PlaylistAction.IMPORT -> "import"
            PlaylistDetails.PlaylistAction.RCLOUD -> "rcloud"
            PlaylistDetails.PlaylistAction.PENDING -> "pending"
            PlaylistDetails.PlaylistAction.MAY -> "may"
        }
        // Counts the songs passed in, not the playlist's own size field, and sends the number as a
        // string.
        val songCount = songs.size.toString()

        // 获取封面图片（如果有）
        val coverImage = when (actionType) {
            // A cover is sent only for DEFAULT, RCLOUD and IMPORT; PENDING and MAY send null.
            PlaylistDetails.PlaylistAction.DEFAULT -> playlist.img
            PlaylistDetails.PlaylistAction.RCLOUD -> playlist.img
            PlaylistDetails.PlaylistAction.IMPORT -> playlist.img
            else -> null
        }


        // Built before the loading dialog is shown, which happens before the coroutine starts.
        val shareData = PlaylistShareData(
            playlist_id = playlistId,
            playlist_name = playlistName,
            playlist_route = playlistType,
            song_count = songCount,
            playlist_cover = coverImage
        )

        // 显示加载对话框
        LoadingDialogManager.showLoadingDialog(context, "正在生成分享链接...")

        // 委托ShareManager处理分享逻辑
        fragment.lifecycleScope.launch {
            // lifecycleScope dispatches on the main thread, so the toasts and dialog calls below
            // run there.
            try {
                // The token is read when the coroutine runs; the login check was done earlier, in
                // sharePlaylist.
                val userToken = userManage.getUserToken()
                // Resolves to a Result that holds the share id when it succeeds.
                val shareResult = ShareManager.createShare(
                    userToken, ShareType.PLAYLIST, shareData
                )

                shareResult
                    .onSuccess { shareId ->

                        val shareUrl = ShareManager.generateShareUrl(shareId)

                        // 切换到主线程处理UI操作
                        fragment.lifecycleScope.launch {
                            // On success the loading dialog and the overlay are both dismissed
                            // before the URL is copied.
                            LoadingDialogManager.dismissLoadingDialog()
                            TipsOverlayManager.dismiss()
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("歌单分享", shareUrl)
                            // Copying the URL replaces the current primary clip on the clipboard.
                            clipboard.setPrimaryClip(clip)

                            Toast.makeText(context, "分享链接已复制到剪贴板", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .onFailure { error ->
                        // 隐藏加载对话框
                        LoadingDialogManager.dismissLoadingDialog()
                        // The failure path dismisses only the loading dialog and shows the error
                        // message for longer.
                        Toast.makeText(
                            context, "分享失败: ${error.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            } catch (e: Exception) {
                // 隐藏加载对话框
                LoadingDialogManager.dismissLoadingDialog()
                // Thrown exceptions are reported the same way as a failed Result.
                Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}
