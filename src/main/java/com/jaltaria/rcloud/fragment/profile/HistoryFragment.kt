/*
 * Shows the user's history playlist as a song list with play-all, locate, sort and batch-edit
 * controls. Loading is lazy: on first resume, loadDataIfNeeded sets isDataLoaded, shows the
 * overlay and calls getHistoryPlaylistDetail. That call fetches the playlist in the current sort
 * order and passes the songs through loadHistorySongs into setupHistorySongList. The same fetch
 * runs again after a new sort choice, a batch-management refresh or a successful history-update
 * event. currentSongList is shared by rendering, play-all and batch management, and adapter
 * callbacks replace it after deletions.
 */
package com.jaltaria.rcloud.fragment.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.container.BatchManagement
import com.jaltaria.rcloud.container.ListSortPanel
import com.jaltaria.rcloud.databinding.ViewpageHistoryBinding
import com.jaltaria.rcloud.event.PlaybackEventBus
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.UnifyManager
import com.jaltaria.rcloud.model.PlaylistDetail
import com.jaltaria.rcloud.model.PlaylistResponse
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.ElasticAnimator
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 历史记录 Fragment
 * 
 * 显示用户的历史播放记录
 * 支持多种排序方式、播放功能、编辑管理等功能
 */
class HistoryFragment : Fragment() {
    
    // 视图绑定相关
    private var _binding: ViewpageHistoryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the fetch coroutine can outlive the view,
     * so it checks _binding before touching the UI.
     */
    private val binding get() = _binding!!
    
    // 数据状态标记
    private var isDataLoaded = false
    
    // 经过排序处理后的当前列表数据 (用于 UI 渲染、播放队列等)
    private var currentSongList: List<UnifyItem> = emptyList()
    
    // 原始的未排序列表数据
    private var originalSongList: List<UnifyItem> = currentSongList
    
    // 适配器
    var songAdapter: UnifyAdapter? = null
        /**
         * Null until the first non-empty list arrives, and null again after onDestroyView, so
         * every use null-checks it.
         */
        private set
    
    // 队列管理器
    lateinit var queueManager: QueueManager
        /**
         * Reading this before onViewCreated throws UninitializedPropertyAccessException;
         * loadHistorySongs and playAllSongs both depend on it.
         */
        private set
    
    // 当前排序方式
    private var currentSortOrder = "default"
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ViewpageHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before onResume can start a load, because loadHistorySongs writes to
        // this manager.
        queueManager = QueueManager.getInstance(requireContext())
        
        // 加载排序偏好
        currentSortOrder = ListSortPanel.loadSortOrder(requireContext())
        
