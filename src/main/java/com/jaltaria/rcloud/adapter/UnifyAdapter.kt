/*
 * Renders a mixed list of search, cloud and coolme song items (plus keyword items) into one media
 * row layout, and tints the row whose id and route both match the currently playing track. The
 * adapter reads the playing track once at construction. Each bind fills the row and then reapplies
 * the highlight, so recycled rows never keep a stale tint. A row tap runs in this order: debounce,
 * update the highlight, save audio data, cache the list in the queue manager, call the host
 * callback, then update music info and start playback on the main thread. The inner holder shares
 * the adapter's items, flags, playing fields and debounce clock.
 */
package com.jaltaria.rcloud.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.container.SongOperatePanel
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.databinding.ItemMediaBinding
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.UnifyManager
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 通用适配器，支持关键字、歌曲显示
 */
class UnifyAdapter(
    private var items: List<UnifyItem>,
    val fragment: Fragment,
    private val playlistId: String,
    private val isHistoryPlaylist: Boolean = false,
    private val isRCloud: Boolean = false,
    private val isDownloadList: Boolean = false,
    private val playlistName: String = "",
    private val queueManager: QueueManager? = null,
    private val onItemClick: (UnifyItem) -> Unit = {},
    val onSongSelected: (() -> Unit)? = null,
    private val onSongDeleted: (() -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * This is the only view type. getItemViewType maps every UnifyItem subtype to it, so the
         * exception in onCreateViewHolder is reached only if some other viewType value is passed
         * in.
         */
        private const val TYPE_MEDIA = 0

    }

    // 当前播放的歌曲ID和路由
    private var currentPlayingId: String? = null
    // The id and route are matched as a pair. A song with the same id from a different route is
    // therefore not treated as playing.
    private var currentPlayingRoute: String? = null

    // The holders share this one timestamp, so the debounce covers the whole adapter. After a tap
    // on one row, a tap on another row within 300ms is ignored.
    private var lastClickTime = 0L
    private val clickInterval = 300L // 300ms间隔

    // fragment.requireContext() throws when the fragment is not attached, so the adapter must be
    // built while the fragment has a context.
    init {
        // 初始化当前播放ID和路由
        val currentPlaying = AudioDataManager.getCurrentPlayingAudio(fragment.requireContext())
        currentPlayingId = currentPlaying?.song_id
        currentPlayingRoute = currentPlaying?.song_route
    }

    // Cloud and coolme items report fixed routes, "cloud" and "cool". These are the same strings
    // bindMusicItem and onPlayClick pass on for those types, so lookups by route agree with what
    // was bound. Keyword items have no route.
    private val UnifyItem.itemRoute: String?
        get() = when (this) {
            is UnifyItem.MediaItem -> musicSearchResult.route
            is UnifyItem.CloudMediaItem -> "cloud"
            is UnifyItem.CoolmeMediaItem -> "cool"
            is UnifyItem.KeywordItem -> null
        }

    /**
     * 获取UnifyItem的ID
     */
    private val UnifyItem.itemId: String?
        get() = when (this) {
            is UnifyItem.MediaItem -> musicSearchResult.songId
            is UnifyItem.CloudMediaItem -> cloudMusicItem.DC_TARGETID.toString()
            is UnifyItem.CoolmeMediaItem -> coolmeMusicItem.DC_TARGETID.toString()
            is UnifyItem.KeywordItem -> null
        }

    // 简单防抖检测
    private fun isFastClick(): Boolean {
        // Only accepted clicks move lastClickTime. With taps at 0, 100, 200 and 310 ms, the first
        // is accepted, the next two are rejected because they are less than 300 after 0, and 310
        // is accepted.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime < clickInterval) {
            return true
        }
        lastClickTime = currentTime
        return false
    }

    // 查找指定歌曲id和route在列表中的位置
    fun findItemPosition(songId: String?, songRoute: String?): Int {
        // A null id or route returns -1, the same value indexOfFirst gives when nothing matches.
        // If the list holds duplicates, the first match wins.
        if (songId == null || songRoute == null) return -1
        return items.indexOfFirst { item ->
            item.itemId == songId && item.itemRoute == songRoute
        }
    }

    fun getCurrentItems(): List<UnifyItem> {
        // toList returns a new list, so later updateItems calls do not change what a caller
        // already holds.
        return items.toList()
    }

    // The first value is the song id and the second is the route, both possibly null.
    fun getCurrentPlaying(): Pair<String?, String?> {
        return Pair(currentPlayingId, currentPlayingRoute)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // This when has no else branch, so any new UnifyItem subtype must be added here before the
        // code compiles.
        return when (items[position]) {
            is UnifyItem.MediaItem,
            is UnifyItem.CloudMediaItem,
            is UnifyItem.CoolmeMediaItem,
            is UnifyItem.KeywordItem -> TYPE_MEDIA
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {

            TYPE_MEDIA -> {
                // attachToParent is false because RecyclerView attaches the row view itself.
                val binding = ItemMediaBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                MediaViewHolder(binding)
            }

            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is MediaViewHolder -> {
                when (item) {
                    is UnifyItem.MediaItem -> holder.bind(item)
                    is UnifyItem.CloudMediaItem -> holder.bind(item)
                    is UnifyItem.CoolmeMediaItem -> holder.bind(item)
                    is UnifyItem.KeywordItem -> {}
                }

                // The highlight is reapplied on every bind. That is why setCurrentPlaying only
                // needs to mark rows as changed for their tint to follow the new playing track.
                holder.setHighlight(item)   // 设置高亮
            }
        }
    }

    // Only the old row and the new row are refreshed. If the old track is at position 3 and the
    // new one at 7, items 3 and 7 are marked changed, and their rebinds read the fields already
    // updated here. When an id or route is null, or the track is not in the list, that side is
    // skipped.
    fun setCurrentPlaying(newId: String?, newRoute: String?) {
        val oldId = currentPlayingId
        val oldRoute = currentPlayingRoute
        currentPlayingId = newId
        currentPlayingRoute = newRoute
        if (oldId != null && oldRoute != null) {
            val oldPos = items.indexOfFirst { item ->
                item.itemId == oldId && item.itemRoute == oldRoute
            }
            if (oldPos != -1) {
                notifyItemChanged(oldPos)
            }
        }
        if (newId != null && newRoute != null) {
            val newPos = items.indexOfFirst { item ->
                item.itemId == newId && item.itemRoute == newRoute
            }
            if (newPos != -1) {
                notifyItemChanged(newPos)
            }
        }
    }

    /**
     * 更新items
     */
    fun updateItems(newItems: List<UnifyItem>) {
        // Holders read this field through the inner class, so click handlers bound earlier see the
        // replaced list from now on.
        items = newItems
        notifyDataSetChanged()
    }

    // The holder is an inner class so it can read the adapter's items, flags and playing fields,
    // and call setCurrentPlaying.
    inner class MediaViewHolder(private val binding: ItemMediaBinding) :
        RecyclerView.ViewHolder(binding.root) {


        fun bind(item: UnifyItem) {

            when (item) {
                is UnifyItem.MediaItem -> bindMediaItem(item)
                is UnifyItem.CloudMediaItem -> bindCloudMediaItem(item)
                is UnifyItem.CoolmeMediaItem -> bindCoolmeMediaItem(item)
                is UnifyItem.KeywordItem -> {}
            }
        }


        /**
         * 绑定歌曲项
         */
        private fun bindCloudMediaItem(item: UnifyItem.CloudMediaItem) {
            val cloudMusic = item.cloudMusicItem
            // No picture URL is passed for cloud items, so cover loading has only the id and the
            // "cloud" route to go on.
            bindMusicItem(
                cloudMusic.NAME,
                cloudMusic.ARTIST,
                cloudMusic.playCount,
                null,
                cloudMusic.DC_TARGETID.toString(),
                "cloud",
                item
            )
        }

        private fun bindCoolmeMediaItem(item: UnifyItem.CoolmeMediaItem) {
            val coolme = item.coolmeMusicItem
            // Coolme items are also bound without a picture URL, with route "cool".
            bindMusicItem(
                coolme.NAME,
                coolme.ARTIST,
                coolme.playCount,
                null,
                coolme.DC_TARGETID.toString(),
                "cool",
                item
            )
        }


        /**
         * 绑定歌曲项
         */
        private fun bindMediaItem(item: UnifyItem.MediaItem) {
            val message = item.musicSearchResult

            // Only search results carry a picture URL and their own route.
            bindMusicItem(
                message.songName,
                message.artistName,
                message.playCount,
                message.pic,
                message.songId,
                message.route,
                item
            )
        }

        private fun bindMusicItem(
            musicName: String?,
            artist: String?,
            playCount: Int?,
            picUrl: String?,
            songId: String,
            route: String,
            item: UnifyItem
        ) {

            binding.tvMusicName.text = musicName
            binding.tvMusicArtist.text = artist

            // The count badge has three cases. Download lists show "quality · size" for search
            // items and hide the earphone icon. A play count above zero shows the formatted count
            // with the earphone. Otherwise the whole badge is hidden.
            if (isDownloadList && item is UnifyItem.MediaItem) {
                binding.cardCount.visibility = View.VISIBLE
                binding.earphone.visibility = View.GONE
                val quality = UnifyManager.getQualityDisplayText(item)
                val fileSize = UnifyManager.formatFileSize(item.fileSize)
                binding.tvCount.text = "$quality · $fileSize"
            } else if(playCount != null && playCount>0){
                binding.tvCount.text = UnifyManager.formatPlayCount(playCount)
                binding.cardCount.visibility = View.VISIBLE
                binding.earphone.visibility = View.VISIBLE
            } else {
                binding.cardCount.visibility = View.GONE
            }


            // The alpha is set on every bind, whichever badge branch ran.
            binding.cardCount.setBackgroundAlpha(0.18f)

            // 加载封面
            val downloaded = if (item is UnifyItem.MediaItem) item.isDownloaded else false
            // Only search items carry download state and a local cover path. Other types pass
            // false and null.
            val coverPath = if (item is UnifyItem.MediaItem) item.localCoverPath else null
            UnifyManager.loadCoverOptimized(
                binding,
                picUrl,
                songId,
                route,
                isDownloadList,
                downloaded,
                coverPath,
                bindingAdapterPosition
            )

            // 设置通用UI
            setupCommonUI(item)

        }


        /**
         * 设置通用UI
         */
        private fun setupCommonUI(item: UnifyItem) {
            // 显示常规控件
            binding.iconPlay.visibility = View.VISIBLE
            // The play and more icons are shown again on every bind, and the delete icon is
            // hidden. Recycled holders therefore start from the same state before the history
            // check below.
            binding.iconMore.visibility = View.VISIBLE
            binding.opeIcon.visibility = View.GONE

            // 设置路由图标
            when (item) {
                is UnifyItem.CoolmeMediaItem -> binding.ivRoute.setImageResource(R.drawable.coolme_icon)
                is UnifyItem.CloudMediaItem -> binding.ivRoute.setImageResource(R.drawable.cloud_icon)
                is UnifyItem.MediaItem -> if ((item.musicSearchResult).route == "cool") {
                    // A search item whose route is "cool" gets the coolme icon. Any other route
                    // gets the cloud icon.
                    binding.ivRoute.setImageResource(R.drawable.coolme_icon)
                } else {
                    binding.ivRoute.setImageResource(R.drawable.cloud_icon)
                }

                is UnifyItem.KeywordItem -> {}
            }

            // 特殊处理历史播放列表
            if (isHistoryPlaylist) {
                // The delete icon appears only in history playlists, and onDeleteClick acts only
                // there too.
                binding.opeIcon.visibility = View.VISIBLE

            }

            // 设置点击监听器
            binding.root.setOnClickListener { v -> onItemClick(item, v) }
            // Listeners are set again on every bind so each one captures the item now shown, not
            // the one a recycled holder showed before.
            binding.iconPlay.setOnClickListener { v -> onPlayClick(item, v) }
            binding.iconMore.setOnClickListener { v -> onMoreClick(item, v) }
            binding.opeIcon.setOnClickListener { v -> onDeleteClick(item, v) }

        }

        fun setHighlight(item: UnifyItem) {
            val id = item.itemId
            val route = item.itemRoute
            val isPlaying = id == currentPlayingId && route == currentPlayingRoute
            if (isPlaying) {
                // The tint keys are strings. Playing rows use "colorPrimary" for both text views,
                // and other rows use separate levels for the name and the artist.
                binding.tvMusicName.setTraceTextTintKey("colorPrimary")
                binding.tvMusicArtist.setTraceTextTintKey("colorPrimary")
            } else {
                binding.tvMusicName.setTraceTextTintKey("text_level1")
                binding.tvMusicArtist.setTraceTextTintKey("text_level2")
            }


        }

        private fun onItemClick(item: UnifyItem, view: View) {
            // Rejected taps return before any state changes, so there is no haptic feedback, no
            // highlight change and no playback.
            if (isFastClick()) return
            // 振动反馈
            HapticFeedbackHelper.performKeyboardTap(binding.root)
            // 立即更新当前播放状态（本地显示优先）
            setCurrentPlaying(item.itemId, item.itemRoute)
            // 更新当前项高亮
            setHighlight(item)

            // 保存音频数据
            UnifyManager.saveAudioData(binding.root.context, item, bindingAdapterPosition)

            // 加入内存缓存并保存到本地
            queueManager?.let { manager ->
                manager.addToMemoryCache(items)
                // The file save runs in its own IO coroutine. The click handler does not wait for
                // it, and the save is skipped when the cache is empty after adding the items.
                if (!manager.isCacheEmpty()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        manager.saveToLocalFile()
                    }
                }
            }

            // The label is needed because this holder method has the same name as the constructor
            // callback.
            this@UnifyAdapter.onItemClick(item)

            // 异步更新歌曲信息并播放
            CoroutineScope(Dispatchers.Main).launch {
                // Any exception from the update or the play call is logged and swallowed.
                // onSongSelected runs only when both calls succeed.
                try {
                    // 更新歌曲信息
                    MusicInfoManager.updateMusicInfo(fragment.requireContext())
                    // 播放当前选中的音乐
                    MusicInfoManager.playCurrentMusic(fragment.requireContext())

                    onSongSelected?.invoke()
                } catch (e: Exception) {
                    Log.e("UnifyAdapter", "点击处理异常", e)
                }
            }
        }

        /**
         * 播放按钮点击事件
         */
        private fun onPlayClick(item: UnifyItem, view: View) {
            // 添加振动反馈
            HapticFeedbackHelper.performKeyboardTap(binding.iconPlay)


            // The song is inserted after the currently playing entry, found by its localId and
            // song_id. If nothing is playing or queueManager is null, the tap does nothing beyond
            // the haptic feedback.
            val audioData = AudioDataManager.getCurrentPlayingAudio(binding.root.context)
            when (item) {
                is UnifyItem.MediaItem -> {
                    val song = item.musicSearchResult


                    // 如果有当前播放歌曲，定位到当前歌曲的下一首加入播放列表
                    if (audioData != null) {
                        // A null id, name or artist is sent as an empty string.
                        queueManager?.insertAfterLocalIdAndSongId(
                            binding.root.context,
                            audioData.localId,
                            audioData.song_id,
                            song.songId ?: "",
                            song.songName ?: "",
                            song.artistName ?: "",
                            song.route,
                        )
                    }
                }

                is UnifyItem.CloudMediaItem -> {
                    val song = item.cloudMusicItem
                    // 如果有当前播放歌曲，定位到当前歌曲的下一首加入播放列表
                    if (audioData != null) {

                        queueManager?.insertAfterLocalIdAndSongId(
                            binding.root.context,
                            audioData.localId,
                            audioData.song_id,
                            song.DC_TARGETID.toString(),
                            song.NAME ?: "",
                            song.ARTIST ?: "",
                            "cloud",
                        )
                    }

                }

                is UnifyItem.CoolmeMediaItem -> {
                    val song = item.coolmeMusicItem
                    // 如果有当前播放歌曲，定位到当前歌曲的下一首加入播放列表
                    if (audioData != null) {

                        queueManager?.insertAfterLocalIdAndSongId(
                            binding.root.context,
                            audioData.localId,
                            audioData.song_id,
                            song.DC_TARGETID.toString(),
                            song.NAME ?: "",
                            song.ARTIST ?: "",
                            "cool",
                        )
                    }
                }

                is UnifyItem.KeywordItem -> {

                }
            }
        }

        /**
         * 删除按钮点击事件
         */
        private fun onDeleteClick(item: UnifyItem, view: View) {
            // 添加振动反馈
            HapticFeedbackHelper.performKeyboardTap(binding.opeIcon)

            // Deletion asks for confirmation first. On confirm, the overlay is dismissed and then
            // the song is removed.
            if (isHistoryPlaylist) {
                // 历史播放列表的删除逻辑
                ToastPanel.openToast(
                    fragment.requireContext(),
                    "删除提示",
                    "确定要删除当前歌曲播放记录吗？\n此操作后不可逆",
                    "确定",
                    "取消",
                    {
                        TipsOverlayManager.dismiss()
                        deleteFromHistory(item)
                    }
                )
            }
        }

        /**
         * 从历史播放列表删除歌曲
         */
        private fun deleteFromHistory(item: UnifyItem) {

            // The current list and updateItems are handed over, so the manager can return a
            // filtered list that replaces this adapter's contents. onSongDeleted is passed through
            // unchanged.
            UnifyManager.deleteSongFromHistoryPlaylist(
                binding.root.context,
                fragment,
                item,
                items,
                { newItems -> updateItems(newItems) },
                onSongDeleted
            )


        }

        /**
         * 更多按钮点击事件
         */
        private fun onMoreClick(item: UnifyItem, view: View) {
            // 添加振动反馈
            HapticFeedbackHelper.performKeyboardTap(binding.iconMore)

            // The panel receives the adapter's playlist flags, name and id, so its options can
            // match the list this row belongs to.
            SongOperatePanel.show(
                fragment,
                item,
                isHistoryPlaylist,
                isRCloud,
                isDownloadList,
                playlistName,
                playlistId
            )
        }


    }

}
