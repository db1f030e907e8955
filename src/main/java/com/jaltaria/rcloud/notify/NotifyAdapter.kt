/*
 * Shows one page of notifications as a vertical list. load puts an empty adapter on the
 * RecyclerView and fetches the personal or global list for the signed-in user on the fragment's
 * view lifecycle. It then swaps the result into the adapter with updateNotifications, or shows a
 * toast with the error.
 */
package com.jaltaria.rcloud.notify

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemNotifyBinding
import com.jaltaria.rcloud.profile.local.UserManager
import kotlinx.coroutines.launch

/**
 * 通知面板一页的列表：每条通知一行 item_notify（标题、时间、内容）
 */
class NotifyAdapter(
    private var notifications: List<Notification> = emptyList()
) : RecyclerView.Adapter<NotifyAdapter.NotifyViewHolder>() {

    /**
     * The three views are looked up once per holder, so binding only sets their text.
     */
    class NotifyViewHolder(binding: ItemNotifyBinding) : RecyclerView.ViewHolder(binding.root) {
        val title: TextView = binding.root.findViewById(R.id.tv_title)
        val date: TextView = binding.root.findViewById(R.id.tv_date)
        val content: TextView = binding.root.findViewById(R.id.tv_content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifyViewHolder =
        NotifyViewHolder(ItemNotifyBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: NotifyViewHolder, position: Int) {
        val notification = notifications[position]
        holder.title.text = notification.title
        holder.date.text = notification.createdAt
        holder.content.text = notification.content
    }

    override fun getItemCount(): Int = notifications.size

    /**
     * Replaces the list reference and redraws every row, with no per-item change animations.
     */
    fun updateNotifications(list: List<Notification>) {
        notifications = list
        notifyDataSetChanged()
    }

    companion object {
        /**
         * 给页面的列表装上适配器，并加载当前用户的个人通知（personal）或全局通知
         */
        @JvmStatic
        fun load(fragment: Fragment, list: RecyclerView, personal: Boolean) {
            // Attached before the request, so the list shows empty rather than without an adapter
            // while loading.
            val adapter = NotifyAdapter()
            list.layoutManager = LinearLayoutManager(list.context)
            list.adapter = adapter
            val token = UserManager.getInstance(fragment.requireContext()).getUserToken()
            // Without a token nothing is requested, and the list stays empty with no message.
            if (token.isEmpty()) return
            // This scope runs on the main thread and is cancelled when the fragment's view is
            // destroyed, so the result never reaches a destroyed view.
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val result = if (personal) NotifyManager.getList(token) else NotifyManager.getGlobalList(token)
                result.onSuccess { adapter.updateNotifications(it.notifications) }
                result.onFailure {
                    // Falls back to toString when the throwable has no message.
                    Toast.makeText(list.context, it.localizedMessage ?: it.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