        setupViews()
        // Both collectors run in the view's lifecycle scope, so they stop with the view and are
        // started again for each new view.
        subscribeToHistoryPlaylistUpdates()
        subscribeToSongChanged()
        // 不在 onViewCreated 中加载数据，等到 onResume 时再加载
    }
    
    override fun onResume() {
        super.onResume()
        // 只在数据还没有加载过的情况下加载
        if (!isDataLoaded) {
            loadDataIfNeeded()
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        songAdapter = null
        // Clearing the flag together with the adapter makes the next onResume reload into the
        // recreated view, which starts with no adapter.
        isDataLoaded = false
    }
    /**
     * 设置视图
     */
    private fun setupViews() {
        // 应用系统栏安全区域到 RecyclerView（只处理底部）
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(binding.rvSong)
        
        // 设置点击监听器
        binding.ivGps.setOnClickListener { onLocateClick() }
        binding.ivOperate.setOnClickListener { onOperateClick() }
        binding.ivSort.setOnClickListener { onSortClick() }
    }
    
    /**
     * 定位点击 - 滚动到播放中的歌曲
     */
    private fun onLocateClick() {
        HapticFeedbackHelper.performKeyboardTap(binding.ivGps)
        
        val adapter = songAdapter ?: return
        // Nothing scrolls unless both the playing song and its owning fragment are known.
        val (currentSong, currentFragment) = adapter.getCurrentPlaying()
        if (currentSong == null || currentFragment == null) return
        
        val position = adapter.findItemPosition(currentSong, currentFragment)
        // -1 means the adapter has no matching item for the playing song.
        if (position == -1) return
        
        val layoutManager = binding.rvSong.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
        // An offset of 0 puts the playing row at the top edge of the list.
        layoutManager?.scrollToPositionWithOffset(position, 0)
    }
    
    /**
     * 操作按钮点击 - 进入批量管理模式
     */
    private fun onOperateClick() {
        HapticFeedbackHelper.performKeyboardTap(binding.ivOperate)
        
        // With an empty list, a tap only gives haptic feedback.
        if (currentSongList.isNotEmpty()) {
            val historyPlaylistId = UserManager.getInstance(requireContext()).getDefaultHistoryPlaylist()
            
            // onRemoved stores the batch result in currentSongList, but updatePlaylistInfo reads
            // the count from the adapter; onRefresh runs a full refetch.
            BatchManagement.show(
                host = this,
                items = currentSongList,
                action = PlaylistDetails.PlaylistAction.RCLOUD,
                playlistId = historyPlaylistId,
                onRemoved = { updatedList ->
                    this.currentSongList = updatedList
                    updatePlaylistInfo()
                },
                onRefresh = {
                    getHistoryPlaylistDetail()
                }
            )
            
            // 重置排序状态
            currentSortOrder = "default"
            // The reset order is saved but nothing reloads here, so the next fetch, such as
            // onRefresh, requests "default".
            ListSortPanel.saveSortOrder(requireContext(), currentSortOrder)
        }
    }
    
    /**
     * 排序按钮点击
     */
    private fun onSortClick() {
        HapticFeedbackHelper.performKeyboardTap(binding.ivSort)
        showSortPanel()
    }
    
    /**
     * 显示排序面板
     */
    private fun showSortPanel() {
        // The chosen order goes into currentSortOrder and is sent to the server as sortOrder on
        // the refetch.
        ListSortPanel.show(
            context = requireContext(),
            currentSort = currentSortOrder,
            dialogTitle = "排序方式"
        ) { newSortOrder ->
            // 更新排序方式
            currentSortOrder = newSortOrder
            // 重新获取历史播放歌单
            getHistoryPlaylistDetail()
        }
    }
    
    /**
     * 订阅历史播放歌单更新事件
     */
    private fun subscribeToHistoryPlaylistUpdates() {
        viewLifecycleOwner.lifecycleScope.launch {
            PlaylistEventBus.historyPlaylistUpdatedEvent.collect { event ->
                if (event.isSuccess) {
                    // Failed update events are ignored and the list shown stays as it is.
                    getHistoryPlaylistDetail()
                }
            }
        }
    }
    
    /**
     * 获取历史播放歌单详情
     */
    fun getHistoryPlaylistDetail() {
        // This uses the fragment's scope, not the view's, so the request can finish after the view
        // is gone; that is why finally checks _binding.
        lifecycleScope.launch {
            // Becomes true only when a non-null detail has been handed to loadHistorySongs.
            var loaded = false
            try {
                val userManager = UserManager.getInstance(requireContext())
                val token = userManager.getUserToken()
                val historyPlaylistId = userManager.getDefaultHistoryPlaylist()
                
                // If the token or the playlist id is empty, no request is sent: loaded stays
                // false, the overlay hides and the earlier list remains.
                if (token.isNotEmpty() && historyPlaylistId.isNotEmpty()) {
                    val playlistManager = PlaylistManager(requireContext())
                    val result = playlistManager.getPlaylistDetail(
                        playlistId = historyPlaylistId,
                        token = token,
                        sortOrder = currentSortOrder
                    )
                    
                    // A failed result does nothing here and is treated the same as an empty
                    // response.
                    result.onSuccess { response ->
                        val detail = response.data
                        if (detail != null) {
                            loaded = true
                            loadHistorySongs(detail)
                        }
                    }
                }
            } catch (e: Exception) {
                // 加载失败时忽略，仅隐藏加载状态
            } finally {
                // This undoes the early flag set in loadDataIfNeeded. Example: the request fails,
                // loaded is false, isDataLoaded becomes false, and the next onResume shows the
                // overlay and retries.
                if (!loaded) isDataLoaded = false
                if (_binding != null) hideLoading()
            }
        }
    }
    
    /**
     * 只在数据未加载时才加载
     */
    private fun loadDataIfNeeded() {
        if (!isDataLoaded) {
            // The flag is set before the request starts. It is reset when a load fails or the view
            // is destroyed, so a later resume loads again.
            isDataLoaded = true
            // hideLoading only hides the overlay; the list or the empty view returns only through
            // setupHistorySongList or updatePlaylistInfo.
            showLoading()
            getHistoryPlaylistDetail()
        }
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoading() {
        // Converts 100dp to pixels, so a density of 3.0 gives 300px of padding at the top and
        // bottom.
        val topPaddingPx = (100 * resources.displayMetrics.density).toInt()
        binding.loadingOverlay.run {
            setPadding(paddingLeft, topPaddingPx, paddingRight, topPaddingPx)
            visibility = View.VISIBLE
        }
        binding.rvSong.visibility = View.GONE
        binding.nullContainer.visibility = View.GONE
    }
    
    /**
     * 隐藏加载状态
     */
    private fun hideLoading() {
        binding.loadingOverlay.visibility = View.GONE
    }
    
    /**
     * 加载历史播放歌曲列表
     */
    private fun loadHistorySongs(detail: PlaylistDetail) {
        // Any exception from mapping or from updating the UI is swallowed, and the previous UI
        // stays on screen.
        try {
            val songs = detail.songs
            
            // The server order is kept, because sorting is done through the sortOrder sent with
            // the request.
            originalSongList = songs.map { it.toUnifyItem() }
            
            currentSongList = originalSongList
            
            // Every successful load sends the whole list to the queue manager's memory cache, not
            // only a play-all tap.
            queueManager.addToMemoryCache(currentSongList)
            
            setupHistorySongList(currentSongList)
            
        } catch (e: Exception) {
            // 转换或显示失败时忽略
        }
    }
    
    /**
     * 设置历史播放歌曲列表
     */
    private fun setupHistorySongList(songList: List<UnifyItem>) {
        currentSongList = songList
        // For example, 12 songs shows "播放全部12首".
        binding.tvPlaylistCount.text = "播放全部${songList.size}首"
        // The listener captures this exact list; onSongDeleted rebinds it so that play-all follows
        // deletions.
        binding.playAll.setOnClickListener { playAllSongs(songList) }
        
        if (songList.isEmpty()) {
            binding.nullContainer.visibility = View.VISIBLE
            binding.rvSong.visibility = View.GONE
        } else {
            binding.nullContainer.visibility = View.GONE
            binding.rvSong.visibility = View.VISIBLE
            
            // Only one adapter exists per view; later loads reuse it through updateItems instead
            // of replacing it.
            if (songAdapter == null) {
                // onSongDeleted copies the adapter's remaining items back into currentSongList,
                // rebinds play-all and refreshes the count, so the fragment's state follows
                // deletions made inside the adapter.
                songAdapter = UnifyAdapter(
                    items = currentSongList,
                    fragment = this,
                    playlistId = "",
                    isHistoryPlaylist = true,
                    queueManager = queueManager,
                    onSongDeleted = {
                        currentSongList = songAdapter?.getCurrentItems() ?: emptyList()
                        binding.playAll.setOnClickListener { playAllSongs(currentSongList) }
                        updatePlaylistInfo()
                    }
                )
                binding.rvSong.apply {
                    layoutManager = LinearLayoutManager(requireContext())
                    adapter = songAdapter
                }
            } else {
                // When a list is empty, this branch is skipped: the adapter keeps its old items
                // but the RecyclerView is hidden.
                songAdapter?.updateItems(currentSongList)
            }
        }
    }
    
    /**
     * 播放全部歌曲
     */
    fun playAllSongs(songList: List<UnifyItem>) {
        // The haptic tap fires even when the list turns out to be empty.
        HapticFeedbackHelper.performKeyboardTap(binding.playAll)
        
        if (songList.isEmpty()) {
            Log.w("HistoryFragment", "没有可播放的歌曲")
            return
        }
        
        // 将歌单歌曲存入内存缓存
        queueManager.addToMemoryCache(songList)
        
        if (!queueManager.isCacheEmpty()) {
            // The file save runs on the IO dispatcher without being awaited, so playback starts
            // while it is still writing.
            lifecycleScope.launch(Dispatchers.IO) {
                queueManager.saveToLocalFile()
            }
        }
        
        // Only the first song is stored, with localId 0; the index argument is meant to be the
        // song's position in the list.
        songList.firstOrNull()?.let { firstItem ->
            saveCurrentAudioData(firstItem, 0)
            // These calls come after saveCurrentAudioData, so they run once the first song's
            // record has been written.
            MusicInfoManager.updateMusicInfo(requireContext())
            MusicInfoManager.playCurrentMusic(requireContext())
            Log.d("HistoryFragment", "播放全部歌曲，第一首")
        }
        
        ElasticAnimator.start(binding.ivIcon)
    }
    
    /**
     * 保存当前播放音频数据
     */
    private fun saveCurrentAudioData(item: UnifyItem, index: Int) {
        // Every branch fills the same fields and turns null names or artists into empty strings; a
        // KeywordItem saves nothing, but play-all still calls update and play afterwards.
        when (item) {
            is UnifyItem.MediaItem -> {
                val mediaItem = item.musicSearchResult
                AudioDataManager.saveCurrentAudio(
                    context = requireContext(),
                    localId = index,
                    songId = mediaItem.songId ?: "",
                    songName = mediaItem.songName ?: "",
                    songRoute = mediaItem.route,
                    songArtist = mediaItem.artistName ?: ""
                )
            }
            is UnifyItem.CloudMediaItem -> {
                val cloudMusicItem = item.cloudMusicItem
                // The cloud and cool branches build songId from DC_TARGETID.toString() and use a
                // fixed route string in place of a route from the item.
                AudioDataManager.saveCurrentAudio(
                    context = requireContext(),
                    localId = index,
                    songId = cloudMusicItem.DC_TARGETID.toString(),
                    songName = cloudMusicItem.NAME ?: "",
                    songRoute = "cloud",
                    songArtist = cloudMusicItem.ARTIST ?: ""
                )
            }
            is UnifyItem.CoolmeMediaItem -> {
                val coolmeMusicItem = item.coolmeMusicItem
                AudioDataManager.saveCurrentAudio(
                    context = requireContext(),
                    localId = index,
                    songId = coolmeMusicItem.DC_TARGETID.toString(),
                    songName = coolmeMusicItem.NAME ?: "",
                    songRoute = "cool",
                    songArtist = coolmeMusicItem.ARTIST ?: ""
                )
            }
            is UnifyItem.KeywordItem -> {
            }
        }
    }
    
    /**
     * 更新歌单信息显示
     */
    private fun updatePlaylistInfo() {
        // The count comes from the adapter, not from currentSongList; with a null adapter it is 0
        // and the empty view is shown.
        val songCount = songAdapter?.getCurrentItems()?.size ?: 0
        binding.tvPlaylistCount.text = "播放全部${songCount}首"
        
        if (songCount == 0) {
            binding.nullContainer.visibility = View.VISIBLE
            binding.rvSong.visibility = View.GONE
        } else {
            binding.nullContainer.visibility = View.GONE
            binding.rvSong.visibility = View.VISIBLE
        }
    }
    /**
     * 订阅当前播放歌曲改变事件
     */
    private fun subscribeToSongChanged() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The event payload is not used: every song change re-highlights, and a null adapter
            // is passed through as it is.
            PlaybackEventBus.songChangedEvent.collect { event ->
                UnifyManager.updateAdapterHighlight(songAdapter, requireContext())
            }
        }
    }
}
