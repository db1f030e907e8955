/*
 * Shows playlists as rows with a name, song count, cover, status icon and a marker for one fixed
 * playlist name, and routes row taps according to the adapter mode. ListAdapter diffs submitted
 * lists with PlaylistDiffCallback. onCreateViewHolder gives each holder the callback, the mode,
 * the shared fast-click check and a details lambda. In DETAIL_VIEW a tap reaches
 * showPlaylistDetails, which builds one PlaylistDetails on first use and reuses it;
 * hidePlaylistDetails and isShowingDetails act on that stored instance, so before any detail view
 * is shown they do nothing or return false.
 */
package com.jaltaria.rcloud.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemPlaylistBinding
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

/**
 * fragment supplies the host activity for the detail view and must be attached when a row is
 * tapped in DETAIL_VIEW; otherwise requireActivity throws and the error is only logged.
 */
class PlaylistAdapter(
    private val fragment: Fragment,
    private val onPlaylistClick: (PlaylistInfo) -> Unit,
    private val mode: AdapterMode = AdapterMode.DETAIL_VIEW
) : ListAdapter<PlaylistInfo, PlaylistAdapter.PlaylistViewHolder>(PlaylistDiffCallback()) {


    private val clickInterval = 300L // 防止快速点击的时间间隔
    /**
     * There is one timestamp for the whole adapter, so the guard spans all rows: a tap on another
     * row right after an accepted one is dropped too.
     */
    private var lastClickTime = 0L

    /**
     * Only accepted clicks move lastClickTime. Taps at 1000, 1200 and 1350 ms return false, true
     * and false, because 1200 is 200 ms after 1000 and 1350 is 350 ms after it. The start value 0
     * lets the first tap pass.
     */
    fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastClickTime < clickInterval) {
            true
        } else {
            lastClickTime = currentTime
            false
        }
    }
    // 歌单详情视图实例
    private var playlistDetails: com.jaltaria.rcloud.ui.PlaylistDetails? = null

    // 模式用于控制点击行为
    enum class AdapterMode {
        DETAIL_VIEW,  // 显示详情（使用PlaylistDetails）
        ADD_SONG      // 直接回调（用于添加歌曲）
    }

    // ViewHolder
    class PlaylistViewHolder(
        private val binding: ItemPlaylistBinding,
        private val onPlaylistClick: (PlaylistInfo) -> Unit,
        private val mode: AdapterMode,
        private val isFastClick: () -> Boolean,
        private val onShowDetails: (PlaylistInfo) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each branch below sets text, image or visibility explicitly, because a recycled row
         * would otherwise keep what it showed for its previous playlist.
         */
        fun bind(playlist: PlaylistInfo) {
            // 设置标题
            binding.tvPlaylistName.text = playlist.playlistName

            // 设置歌曲数量
            binding.songCount.text = "${playlist.songCount} 首"

            // 加载封面
            loadPlaylistCover(playlist)

            // 设置状态图标
            when (playlist.playlistStatus) {
                0 -> { // 私密
                    binding.ivStatus.setImageResource(R.drawable.lock)
                    binding.ivStatus.visibility = View.VISIBLE
                }
                1 -> { // 公开
                    binding.ivStatus.setImageResource(R.drawable.lock_open_right)
                    binding.ivStatus.visibility = View.VISIBLE
                }
                else -> {
                    // A status other than 0 or 1 hides the icon instead of leaving a stale one.
                    binding.ivStatus.visibility = View.GONE
                }
            }

            // 设置指示图标（如果是我喜欢的音乐）
            if (playlist.playlistName == "我喜欢的音乐") {
                // The marker depends only on an exact match of the name with this literal, not on
                // the playlist id.
                binding.layoutIndicate.visibility = View.VISIBLE
            } else {
                binding.layoutIndicate.visibility = View.GONE
            }

            // 点击事件
            binding.root.setOnClickListener {
                // A dropped tap skips both the haptic tap and the callback.
                if (isFastClick()) return@setOnClickListener
                HapticFeedbackHelper.performKeyboardTap(binding.root)
                when (mode) {
                    AdapterMode.DETAIL_VIEW -> {
                        // 显示歌单详情
                        onShowDetails(playlist)
                    }
                    AdapterMode.ADD_SONG -> {
                        // 使用回调用于添加歌曲
                        onPlaylistClick(playlist)
                    }
                }
            }

            // 更多按钮点击事件
            binding.btnMore.setOnClickListener {
                when (mode) { AdapterMode.DETAIL_VIEW -> {
                }
                    AdapterMode.ADD_SONG -> {} }
            }

            // 状态图标点击事件
            binding.ivStatus.setOnClickListener {
                when (mode) { AdapterMode.DETAIL_VIEW -> {
                }
                    AdapterMode.ADD_SONG -> {} }
            }
        }
        /**
         * Tries three sources in order. It shows the placeholder when the latest song id or its
         * route is missing, then a cached path from ImageCacheManager, and only then a link from
         * MiddleOut.coverPicLink.
         */
        private fun loadPlaylistCover(playlist: PlaylistInfo) {
            val coverId = playlist.latestSongId?.toString()
            val playSource = playlist.latestSongRoute
            val coverView = binding.ivCover

            // 1. 如果没有歌曲ID，显示占位图，不进行任何下载
            if (coverId == null || playSource == null) {
                com.jaltaria.rcloud.utils.GlideImageLoader.load(coverView, R.drawable.zhan_wei)
                return
            }

            // 2. 检查缓存：如果本地已经有图片，直接加载并返回
            val cacheManager = com.jaltaria.rcloud.manager.ImageCacheManager.getInstance(binding.root.context)
            val uri = cacheManager.getCacheFilePath(playSource, coverId)
            if (uri != null) {
                com.jaltaria.rcloud.utils.GlideImageLoader.loadWithGlide1(coverView, uri)
                return
            }

            // 3. 没有缓存：从网络链接加载

            // 确定标志位
            var flag = 0
            // Only "cloud" gives flag 1; "cool" and any unknown route keep 0.
            when (playSource) {
                "cool" -> flag = 0
                "cloud" -> flag = 1
            }

            // 构造原始链接
            val coverLink = MiddleOut.coverPicLink(
                coverId, flag, playSource
            )
            // 直接显示链接
            com.jaltaria.rcloud.utils.GlideImageLoader.loadWithGlide1(coverView, coverLink)
        }
    }

    // ListAdapter 相关方法
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val binding = ItemPlaylistBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // The trailing lambda becomes the holder's onShowDetails, and ::isFastClick binds this
        // adapter's method, so all holders share one timer.
        return PlaylistViewHolder(binding, onPlaylistClick, mode, ::isFastClick) { playlist ->
            when (mode) {
                AdapterMode.DETAIL_VIEW -> showPlaylistDetails(playlist)
                AdapterMode.ADD_SONG -> onPlaylistClick(playlist)
            }
        }
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * 显示歌单详情
     */
    private fun showPlaylistDetails(playlist: PlaylistInfo) {
        // An exception during lookup, creation or display is caught and logged, so a failed tap
        // leaves the list unchanged.
        try {
            // 获取 Activity
            val activity =  fragment.requireActivity()

            // 获取内容容器
            val contentContainer = activity.findViewById<android.view.ViewGroup>(R.id.content_container)

            // 创建或重用 PlaylistDetails 实例
            if (playlistDetails == null) {
                // setCustomBottomBar runs only at creation, so an instance created under an
                // activity that is not MainActivity never gets the bar.
                playlistDetails = com.jaltaria.rcloud.ui.PlaylistDetails(fragment, com.jaltaria.rcloud.ui.PlaylistDetails.PlaylistAction.RCLOUD)

                // 为 MainActivity 设置自定义底部栏
                if (activity is com.jaltaria.rcloud.MainActivity) {
                    val mainActivity = activity as com.jaltaria.rcloud.MainActivity
                    playlistDetails?.setCustomBottomBar(mainActivity.customBottomBar)
                }
            }

            // 转换为 RecommendPlaylistItem（PlaylistDetails 使用的类型）
            val playlistItem = convertToRecommendPlaylistItem(playlist)

            // 传递 contentContainer 参数
            playlistDetails?.showPlaylistDetails(contentContainer, playlistItem)

        } catch (e: Exception) {
            Log.e("PlaylistAdapter", "显示歌单详情失败", e)
        }
    }

    /**
     * 隐藏歌单详情
     */
    fun hidePlaylistDetails() {
        playlistDetails?.hideDetails()
    }

    /**
     * 检查是否正在显示歌单详情
     */
    fun isShowingDetails(): Boolean {
        return playlistDetails?.isShowing() == true
    }

    /**
     * 将 PlaylistInfo 转换为 RecommendPlaylistItem
     */
    private fun convertToRecommendPlaylistItem(playlist: PlaylistInfo): com.jaltaria.rcloud.fragment.home.RecommendPlaylistItem {
        // img is null when the playlist has no latest song, and listencnt receives the song count
        // as text.
        return com.jaltaria.rcloud.fragment.home.RecommendPlaylistItem(
            id = playlist.playlistId,
            name = playlist.playlistName,
            img = generateCoverUrlForPlaylist(playlist),
            listencnt = playlist.songCount.toString()
        )
    }

    /**
     * 为歌单生成封面URL
     */
    private fun generateCoverUrlForPlaylist(playlist: PlaylistInfo): String? {
        val latestSongId = playlist.latestSongId
        val latestSongRoute = playlist.latestSongRoute

        if (latestSongId == null || latestSongRoute == null) {
            return null
        }

        // Uses the same route mapping as loadPlaylistCover.
        val valueForID = if (latestSongRoute == "cool") 0 else if (latestSongRoute == "cloud") 1 else 0
        return MiddleOut.coverPicLink(latestSongId, valueForID, latestSongRoute)
    }

    // DiffUtil 辅助类
    class PlaylistDiffCallback : DiffUtil.ItemCallback<PlaylistInfo>() {
        /**
         * Rows are matched by playlistId, so a renamed playlist is rebound in place instead of
         * being removed and re-inserted.
         */
        override fun areItemsTheSame(oldItem: PlaylistInfo, newItem: PlaylistInfo): Boolean {
            return oldItem.playlistId == newItem.playlistId
        }

        /**
         * Any difference by PlaylistInfo equals rebinds the matched row.
         */
        override fun areContentsTheSame(oldItem: PlaylistInfo, newItem: PlaylistInfo): Boolean {
            return oldItem == newItem
        }
    }
}
