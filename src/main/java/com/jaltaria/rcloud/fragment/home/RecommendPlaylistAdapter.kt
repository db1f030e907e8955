/*
 * Binds recommended playlist items into RecyclerView rows showing name, cover and formatted play
 * count, and opens a PlaylistDetails view when a row is tapped. A tap first checks the
 * canPerformClick gate, then gives haptic feedback, shows the details inside the activity's
 * content_container, and finally calls the optional external listener. The PlaylistDetails
 * instance is created on the first tap and reused afterwards. Until that tap, hidePlaylistDetails
 * does nothing and isShowingDetails reports false. updateItems replaces the backing list in place
 * and redraws every row.
 */
package com.jaltaria.rcloud.fragment.home

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemBoutiqueBinding
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.ui.PlaylistDetails.PlaylistAction
import com.jaltaria.rcloud.utils.CornerAnimator
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

/**
 * 推荐歌单适配器，支持动画效果
 */
class RecommendPlaylistAdapter(
    private val items: MutableList<RecommendPlaylistItem>,
    private val fragment: Fragment,
    private val action: PlaylistAction = PlaylistAction.DEFAULT,
    private val itemClickListener: OnItemClickListener? = null,
    private val canPerformClick: () -> Boolean = { true }
) : RecyclerView.Adapter<RecommendPlaylistAdapter.RecommendPageViewHolder>() {

    // Stays null until the first row tap; after that, one instance serves every row of this
    // adapter.
    private var playlistDetails: PlaylistDetails? = null
    // Shared by all rows; each bind hands the row's root view to it.
    private val cornerAnimator = CornerAnimator()

    interface OnItemClickListener {
        fun onItemClick(item: RecommendPlaylistItem)  // 只传 item
    }

    inner class RecommendPageViewHolder(private val binding: ItemBoutiqueBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: RecommendPlaylistItem) {
            // 设置歌单名称
            binding.tagName.text = item.name ?: ""

            // 加载封面图
            loadPlaylistCover(item.img)

            // 设置播放量
            val playCount = formatListenCount(item.listencnt)
            // Both branches set text, so a recycled row never keeps the previous item's count.
            if (playCount.isNotEmpty()) {
                binding.tagPlayCount.setCountText(playCount)
            } else {
                binding.tagPlayCount.setCountText("")
            }
            // 点击事件
            binding.root.setOnClickListener { view ->
                handleItemClick(item, view)
            }
            // 动画效果
            cornerAnimator.bind(binding.root)
        }

        /**
         * Null and empty URLs both take the local drawable, so GlideImageLoader is never handed an
         * empty URL.
         */
        private fun loadPlaylistCover(imgUrl: String?) {
            val imageView = binding.tagImage
            if (imgUrl.isNullOrEmpty()) {
                GlideImageLoader.load(imageView, R.drawable.zhan_wei)
            } else {
                GlideImageLoader.load(imageView, imgUrl)
            }
        }

        /**
         * When canPerformClick returns false the tap is ignored entirely, with no haptic feedback,
         * details or listener call.
         */
        private fun handleItemClick(item: RecommendPlaylistItem, view: View) {
            if (canPerformClick()) {
                HapticFeedbackHelper.performKeyboardTap(binding.root)


                // 操作2：显示歌单详情页
                showPlaylistDetails(item)

                // 操作3：执行外部传入的点击逻辑
                itemClickListener?.onItemClick(item)
            }
        }
    }


    // Any exception, including requireActivity throwing when the fragment is detached, is logged
    // and swallowed, so a tap cannot crash the list.
    private fun showPlaylistDetails(item: RecommendPlaylistItem) {
        try {
            val activity = fragment.requireActivity()
            val contentContainer = activity.findViewById<ViewGroup>(R.id.content_container)

            if (playlistDetails == null) {
                playlistDetails = PlaylistDetails(fragment, action)
                // The bottom bar is wired only once, at creation, and only when the host is
                // MainActivity.
                if (activity is MainActivity) {
                    val mainActivity = activity as MainActivity
                    playlistDetails?.setCustomBottomBar(mainActivity.customBottomBar)
                }
            }

            playlistDetails?.showPlaylistDetails(contentContainer, item)
        } catch (e: Exception) {
            Log.e("RecommendPlaylistAdapter", "显示歌单详情失败", e)
        }
    }

    // 辅助方法：格式化播放量（如 125000 → 12w）
    private fun formatListenCount(count: String?): String {
        return when {
            count.isNullOrBlank() -> ""
            else -> {
                try {
                    // Text outside the Int range also throws NumberFormatException and falls back
                    // to the raw text.
                    val num = count.toInt()
                    when {
                        // Integer division truncates, so 999 gives "999次", 1500 gives "1k", 9999
                        // gives "9k" and 15999 gives "1w".
                        num < 1000 -> "${num}次"
                        num < 10000 -> "${num / 1000}k"
                        else -> "${num / 10000}w"
                    }
                } catch (e: NumberFormatException) {
                    count // 解析失败则直接显示原文本
                }
            }
        }
    }

    /**
     * 隐藏歌单详情
     */
    fun hidePlaylistDetails() {
        playlistDetails?.hideDetails()
    }

    /**
     * 检查是否正在显示详情
     */
    fun isShowingDetails(): Boolean {
        // Returns false before the first tap, because no details instance exists yet.
        return playlistDetails?.isShowing() ?: false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendPageViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val binding = ItemBoutiqueBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return RecommendPageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecommendPageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * 更新数据
     */
    fun updateItems(newItems: List<RecommendPlaylistItem>) {
        // Clears and refills the list passed to the constructor, so the caller's list changes as
        // well.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
