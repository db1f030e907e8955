/*
 * Shows the playback queue in a RecyclerView. The row whose localId equals currentPlayingId gets a
 * status icon and primary tint, and the icon pulses while PlayController reports playback. A tap
 * stores the item through AudioDataManager, calls MusicInfoManager to update and play, then calls
 * the onItemClick callback. Drags start only from a row's drag icon. They reorder the local list
 * step by step, and the net move is then reported once to QueueManager, whose memory cache
 * replaces the adapter's contents and is saved to a file.
 */
package com.jaltaria.rcloud.adapter

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper.performKeyboardTap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 播放队列适配器
 * 调用方式：RecyclerView.adapter = QueueAdapter(context, list, onItemClick, onDeleteClick, queueManager)
 */
class QueueAdapter(
    private val context: Context,
    private val queueItems: MutableList<QueueManager.QueueItem>,
    private val onItemClick: (QueueManager.QueueItem, Int) -> Unit,
    private val onDeleteClick: (QueueManager.QueueItem, Int) -> Unit,
    private val queueManager: QueueManager  // 通过外部传入QueueManager
) : RecyclerView.Adapter<QueueAdapter.QueueViewHolder>() {

    // 防止快速连续点击
    private var lastClickTime: Long = 0
    /**
     * A click is rejected while less than this many milliseconds have passed since the last
     * accepted click.
     */
    private val clickInterval = 300L // 300ms内只允许一次点击

    // 当前播放的项目ID（使用localId来标识）
    private var currentPlayingId: Int? = null

    // 拖拽操作相关
    private var dragFromPosition = -1
    /**
     * Set at drag start and on each onMove, but clearView reads only dragStartPosition and the
     * holder's final adapter position.
     */
    private var dragToPosition = -1
    /**
     * Stays set after the idle state change, so that clearView can compare it with the final
     * position and report the net move.
     */
    private var dragStartPosition = -1

    // ItemTouchHelper引用
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * 检查是否是快速点击
     */
    private fun isFastClick(): Boolean {
        // Only accepted clicks update lastClickTime, so rejected taps do not extend the window.
        // With clicks at 1000, 1200 and 1350 ms, the click at 1200 is rejected (200 < 300) and the
        // click at 1350 is accepted (350 ≥ 300).
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastClickTime < clickInterval) {
            true
        } else {
            lastClickTime = currentTime
            false
        }
    }

    /**
     * ViewHolder - 持有视图引用，避免频繁findViewById
     */
    class QueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder; recycled holders reuse these references across binds.
         */
        val serialNumber: TextView = itemView.findViewById(R.id.Serial_Number)
        val statusIcon: ImageView = itemView.findViewById(R.id.status_icon)
        val musicName: TraceTextView = itemView.findViewById(R.id.tv_music_name)
        val musicArtist: TraceTextView = itemView.findViewById(R.id.tv_music_artist)
        val deleteButton: ImageView = itemView.findViewById(R.id.delete_item)
        val dragIcon: ImageView = itemView.findViewById(R.id.drag_icon)

        // 呼吸动画相关
        private var breathingAnimator: ObjectAnimator? = null
        /**
         * Records whether this row should be pulsing, separately from whether an animator exists,
         * so that the state survives detach and reattach.
         */
        private var breathingWanted = false

        init {
            // The animator is cancelled on detach but breathingWanted is kept, so a row scrolled
            // back into view resumes pulsing on attach.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (breathingWanted && breathingAnimator == null) startBreathingAnimation()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    breathingAnimator?.cancel()
                    breathingAnimator = null
                }
            })
        }

        // 开始呼吸效果
        fun startBreathingAnimation() {
            // stopBreathingAnimation clears breathingWanted, so the flag must be set again after
            // it.
            stopBreathingAnimation() // 确保没有多个动画同时运行
            breathingWanted = true
            // While the row is detached, only the flag is recorded and the attach listener starts
            // the animation later.
            if (!itemView.isAttachedToWindow) return

            // Alpha动画 - 呼吸渐变
            breathingAnimator = ObjectAnimator.ofFloat(statusIcon, "alpha", 0.3f, 1.0f, 0.3f).apply {
                // Keyframes 0.3 → 1.0 → 0.3 over 2000 ms give a 1000 ms fade-in and a 1000 ms
                // fade-out, and the loop restarts at the same alpha it ended on.
                duration = 2000 // 2秒一个周期
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                start()
            }
        }

        // 停止呼吸效果
        fun stopBreathingAnimation() {
            breathingWanted = false
            breathingAnimator?.cancel()
            breathingAnimator = null
            // Cancelling leaves alpha at whatever value the animation had reached, so it is reset
            // explicitly.
            statusIcon.alpha = 1.0f // 恢复完全不透明
        }
    }

    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params, and RecyclerView
        // adds the view itself.
        val view = LayoutInflater.from(context).inflate(
            R.layout.item_queue,
            parent,
            false
        )
        return QueueViewHolder(view)
    }

    /**
     * 绑定数据到ViewHolder
     */
    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        // Holders are recycled, so each branch below sets visibility, the animation and the tint,
        // leaving nothing from a previous item.
        val queueItem = queueItems[position]

        // 设置序号
        holder.serialNumber.text = (position + 1).toString()

        // 设置歌曲名和艺术家
        holder.musicName.text = queueItem.songName
        holder.musicArtist.text = queueItem.songArtist

        // 使用localId判断是否为当前播放项
        val isCurrentPlaying = (queueItem.localId == currentPlayingId)

        // Playback state is read only at bind time, so the pulse changes only when this row is
        // rebound, for example through setCurrentPlayingId or a full refresh.
        if (isCurrentPlaying) {
            // 当前播放项：显示播放图标，隐藏序号
            holder.serialNumber.visibility = View.INVISIBLE
            // INVISIBLE rather than GONE keeps both views occupying their layout space.
            holder.statusIcon.visibility = View.VISIBLE

            // 根据播放状态控制呼吸动画和图标
            if (isPlaying()) {
                holder.startBreathingAnimation() // 播放时呼吸闪烁
            } else {
                holder.stopBreathingAnimation() // 暂停时图标固定（不动）
            }

            // 当前播放项：文本使用主题色
            holder.musicName.setTraceTextTintKey("colorPrimary")
            // Tints are given as theme keys that TraceTextView resolves, not as color values.
            holder.musicArtist.setTraceTextTintKey("colorPrimary")
        } else {
            // 非当前播放项：显示序号，隐藏播放图标
            holder.serialNumber.visibility = View.VISIBLE
            holder.statusIcon.visibility = View.INVISIBLE

            // 停止呼吸动画
            holder.stopBreathingAnimation()

            // 非当前播放项：普通文本颜色
            holder.musicName.setTraceTextTintKey("text_level1")
            holder.musicArtist.setTraceTextTintKey("text_level2")
        }

        // 设置整个item的点击事件
        holder.itemView.setOnClickListener {
            handleItemClick(holder, queueItem, position, it)
        }

        // 设置删除按钮点击事件
        holder.deleteButton.setOnClickListener {
            handleDeleteClick(holder, queueItem, position, it)
        }

        // 设置拖动图标的拖拽事件
        holder.dragIcon.setOnTouchListener { v, event ->
            handleDragTouch(holder, v, event)
        }
    }

    /**
     * 检查是否正在播放音乐
     */
    private fun isPlaying(): Boolean {
        // Any exception from PlayController is treated as not playing, which leaves the icon
        // static.
        return try {
            val playController = PlayController.getInstance(context)
            playController.isCurrentlyPlaying()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 处理点击事件
     */
    private fun handleItemClick(
        holder: QueueViewHolder,
        queueItem: QueueManager.QueueItem,
        position: Int,
        view: View
    ) {
        // The debounce applies only to row taps; the delete button has none.
        if (isFastClick()) {
            return
        }

        // 触发震动反馈
        performKeyboardTap(holder.itemView)
        // The item is stored before the MusicInfoManager calls and before the external callback
        // runs.
        saveAudioData(queueItem,position)

        // 更新音乐信息
        MusicInfoManager.updateMusicInfo(holder.itemView.context)

        // 开始播放
        MusicInfoManager.playCurrentMusic(holder.itemView.context)

        // 调用外部传入的点击回调
        onItemClick(queueItem, position)
    }

    /**
     * 保存当前音乐信息
     */
    private fun saveAudioData(queueItem: QueueManager.QueueItem, position: Int) {

        // 使用 AudioDataManager 保存数据
        AudioDataManager.saveCurrentAudio(
            context = context,
            localId = queueItem.localId,
            songId = queueItem.songId,
            songName = queueItem.songName,
            songRoute = queueItem.route,
            songArtist = queueItem.songArtist
        )
    }

    /**
     * 拖拽排序后刷新当前播放项
     */
    private fun updateCurrentPlayingIdAfterReorder() {
        // Re-notifies the current row if its localId is still in the list; if it is not found,
        // nothing changes.
        currentPlayingId?.let { currentId ->
            // 在新的队列中查找localId仍然存在的项目
            val currentItem = queueItems.find { it.localId == currentId }

            if (currentItem != null) {
                queueItems.indexOf(currentItem)
                setCurrentPlayingId(currentId)
            }
        }
    }

    /**
     * 处理拖动事件
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun handleDragTouch(holder: QueueViewHolder, view: View, event: MotionEvent): Boolean {
        // Only ACTION_DOWN is consumed, and it starts the drag at once, because long-press
        // dragging is disabled below.
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 开始拖动
                itemTouchHelper?.startDrag(holder)
                true
            }
            else -> false
        }
    }

    /**
     * 处理删除点击事件
     */
    private fun handleDeleteClick(
        holder: QueueViewHolder,
        queueItem: QueueManager.QueueItem,
        position: Int,
        view: View
    ) {
        // Removal itself is left to the onDeleteClick callback; this adapter only gives haptic
        // feedback.
        performKeyboardTap(holder.deleteButton)
        onDeleteClick(queueItem, position)
    }

    /**
     * 创建ItemTouchHelper用于拖拽排序
     */
    fun createItemTouchHelper(): ItemTouchHelper {
        // Drag directions are UP|DOWN and swipe directions are 0. The helper is stored so that
        // handleDragTouch can start drags, which means this must be called before drag icons work,
        // and the caller must attach the returned helper to the RecyclerView.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // onMove can run several times in one drag. For example, moving a row from 0 to 2
                // through 0→1 and then 1→2 shifts only the local list each time; QueueManager
                // later receives the single move 0→2.
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                // NO_POSITION means a holder is not currently bound to an adapter position, so the
                // step is refused.
                if (fromPosition == RecyclerView.NO_POSITION ||
                    toPosition == RecyclerView.NO_POSITION) return false

                dragToPosition = toPosition

                // 更新adapter内容
                val item = queueItems.removeAt(fromPosition)
                queueItems.add(toPosition, item)
                notifyItemMoved(fromPosition, toPosition)

                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不处理滑动删除
            }

            override fun isLongPressDragEnabled(): Boolean {
                // 禁用长按拖拽，只通过拖动图标拖拽
                return false
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        viewHolder?.itemView?.alpha = 0.7f
                        // A null holder records -1, which makes clearView skip syncing.
                        dragFromPosition = viewHolder?.adapterPosition ?: -1
                        dragStartPosition = dragFromPosition
                        dragToPosition = dragFromPosition
                    }
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        dragFromPosition = -1
                        dragToPosition = -1
                        // 注意：这里不清空dragStartPosition，在clearView中清空
                    }
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f

                // The holder's position after all onMove steps is the net destination of the drag.
                val toPosition = viewHolder.adapterPosition
                // 确保位置有效且已经移动
                if (dragStartPosition != -1 &&
                    toPosition != RecyclerView.NO_POSITION &&
                    dragStartPosition != toPosition) {

                    // 同步到QueueManager
                    queueManager.moveItem(dragStartPosition, toPosition)

                    // 获取QueueManager中的新队列顺序
                    val newQueue = queueManager.getMemoryCache()

                    // 获取当前播放的歌曲信息
                    val currentSongInfo = AudioDataManager.getCurrentPlayingAudio(context)

                    currentSongInfo?.let { songInfo ->
                        // 在新队列中找到songId和route都匹配的项目
                        val newPlayingItem = newQueue.find {
                            // The current song is matched by songId and route rather than by
                            // localId, because the stored localId may no longer match the
                            // reordered queue.
                            it.songId == songInfo.song_id &&
                                    it.route == songInfo.song_route
                        }

                        // 仅当localId发生变化时更新
                        if (newPlayingItem != null && newPlayingItem.localId != songInfo.localId) {
                            // 1. 更新当前播放音乐信息（包括localId）
                            AudioDataManager.saveCurrentAudio(
                                context = context,
                                localId = newPlayingItem.localId,  // 新的localId
                                songId = songInfo.song_id,
                                songName = songInfo.song_name,
                                songRoute = songInfo.song_route,
                                songArtist = songInfo.song_artist
                            )

                            // 2. 更新currentPlayingId为新的localId
                            setCurrentPlayingId(newPlayingItem.localId)
                        }
                    }

                    // 更新当前adapter
                    queueItems.clear()
                    // The memory cache replaces the local list, and the full refresh rebinds every
                    // row, which also renumbers them.
                    queueItems.addAll(newQueue)
                    notifyDataSetChanged()

                    // 保存到本地文件
                    CoroutineScope(Dispatchers.IO).launch {
                        // The file save runs on the IO dispatcher, off the main thread.
                        queueManager.saveToLocalFile()
                    }
                }

                // clearView runs after every drag, including drags with no net move, so all three
                // fields are reset for the next drag.
                dragFromPosition = -1
                dragToPosition = -1
                dragStartPosition = -1

                // 更新当前播放ID的索引位置（保险措施）
                updateCurrentPlayingIdAfterReorder()
            }
        }).also { itemTouchHelper = it }
    }

    /**
     * 设置当前播放的项目
     */
    fun setCurrentPlayingId(localId: Int?) {
        // Both the old row and the new row are notified, so the highlight moves. For example,
        // changing from id 7 at index 2 to id 9 at index 5 rebinds rows 2 and 5, and passing null
        // only clears the old row.
        val previousId = currentPlayingId
        currentPlayingId = localId

        // 获取之前播放项目的索引
        previousId?.let { id ->
            val index = queueItems.indexOfFirst { it.localId == id }
            // An id that is not in the list (index -1) is skipped.
            if (index != -1) notifyItemChanged(index)
        }

        // 获取新播放项目的索引
        localId?.let { id ->
            val index = queueItems.indexOfFirst { it.localId == id }
            if (index != -1) notifyItemChanged(index)
        }
    }

    /**
     * 更新整个队列
     */
    fun updateQueue(newQueue: List<QueueManager.QueueItem>) {
        // Mutates the same list object that was passed to the constructor rather than a copy.
        queueItems.clear()
        queueItems.addAll(newQueue)
        notifyDataSetChanged()
    }

    /**
     * 获取当前队列的副本
     */
    fun getCurrentQueue(): List<QueueManager.QueueItem> {
        // Returns a snapshot, so later changes to the adapter do not affect it.
        return queueItems.toList()
    }

    /**
     * 获取指定位置的项目
     */
    fun getItem(position: Int): QueueManager.QueueItem? {
        // Out-of-range positions give null; with 5 items, position 5 returns null.
        return if (position in 0 until queueItems.size) {
            queueItems[position]
        } else {
            null
        }
    }

    /**
     * 移除指定位置的项目
     */
    fun removeItem(position: Int) {
        if (position in 0 until queueItems.size) {
            queueItems.removeAt(position)
            notifyItemRemoved(position)
            // Rows after the removed one are rebound so that their serial numbers shift. Removing
            // position 1 from 5 items leaves 4 and rebinds positions 1 to 3. QueueManager and
            // currentPlayingId are not touched here.
            notifyItemRangeChanged(position, queueItems.size - position)
        }
    }

    /**
     * 获取项目总数
     */
    override fun getItemCount(): Int = queueItems.size
}
