/*
 * Places home page sections in a vertical list, one row per entry of sections, each row showing a
 * title and a nested list driven by an adapter passed in at construction. A row's view type is its
 * SectionType ordinal, which onCreateViewHolder decodes back to pick one of three layouts.
 * RECOMMEND, TIKTOK and HOT share the playlist layout and differ only in the adapter chosen at
 * bind time. Each section type reuses the same adapter instance on every bind.
 */
package com.jaltaria.rcloud.fragment.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.databinding.ItemHomeSectionDailyRecommendBinding
import com.jaltaria.rcloud.databinding.ItemHomeSectionHeartbeatBinding
import com.jaltaria.rcloud.databinding.ItemHomeSectionPlaylistBinding

/**
 * 首页分区适配器
 *
 * Each row is one section: a title plus a nested list that shows the section's own adapter. The
 * child adapters are created and filled by HomeFragment; this adapter only places them, so data
 * updates go straight to the child adapters and never rebind the sections.
 */
class HomeSectionAdapter(
    private val sections: List<HomeSection>,
    private val recommendAdapter: RecommendPlaylistAdapter,
    private val tiktokAdapter: RecommendPlaylistAdapter,
    private val hotAdapter: RecommendPlaylistAdapter,
    private val heartbeatAdapter: HeartbeatAdapter,
    /** Kept with the other section adapters; no SectionType shows recent playlists. */
    private val recentAdapter: RecyclerView.Adapter<*>? = null,
    private val dailyRecommendAdapter: DailyRecommendAdapter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class DailyRecommendViewHolder(val binding: ItemHomeSectionDailyRecommendBinding) :
        RecyclerView.ViewHolder(binding.root)

    class HeartbeatViewHolder(val binding: ItemHomeSectionHeartbeatBinding) :
        RecyclerView.ViewHolder(binding.root)

    class PlaylistViewHolder(val binding: ItemHomeSectionPlaylistBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * The count comes from the list given at construction; nothing here changes it, so the number
     * of rows stays fixed.
     */
    override fun getItemCount(): Int = sections.size

    /**
     * For example, a HOT section yields view type 4, its position in the enum.
     */
    override fun getItemViewType(position: Int): Int = sections[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Indexing values() by the ordinal restores the type; the when lists every constant, so a
        // new SectionType must gain a branch here before this compiles.
        return when (SectionType.values()[viewType]) {
            SectionType.DAILY_RECOMMEND -> {
                val binding = ItemHomeSectionDailyRecommendBinding.inflate(inflater, parent, false)
                // The horizontal layout manager is set once per created row; only the adapter is
                // attached later, in onBindViewHolder.
                binding.rvDailyRecommend.layoutManager =
                    LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                DailyRecommendViewHolder(binding)
            }
            SectionType.HEARTBEAT -> {
                // Unlike the other two layouts, no layout manager is set on the heartbeat list
                // here.
                HeartbeatViewHolder(ItemHomeSectionHeartbeatBinding.inflate(inflater, parent, false))
            }
            SectionType.RECOMMEND, SectionType.TIKTOK, SectionType.HOT -> {
                val binding = ItemHomeSectionPlaylistBinding.inflate(inflater, parent, false)
                binding.rvList.layoutManager =
                    LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                PlaylistViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class always matches the section type, because the holder was built from this
        // position's view type.
        val section = sections[position]
        // The child adapter is set only when it changes, so rebinding a row keeps the nested
        // list's scroll position.
        when (holder) {
            is DailyRecommendViewHolder -> {
                holder.binding.tvTitle.text = section.title
                if (holder.binding.rvDailyRecommend.adapter !== dailyRecommendAdapter) {
                    holder.binding.rvDailyRecommend.adapter = dailyRecommendAdapter
                }
            }
            is HeartbeatViewHolder -> {
                holder.binding.tvTitle.text = section.title
                if (holder.binding.vpHeartbeat.adapter !== heartbeatAdapter) {
                    holder.binding.vpHeartbeat.adapter = heartbeatAdapter
                }
            }
            is PlaylistViewHolder -> {
                holder.binding.tvTitle.text = section.title
                // Only the three playlist types reach this branch, so else means RECOMMEND; a
                // TIKTOK section, for example, gets tiktokAdapter.
                val adapter = when (section.type) {
                    SectionType.TIKTOK -> tiktokAdapter
                    SectionType.HOT -> hotAdapter
                    else -> recommendAdapter
                }
                if (holder.binding.rvList.adapter !== adapter) {
                    holder.binding.rvList.adapter = adapter
                }
            }
        }
    }
}
