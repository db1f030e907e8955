/*
 * Shows daily recommendation cards in a RecyclerView and opens a playlist detail panel when one is
 * tapped. Each bind loads three covers and sets the title and joined artist names. It then reads a
 * colour from the first cover on an IO coroutine and applies it to the card on the main thread. A
 * tap builds a playlist item from the card and shows it in the activity's content_container. One
 * PlaylistDetails held by the adapter is reused for every card.
 */
package com.jaltaria.rcloud.fragment.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemMay0Binding
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.utils.CornerAnimator
import com.jaltaria.rcloud.utils.ColorCache
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 日常推荐适配器
 * @param fragment 宿主Fragment
 */
class DailyRecommendAdapter(
    private var items: List<DailyRecommendItem> = emptyList(),
    private val fragment: Fragment,
    private val canPerformClick: () -> Boolean = { true }
) : RecyclerView.Adapter<DailyRecommendAdapter.ViewHolder>() {

    // A single animator is shared by every holder and attached to each card on bind.
    private val cornerAnimator = CornerAnimator()
    // Null until the first tap creates it or setPlaylistDetails supplies one. After that, every
    // tap reuses it.
    private var playlistDetails: PlaylistDetails? = null

    inner class ViewHolder(private val binding: ItemMay0Binding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: DailyRecommendItem, position: Int) {
            item.title?.let { binding.tvTitle.text = it }
            item.cover1?.let { url ->
                GlideImageLoader.load(binding.ivCover1, url)
                // 根据封面取色，再在主线程设置卡片背景
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        // The cache key depends only on the adapter position, so position 2 gives
                        // "daily_recommend_2" whatever the URL.
                        val hexColor = ColorCache.getColorFromCover(url, "daily_recommend_$position")
                        // The card view is changed only from the main dispatcher, after the colour
                        // lookup finishes on IO.
                        GlobalScope.launch(Dispatchers.Main) {
                            binding.cardContainer.setCardBackgroundColor(Color.parseColor(hexColor))
                        }
                    } catch (e: Exception) { }
                }
            }
            item.cover2?.let { url -> GlideImageLoader.load(binding.ivCover2, url) }
            item.cover3?.let { url -> GlideImageLoader.load(binding.ivCover3, url) }
            // Null names are dropped before joining. For example, "A", null and "C" become "A、C".
            val artists = listOf(item.artist1, item.artist2, item.artist3).filter { it != null }
            if (artists.isNotEmpty()) {
                binding.tvArtist.text = artists.joinToString("、")
            }
            // The tap does nothing when canPerformClick returns false or the card has no first
            // cover.
            binding.root.setOnClickListener {
                if (canPerformClick()) {
                    HapticFeedbackHelper.performKeyboardTap(binding.root)
                    val coverUrl = item.cover1
                    if (coverUrl != null) {
                        openPlaylistDetails(coverUrl, item.allJsons, item.title ?: "每日推荐")
                    }
                }
            }
            cornerAnimator.bind(binding.root)
        }
    }

    private fun openPlaylistDetails(coverUrl: String, allJsons: String?, title: String) {
        try {
            // Details open only when allJsons is non-null and non-empty. Otherwise the tap is
            // silently ignored.
            if (allJsons != null && allJsons.isNotEmpty()) {
                val playlistItem = RecommendPlaylistItem(
                    id = null, name = title, img = coverUrl, listencnt = null
                )
                val activity = fragment.requireActivity()
                val container = activity.findViewById<ViewGroup>(R.id.content_container)
                val current = playlistDetails
                // On the first tap, the panel is created with the MAY action. It gets the bottom
                // bar only when the host is MainActivity, and it is stored before being shown.
                if (current == null) {
                    val details = PlaylistDetails(fragment, PlaylistDetails.PlaylistAction.MAY)
                    if (activity is MainActivity) {
                        details.setCustomBottomBar(activity.customBottomBar)
                    }
                    setPlaylistDetails(details)
                    details.showPlaylistDetails(container!!, playlistItem, allJsons)
                } else {
                    current.showPlaylistDetails(container!!, playlistItem, allJsons)
                }
            }
        } catch (e: Exception) { }
    }

    override fun getItemCount(): Int = items.size
    // The position is passed through because bind uses it in the colour cache key.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMay0Binding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }
    fun setPlaylistDetails(playlistDetails: PlaylistDetails) {
        this.playlistDetails = playlistDetails
    }
    // The whole list is replaced, and every visible card is rebound.
    fun updateItems(items: List<DailyRecommendItem>) {
        this.items = items
        notifyDataSetChanged()
    }
}
