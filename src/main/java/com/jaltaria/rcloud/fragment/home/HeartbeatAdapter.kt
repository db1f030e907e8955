/*
 * Shows a list of songs as pages of four inside a RecyclerView. The adapter turns the flat list
 * into a page count and start offsets, and each page holder fills its four fixed slots, hiding
 * slots past the end of the list. Tapping a song that has both songId and route saves it as the
 * current audio. It then loads every playable song from the full list into the queue manager's
 * memory cache, writes that cache to a file on an IO coroutine, and asks the music info manager to
 * refresh and play on the main thread.
 */
package com.jaltaria.rcloud.fragment.home

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemHeartbeatBinding
import com.jaltaria.rcloud.databinding.ItemHeartbeatPageBinding
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.model.MusicSearchResult
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.CornerAnimator
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HeartbeatAdapter(
    private val items: MutableList<HeartbeatSongItem>,
    private val fragment: Fragment,
    private val queueManager: QueueManager,
    private val canPerformClick: () -> Boolean = { true }
) : RecyclerView.Adapter<HeartbeatAdapter.HeartbeatPageViewHolder>() {
    
    // Must not exceed the four bindings in itemBindings, because bindPage indexes that list with 0
    // until pageSize.
    private val pageSize = 4
    private val cornerAnimator = CornerAnimator()
    
    override fun getItemCount(): Int {
        if (items.isEmpty()) return 0
        // Ceiling division: 9 items give (9 + 3) / 4 = 3 pages, and the last page holds one song.
        return (items.size + pageSize - 1) / pageSize
    }
    
    override fun onBindViewHolder(holder: HeartbeatPageViewHolder, position: Int) {
        val startIndex = position * pageSize
        // Reads itemCount, so the last page is judged from the list size at bind time.
        val isLastPage = position == itemCount - 1
        holder.bindPage(items, startIndex, pageSize, isLastPage)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeartbeatPageViewHolder {
        val binding = ItemHeartbeatPageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return HeartbeatPageViewHolder(binding)
    }
    
    inner class HeartbeatPageViewHolder(
        private val binding: ItemHeartbeatPageBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        
        private val itemBindings: List<ItemHeartbeatBinding> = listOf(
            binding.item1,
            binding.item2,
            binding.item3,
            binding.item4
        )

        /**
         * -1 means the width of ivMoreGone has not been captured yet. It is read once, from the
         * first slot bound, and reused for every slot of this holder.
         */
        private var ivMoreGoneDefaultWidth: Int = -1
        
        fun bindPage(
            allItems: List<HeartbeatSongItem>,
            startIndex: Int,
            pageSize: Int,
            isLastPage: Boolean
        ) {
            for (i in 0 until pageSize) {
                val itemIndex = startIndex + i
                val itemBinding = itemBindings[i]

                if (ivMoreGoneDefaultWidth == -1) {
                    ivMoreGoneDefaultWidth = itemBinding.ivMoreGone.layoutParams.width
                }
                val goneLp = itemBinding.ivMoreGone.layoutParams
                // Holders are recycled between pages, so a holder that showed the last page with
                // width 0 must get the captured width back on other pages.
                goneLp.width = if (isLastPage) 0 else ivMoreGoneDefaultWidth
                itemBinding.ivMoreGone.layoutParams = goneLp
                
                // Slots past the end of the list are hidden instead of bound, for example indices
                // 9 to 11 on the third page of 9 items.
                if (itemIndex < allItems.size) {
                    val item = allItems[itemIndex]
                    itemBinding.root.visibility = ViewGroup.VISIBLE
                    
                    itemBinding.tvMusicName.text = item.songname ?: ""

                    itemBinding.tvMusicArtist.text = item.artist ?: ""
                    
                    // 加载封面图片
                    loadCoverImage(itemBinding.ivCover, item.img)
                    
                    // cornerAnimator is a single adapter field, so every holder and slot binds
                    // through the same instance.
                    cornerAnimator.bind(itemBinding.root)
                    
                    // 设置点击事件
                    itemBinding.root.setOnClickListener {
                        // itemIndex is a position in the full list, not within the page, and it is
                        // the index saved as the current audio.
                        onSongClick(itemBinding, item, itemIndex, allItems, it)
                    }
                } else {
                    // 隐藏不存在的item
                    itemBinding.root.visibility = ViewGroup.GONE
                }
            }
        }
        
        private fun loadCoverImage(imageView: TraceImageView, imgUrl: String?) {
            if (imgUrl != null && imgUrl.isNotEmpty()) {
                // 使用GlideImageLoader加载
                GlideImageLoader.load(imageView, imgUrl)
            } else {
                // 使用占位图
                GlideImageLoader.load(imageView, R.drawable.zhan_wei)
            }
        }
        
        private fun onSongClick(
            binding: ItemHeartbeatBinding,
            item: HeartbeatSongItem,
            itemIndex: Int,
            allItems: List<HeartbeatSongItem>,
            view: View
        ) {
            // When the owner's check returns false, the tap does nothing: no haptic feedback, no
            // queue update, no playback.
            if (!canPerformClick()) return
            
            HapticFeedbackHelper.performKeyboardTap(view)

            Log.d("HeartbeatAdapter", "点击歌曲: ${item.songname}")
            
            // Both songId and route are required; without them the tap only logs a warning.
            if (item.songId != null && item.route != null) {
                // 保存当前播放数据
                AudioDataManager.saveCurrentAudio(
                    binding.root.context,
                    itemIndex,
                    item.songId,
                    item.songname ?: "",
                    item.route,
                    item.artist ?: ""
                )

                // The queue is built from the whole list, not just this page, leaving out every
                // song that lacks songId or route.
                val queueSongs: List<HeartbeatSongItem> = allItems
                    .filter { it.songId != null && it.route != null }
                if (queueSongs.isNotEmpty()) {
                    // After the filter, the ?: fallbacks for songId and route never apply;
                    // albumName and pic pass through as they are and may be null.
                    val queueItems: List<UnifyItem> = queueSongs.map { song: HeartbeatSongItem ->
                        UnifyItem.MediaItem(
                            MusicSearchResult(
                                songId = song.songId ?: "",
                                songName = song.songname ?: "",
                                artistName = song.artist ?: "",
                                albumName = song.albumid,
                                pic = song.img,
                                route = song.route ?: ""
                            )
                        )
                    }
                    queueManager.addToMemoryCache(queueItems)
                    // The file is written only when the cache holds something, on a new scope
                    // built from Dispatchers.IO.
                    if (!queueManager.isCacheEmpty()) {
                        CoroutineScope(Dispatchers.IO).launch {
                            queueManager.saveToLocalFile()
                        }
                    }
                }
                
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        // requireContext throws if the fragment is not attached; the catch below
                        // logs that along with any playback error.
                        MusicInfoManager.updateMusicInfo(fragment.requireContext())
                        MusicInfoManager.playCurrentMusic(fragment.requireContext())
                    } catch (e: Exception) {
                        Log.e("HeartbeatAdapter", "播放处理异常", e)
                    }
                }
            } else {
                Log.w("HeartbeatAdapter", "歌曲缺少songId或route信息，无法播放")
            }
        }
        
    }

    // Clears and refills the same list object passed to the constructor, so the caller's list
    // changes too. It then rebinds every page because the page count may have changed.
    fun updateItems(newItems: List<HeartbeatSongItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
