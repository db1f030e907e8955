/*
 * Shows the songs whose downloaded files still exist and lets the user play them all, starting
 * from the first. The list loads only once storage access is available. It reads the download
 * records, drops entries whose file is missing, reverses the order, adds the list to the queue
 * memory cache and hands it to the adapter. Successful download and delete events re-check file
 * existence and then reload the list. isDataLoaded makes onResume trigger at most one load per
 * view, and is reset when that load fails or the view is destroyed.
 */
package com.jaltaria.rcloud.fragment.profile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.databinding.ViewpageDownBinding
import com.jaltaria.rcloud.event.DownloadEventBus
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.ElasticAnimator
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.toUnifyItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownFragment : Fragment() {
    private var _binding: ViewpageDownBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so code that can run after the view is gone
     * uses _binding instead.
     */
    private val binding get() = _binding!!
    private var songAdapter: UnifyAdapter? = null
    /**
     * Assigned in onViewCreated. Every load path reads it, so it must be set before the event
     * subscriptions start.
     */
    private lateinit var queueManager: QueueManager
    private var currentSongList: List<UnifyItem> = emptyList()
    /**
     * Reset when the view is destroyed, so a recreated view loads again; it is set to true
     * only once storage access is granted.
     */
    private var isDataLoaded = false

    // ==================== 权限管理方法 ====================

    private fun hasManageStoragePermission(): Boolean {
        // Before Android 11 there is no all-files access to grant, so older devices count as
        // permitted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    // ==================== 生命周期方法 ====================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _binding = ViewpageDownBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the adapter makes the next view build a fresh one for its new RecyclerView,
        // instead of calling updateItems on an adapter bound to a destroyed list.
        _binding = null
        songAdapter = null
        isDataLoaded = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before subscribeToDownloadEvents, because an event can trigger
        // loadDownloadRecords, which uses queueManager.
        queueManager = QueueManager.getInstance(requireContext())
        setupViews()
        subscribeToDownloadEvents()
    }

    override fun onResume() {
        super.onResume()
        // 按需加载，只有在尚未加载过数据时才加载
        if (!isDataLoaded) {
            // Coming back from the settings screen resumes the fragment, so access granted there
            // is picked up here without any extra callback.
            loadDataIfNeeded()
        }
    }

    // ==================== 数据加载方法 ====================

    private fun loadDataIfNeeded() {
        if (isDataLoaded) return

        // 检查存储权限，如果没有权限则显示提示弹窗
        if (!hasManageStoragePermission()) {
            // While access is missing, this dialog returns on every resume because isDataLoaded
            // stays false. Confirm only opens settings, and the load happens on the next onResume.
            ToastPanel.openToast(
                context = requireContext(),
                title = "需要存储访问权限",
                message = "查看下载列表需要完全存储访问权限，请前往设置开启",
                confirmText = "去开启",
                cancelText = "取消",
                onConfirm = {
                    TipsOverlayManager.dismiss()
                    openManageStoragePermissionSettings()
                },
                onCancel = {
                    TipsOverlayManager.dismiss()
                    // 取消后不标记已加载，下次进入页面还会弹窗
                    isDataLoaded = false
                }
            )
            return
        }

        // 只有在有权限时才标记已加载并加载数据
        isDataLoaded = true
        showLoading()
        loadDownloadRecords()
    }

    private fun loadDownloadRecords() {
        // A failed read leaves the previous list in place and shows a short message; finally
        // still hides the loading overlay.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Records whose file no longer exists are dropped. For example, five records with
                // two deleted files give three items.
                val allDownloadUnifyItems = MusicDownloader.getAllDownloadRecords(requireContext())
                    .filter { it.fileExists }
                    .map { it.toUnifyItem(requireContext()) }
                // Reversing zero or one item changes nothing, so the size check only skips a copy.
                val displayList = if (allDownloadUnifyItems.size > 1) allDownloadUnifyItems.reversed() else allDownloadUnifyItems
                // The shown list goes into the queue memory cache before it is displayed.
                queueManager.addToMemoryCache(displayList)
                setupDownloadSongList(displayList)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine when the view is torn down is not
                // treated as a load failure with a toast.
                throw e
            } catch (_: Exception) {
                isDataLoaded = false
                Toast.makeText(requireContext(), "加载下载列表失败", Toast.LENGTH_SHORT).show()
            } finally {
                hideLoading()
            }
        }
    }

    // ==================== 权限方法 ====================

    private fun openManageStoragePermissionSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens the all-files access page for this app, selected by the package URI. Below
            // Android 11 this method does nothing.
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.parse("package:${requireContext().packageName}")
            startActivity(intent)
        }
    }

    // ==================== 刷新数据方法 ====================

    fun refreshDownloadRecords() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A failed existence refresh is ignored, and the list reloads using whatever file
                // status is already stored.
                MusicDownloader.refreshFileExistenceStatus(requireContext())
            } catch (_: Exception) {}

            // Unlike the first load, this path does not show the loading overlay; hideLoading
            // still runs in the finally block.
            loadDownloadRecords()
        }
    }

    // ==================== 播放相关方法 ====================

    private fun saveCurrentAudioData(item: UnifyItem, playIndex: Int) {
        // Each playable kind is saved with a route: the search result's own route, "cloud" or
        // "cool". Null ids, names and artists become empty strings, and a KeywordItem saves
        // nothing.
        when (item) {
            is UnifyItem.MediaItem -> {
                val result = item.musicSearchResult
                val songId = result.songId ?: ""
                val songName = result.songName ?: ""
                val artistName = result.artistName ?: ""
                AudioDataManager.saveCurrentAudio(
                    requireContext(),
                    playIndex,
                    songId,
                    songName,
                    result.route,
                    artistName
                )
            }
            is UnifyItem.CloudMediaItem -> {
                val cloudItem = item.cloudMusicItem
                val songId = cloudItem.DC_TARGETID.toString()
                val songName = cloudItem.NAME ?: ""
                AudioDataManager.saveCurrentAudio(
                    requireContext(),
                    playIndex,
                    songId,
                    songName,
                    "cloud",
                    cloudItem.ARTIST ?: ""
                )
            }
            is UnifyItem.CoolmeMediaItem -> {
                val coolmeItem = item.coolmeMusicItem
                val songId = coolmeItem.DC_TARGETID.toString()
                val songName = coolmeItem.NAME ?: ""
                AudioDataManager.saveCurrentAudio(
                    requireContext(),
                    playIndex,
                    songId,
                    songName,
                    "cool",
                    coolmeItem.ARTIST ?: ""
                )
            }
            is UnifyItem.KeywordItem -> {
                // 关键词类型无法直接保存
            }
        }
    }

    // ==================== UI 更新方法 ====================

    private fun setupDownloadSongList(allUnifyItems: List<UnifyItem>) {
        // 保存当前列表引用
        currentSongList = allUnifyItems
        binding.tvPlaylistCount.text = "播放全部${allUnifyItems.size}首"

        // The listener is replaced on each load, so play-all always uses the latest list.
        binding.playAll.setOnClickListener { onPlayAllClick(allUnifyItems) }

        // An empty result shows the empty view and returns before the adapter is created or
        // updated.
        if (allUnifyItems.isEmpty()) {
            binding.nullContainer.visibility = View.VISIBLE
            binding.rvSong.visibility = View.GONE
            return
        }

        binding.nullContainer.visibility = View.GONE
        binding.rvSong.visibility = View.VISIBLE

        // One adapter is created per view; later loads reuse it through updateItems. Its delete
        // callback recomputes the count and empty state from the adapter's own items.
        if (songAdapter == null) {
            songAdapter = UnifyAdapter(
                allUnifyItems,
                this,
                "",
                isDownloadList = true,
                queueManager = queueManager,
                onSongDeleted = {
                    // 更新播放列表显示
                    updatePlaylistInfo()
                }
            )
            binding.rvSong.layoutManager = LinearLayoutManager(requireContext())
            binding.rvSong.adapter = songAdapter
        } else {
            songAdapter?.updateItems(allUnifyItems)
        }
    }

    fun onPlayAllClick(allUnifyItems: List<UnifyItem>) {
        HapticFeedbackHelper.performKeyboardTap(binding.playAll)

        if (allUnifyItems.isEmpty()) {
            Log.w("DownFragment", "没有可播放的歌曲")
            return
        }

        // 加入内存缓存，缓存不为空时在后台保存到本地文件
        queueManager.addToMemoryCache(allUnifyItems)
        if (!queueManager.isCacheEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                queueManager.saveToLocalFile()
            }
        }

        // 保存当前播放的音频数据和更新UI
        allUnifyItems.firstOrNull()?.let { item ->
            val playIndex = 0
            saveCurrentAudioData(item, playIndex)

            // Runs after the first song's data is saved. If the first item is a KeywordItem,
            // nothing is saved, yet both calls still run.
            MusicInfoManager.updateMusicInfo(requireContext())
            MusicInfoManager.playCurrentMusic(requireContext())
            Log.d("DownFragment", "播放全部歌曲，第一首")
        }

        ElasticAnimator.start(binding.ivIcon)
    }

    private fun setupViews() {
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(binding.rvSong)
    }

    private fun showLoading() {
        // 100 dp converted to pixels; at density 3.0 this gives 300 px of top and bottom padding.
        val verticalPadding = (100 * resources.displayMetrics.density).toInt()
        binding.loadingOverlay.setPadding(
            binding.loadingOverlay.paddingLeft,
            verticalPadding,
            binding.loadingOverlay.paddingRight,
            verticalPadding
        )
        // The list and empty view stay hidden until setupDownloadSongList decides which one to
        // show. If loading fails, both stay hidden.
        binding.loadingOverlay.visibility = View.VISIBLE
        binding.rvSong.visibility = View.GONE
        binding.nullContainer.visibility = View.GONE
    }

    private fun hideLoading() {
        _binding?.loadingOverlay?.visibility = View.GONE
    }

    private fun subscribeToDownloadEvents() {
        // Each collect suspends for as long as the flow runs, so each event stream needs its own
        // coroutine. Both stop with the view's lifecycle and react only to successful events.
        viewLifecycleOwner.lifecycleScope.launch {
            DownloadEventBus.downloadCompletedEvent.collect { event ->
                if (event.isSuccess) {
                    refreshDownloadRecords()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            DownloadEventBus.downloadDeletedEvent.collect { event ->
                if (event.isSuccess) {
                    refreshDownloadRecords()
                }
            }
        }
    }

    /**
     * 更新播放列表UI显示
     */
    private fun updatePlaylistInfo() {
        // Reads the adapter's items after a deletion, and falls back to 0 when no adapter exists.
        val itemCount = songAdapter?.getCurrentItems()?.size ?: 0
        binding.tvPlaylistCount.text = "播放全部${itemCount}首"

        // 刷新播放列表后，如果列表为空则显示空提示
        if (itemCount == 0) {
            binding.nullContainer.visibility = View.VISIBLE
            binding.rvSong.visibility = View.GONE
        } else {
            binding.nullContainer.visibility = View.GONE
            binding.rvSong.visibility = View.VISIBLE
        }
    }
}
