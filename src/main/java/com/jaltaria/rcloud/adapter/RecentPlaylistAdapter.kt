/*
 * Shows recent playlists in a RecyclerView through ListAdapter, which diffs each submitted list by
 * playlistId and by full equality. onCreateViewHolder gives every holder the click callback, the
 * mode and a reference to the adapter's isFastClick, so all rows share one debounce clock. bind
 * fills in the title, the song count, the status badge and the cover, then wires the card's click
 * to handleClick. handleClick drops taps that come within 300 ms of the last accepted one, plays
 * haptic feedback and passes the playlist to the callback. The cover comes from the newest song: a
 * local cache file if one exists, otherwise a MiddleOut URL, and a placeholder when the id or
 * route is missing.
 */
package com.jaltaria.rcloud.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemRecentPlaylistBinding
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

/**
 * 最近播放歌单列表适配器
 *
 * 功能：
 * 1. 支持两种模式：详情展示模式（默认）、添加歌曲模式
 * 2. 点击时带触觉反馈和防连击机制
 * 3. 支持歌单封面加载（根据最新歌曲的id和route查询资源）
 * 4. 支持毛玻璃背景效果
 */
class RecentPlaylistAdapter(
    /**
     * HomeFragment builds the adapter without a handler (no home section shows it); a tap then
     * only gives haptic feedback.
     */
    private val onPlaylistClick: (PlaylistInfo) -> Unit = {},
    private val mode: AdapterMode = AdapterMode.DETAIL_VIEW,
    /** The list shown first; later lists arrive through submitList. */
    items: List<PlaylistInfo> = emptyList()
) : ListAdapter<PlaylistInfo, RecentPlaylistAdapter.RecentPlaylistViewHolder>(
    RecentPlaylistDiffCallback()
) {

    init {
        // Runs during construction, so the first rows appear without a separate submitList call;
        // the empty default shows no rows.
        submitList(items)
    }

    /**
     * 适配器模式枚举
     *
     * 定义：
     * - DETAIL_VIEW: 详情展示模式
     * - ADD_SONG:    添加歌曲模式
     */
    enum class AdapterMode {
        DETAIL_VIEW,
        ADD_SONG
    }

    /**
     * DiffUtil回调类：用于高效更新RecyclerView列表
     */
    class RecentPlaylistDiffCallback : DiffUtil.ItemCallback<PlaylistInfo>() {
        /**
         * Rows are matched by playlistId alone, so a playlist that is renamed but keeps its id is
         * rebound in place instead of being removed and inserted again.
         */
        override fun areItemsTheSame(oldItem: PlaylistInfo, newItem: PlaylistInfo): Boolean =
            oldItem.playlistId == newItem.playlistId

        override fun areContentsTheSame(oldItem: PlaylistInfo, newItem: PlaylistInfo): Boolean =
            oldItem == newItem
    }

    // 防连击机制
    //
    // 说明：快速连续点击可能导致多次触发回调
    // 逻辑：记录上次点击时间，300ms内的点击视为连击
    private var lastClickTime = 0L
    private val clickInterval = 300L  // 点击间隔阈值（毫秒）

    private fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Rejected taps do not move lastClickTime, so the window counts from the last accepted
        // tap: taps at 1000, 1200 and 1310 ms are accepted, rejected and accepted. Because the
        // clock starts at 0, the first tap passes.
        return if (currentTime - lastClickTime < clickInterval) {
            true  // 连击，忽略本次点击
        } else {
            lastClickTime = currentTime
            false  // 正常点击
        }
    }

    /**
     * ViewHolder：持有歌单项UI组件
     */
    class RecentPlaylistViewHolder(
        private val binding: ItemRecentPlaylistBinding,
        private val onPlaylistClick: (PlaylistInfo) -> Unit,
        private val mode: AdapterMode,
        private val isFastClick: () -> Boolean
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * 绑定数据：将歌单数据绑定到UI组件
         */
        fun bind(playlist: PlaylistInfo) {
            // 设置基本信息
            binding.tvPlaylistTitle.text = playlist.playlistName
            binding.tvPlaylistCount.text = "${playlist.songCount} 首"

            // 设置封面图片
            loadPlaylistCover(playlist)

            // 设置状态标签
            when (playlist.playlistStatus) {
                0 -> {  // 私有
                    binding.ivLeftBadge.visibility = View.VISIBLE
                    binding.tvLeft.text = "私有"
                }

                1 -> {  // 公开
                    binding.ivLeftBadge.visibility = View.VISIBLE
                    binding.tvLeft.text = "公开"
                }

                // Status 2 and any unknown value make the badge INVISIBLE, so it keeps its layout
                // space; tvLeft keeps whatever text an earlier bind gave it.
                2 -> {
                    binding.ivLeftBadge.visibility = View.INVISIBLE
                }

                else -> {
                    binding.ivLeftBadge.visibility = View.INVISIBLE
                }
            }

            // 设置点击事件
            binding.cardContent.apply {
                isClickable = true
                isFocusable = true
                // The listener is set again on every bind, so a recycled holder acts on the
                // playlist it shows now.
                setOnClickListener { handleClick(playlist) }
            }
        }

        /**
         * isFastClick is shared with every other row, so a quick tap on a different row is also
         * dropped.
         */
        fun handleClick(playlist: PlaylistInfo) {
            // 防连击检查
            if (isFastClick()) return

            // 触觉反馈
            HapticFeedbackHelper.performKeyboardTap(binding.cardContent)

            // 根据模式处理点击
            when (mode) {
                // Both modes pass the playlist to the same callback; the mode changes nothing else
                // in this adapter.
                AdapterMode.DETAIL_VIEW -> {
                    onPlaylistClick.invoke(playlist) // 详情展示模式
                }

                AdapterMode.ADD_SONG -> {
                    onPlaylistClick.invoke(playlist) // 添加歌曲模式：回调传递playlist
                }
            }
        }

        /**
         * 加载歌单封面：根据最新歌曲的id和route查询资源
         *
         * 逻辑：
         * 1. 没有最新歌曲信息时使用默认占位图
         * 2. 如果存在缓存，使用本地资源
         * 3. 否则使用封面链接
         */
        private fun loadPlaylistCover(playlist: PlaylistInfo) {
            val lastSongId = playlist.latestSongId
            val lastSongRoute = playlist.latestSongRoute

            // 如果没有最后一首歌的信息，使用默认占位图
            if (lastSongId == null || lastSongRoute == null) {
                // The cache lookup and the URL both need the id and the route, so missing either
                // one puts the placeholder in the cover and the background.
                GlideImageLoader.load(binding.ivAvatar0, R.drawable.zhan_wei)
                GlideImageLoader.load(binding.ivBg, R.drawable.zhan_wei)
                return
            }

            // 检查缓存
            val cachePath = ImageCacheManager.getInstance(binding.root.context)
                .getCacheFilePath(lastSongRoute, lastSongId)

            // A non-null cache path feeds both the cover and the blurred background, and no URL is
            // built.
            if (cachePath != null) {
                // 使用本地缓存
                GlideImageLoader.loadWithGlide1(binding.ivAvatar0, cachePath)
                GlideImageLoader.loadBackgroundWithBlur(binding.ivBg, cachePath, 22, 5, 120)
            } else {
                // 使用网络URL
                val isCp = if (lastSongRoute == "cloud") 1 else 0
                // isCp is 1 only when the route is exactly "cloud", and 0 for any other route.
                val coverUrl = MiddleOut.coverPicLink(
                    lastSongId,
                    isCp,
                    lastSongRoute
                )
                GlideImageLoader.loadWithGlide1(binding.ivAvatar0, coverUrl)
                GlideImageLoader.loadBackgroundWithBlur(binding.ivBg, coverUrl, 22, 5, 120)
            }
        }
    }

    /**
     * 创建ViewHolder：初始化时创建视图
     *
     * 逻辑：使用ItemRecentPlaylistBinding.inflate()创建视图对象，避免findViewById开销
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentPlaylistViewHolder {
        // attachToParent is false because RecyclerView attaches the row view itself.
        val binding = ItemRecentPlaylistBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // ::isFastClick is bound to this adapter, so every holder reads and updates the same
        // lastClickTime.
        return RecentPlaylistViewHolder(binding, onPlaylistClick, mode, ::isFastClick)
    }

    /**
     * 绑定ViewHolder：获取数据并绑定到视图
     */
    override fun onBindViewHolder(holder: RecentPlaylistViewHolder, position: Int) {
        val playlist = getItem(position)
        holder.bind(playlist)
    }
}
