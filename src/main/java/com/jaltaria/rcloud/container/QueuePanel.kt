/*
 * Shows the playback queue as a bottom dialog built with TipsDialogBuilder, and keeps its list in
 * step with QueueManager. show() fetches the manager, and the dialog's view callback wires the
 * list, the clear button and the locate button. It then loads the queue: first from the memory
 * cache, then from the local file on the IO dispatcher. Clearing and removing change the memory
 * cache first, update the adapter, and then save to the file in the background. currentAdapter is
 * the shared link that refreshQueueData and the click handlers write through, so the panel must be
 * built before they have any effect.
 */
package com.jaltaria.rcloud.container

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.QueueAdapter
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 播放队列面板
 * 用于显示、管理和控制播放队列
 */
object QueuePanel {

    /**
     * Set by each call to show and held while the panel's list is attached to a window;
     * refreshQueueData does nothing while no panel is shown.
     */
    private var currentAdapter: QueueAdapter? = null
    /**
     * Replaced on each show; until the first show it is null, and clearing, removing and loading
     * do nothing.
     */
    private var queueManager: QueueManager? = null

    /**
     * 显示队列面板
     * @param fragment Fragment实例
     */
    fun show(fragment: Fragment) {
        val context = fragment.requireContext()
        queueManager = QueueManager.getInstance(context)

        val builder = TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setBottomSmoothDuration(300, 300)
            .setView(R.layout.panel_queue) { panelView ->
                setupPanelContent(context, panelView)
            }
            .setPosition(TipsDialogPosition.BOTTOM)

        // The panel content is only wired up through the setView callback, so currentAdapter is
        // set during this dialog's setup, not before show is called.
        builder.show()
    }

    /**
     * 设置面板内容
     */
    private fun setupPanelContent(context: Context, panelView: View) {
        // 应用系统栏边距
        val listView = panelView.findViewById<View>(R.id.listView)
        // The dialog is set to ignore system bar insets, so the list takes them as bottom padding
        // instead.
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(listView)

        // 设置RecyclerView
        val recyclerView = setupRecyclerView(panelView, context)

        // 设置清空按钮
        setupClearButton(panelView, context)

        // 加载队列数据
        loadQueueData(context, recyclerView)
    }

    /**
     * 设置清空按钮
     */
    private fun setupClearButton(panelView: View, context: Context) {
        val clearButton = panelView.findViewById<View>(R.id.card_content1)
        clearButton.setOnClickListener { view ->
            onClearButtonClick(clearButton, view)
        }

        // 设置定位播放按钮
        val locateButton = panelView.findViewById<View>(R.id.gps)
        locateButton.setOnClickListener { view ->
            onScrollButtonClick(locateButton, panelView, view)
        }
    }

    /**
     * 定位播放按钮点击事件
     */
    private fun onScrollButtonClick(button: View, panelView: View, it: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        // R.id.listView is the same view that setupRecyclerView treats as a RecyclerView, so this
        // cast matches it.
        val recyclerView = panelView.findViewById<View>(R.id.listView) as RecyclerView
        scrollToCurrentPlayingItem(recyclerView)
    }

    /**
     * 清空按钮点击事件
     */
    private fun onClearButtonClick(button: View, view: View) {
        HapticFeedbackHelper.performKeyboardTap(button)

        // 清空内存缓存
        queueManager?.clearMemoryCache()

        // 立即更新UI
        currentAdapter?.updateQueue(emptyList())

        // 异步保存到本地文件
        CoroutineScope(Dispatchers.IO).launch {
            queueManager?.saveToLocalFile()
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView(panelView: View, context: Context): RecyclerView {
        val recyclerView = panelView.findViewById<RecyclerView>(R.id.listView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // 没有队列管理器时不设置Adapter
        val manager = queueManager ?: return recyclerView

        // 创建Adapter
        val adapter = QueueAdapter(
            context = context,
            queueItems = mutableListOf(),
            onItemClick = { item, position -> onItemSelected(item, position) },
            onDeleteClick = { item, position -> onItemRemoveClick(context, item, position) },
            queueManager = manager
        )
        currentAdapter = adapter
        recyclerView.adapter = adapter
        // The identity check keeps a panel that is detaching from clearing a newer panel's
        // adapter. For example, if panel A detaches after panel B was shown, currentAdapter stays
        // B.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                currentAdapter = adapter
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (currentAdapter === adapter) currentAdapter = null
            }
        })

        // 添加拖拽交互
        adapter.createItemTouchHelper().attachToRecyclerView(recyclerView)

        return recyclerView
    }

    /**
     * 加载队列数据
     */
    private fun loadQueueData(context: Context, recyclerView: RecyclerView? = null) {
        // 首先尝试从内存显示
        val memoryQueue = queueManager?.getMemoryCache() ?: emptyList()
        // Memory data is shown at once, so the panel is filled before the file read finishes.
        currentAdapter?.updateQueue(memoryQueue)
        updateCurrentPlayingStatus(context)

        // 同时异步从本地文件加载最新数据
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val localQueue = queueManager?.loadFromLocalFile() ?: emptyList()

                withContext(Dispatchers.Main) {
                    // 如果本地数据与内存数据不同，更新UI
                    if (localQueue.isNotEmpty() && localQueue != memoryQueue) {
                        queueManager?.loadQueueItemsToMemory(localQueue)
                        currentAdapter?.updateQueue(localQueue)
                        updateCurrentPlayingStatus(context)
                    }

                    // 延迟执行滚动操作，确保UI更新完成
                    recyclerView?.post {
                        scrollToCurrentPlayingItem(recyclerView)
                    }
                }
            } catch (e: Exception) {
                // On a failure the stack trace is only printed, and the memory-based list stays as
                // shown.
                e.printStackTrace()
            }
        }
    }

    /**
     * 项目选中事件
     */
    @JvmStatic fun onItemSelected(item: QueueManager.QueueItem, position: Int) {
        // Only the highlighted item in the adapter changes; position is not used.
        currentAdapter?.setCurrentPlayingId(item.localId)
    }

    /**
     * 项目删除事件
     */
    private fun onItemRemoveClick(context: Context, item: QueueManager.QueueItem, position: Int) {
        removeFromQueue(context, position)
    }

    /**
     * 从队列中移除项目
     */
    private fun removeFromQueue(context: Context, position: Int) {
        val memoryQueue = queueManager?.getMemoryCache() ?: return
        // The change is made on a copy and then loaded back into memory, so the cache and the
        // adapter get the same list.
        val mutableList = memoryQueue.toMutableList()

        // Positions outside the list are ignored. For example, with 3 items, removing position 1
        // leaves 2 items, and the old position 2 becomes 1.
        if (position in 0 until mutableList.size) {
            mutableList.removeAt(position)
            queueManager?.loadQueueItemsToMemory(mutableList)
            currentAdapter?.updateQueue(mutableList)

            // 异步保存到本地文件
            CoroutineScope(Dispatchers.IO).launch {
                queueManager?.saveToLocalFile()
            }
        }
    }

    /**
     * 滚动到当前播放项
     */
    private fun scrollToCurrentPlayingItem(recyclerView: RecyclerView) {
        // Nothing is scrolled while no panel is shown.
        if (currentAdapter == null) return

        val queue = queueManager?.getMemoryCache() ?: emptyList()
        val currentInfo = MusicInfoManager.getCurrentMusicInfo() ?: return

        // 查找正在播放的项索引
        val index = queue.indexOfFirst {
            // An item matches on song id, name and artist together. If there are duplicates, the
            // first one in queue order is used.
            it.songId == currentInfo.songId &&
                    it.songName == currentInfo.songName &&
                    it.songArtist == currentInfo.artistName
        }

        if (index != -1) {
            // 滚动到该位置
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            // An offset of 0 puts the playing item at the top of the list.
            layoutManager?.scrollToPositionWithOffset(index, 0)

            // 添加闪烁动画
            recyclerView.post {
                // This is posted so the scroll is laid out first. If no view holder exists at that
                // index yet, no flash happens.
                flashItemAt(recyclerView, index)
            }
        }
    }


    /**
     * 使指定位置的项闪烁
     */
    private fun flashItemAt(recyclerView: RecyclerView, position: Int) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
        viewHolder?.itemView?.let { itemView ->
            // 先设置低透明度（像眨眼睛一样快速眨一下）
            itemView.alpha = 0.5f

            // 使用 ViewPropertyAnimator 的短时间动画
            itemView.animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }
    }

    /**
     * 更新当前播放状态
     */
    private fun updateCurrentPlayingStatus(context: Context) {
        // 更新适配器中的当前播放ID
        val currentInfo = MusicInfoManager.getCurrentMusicInfo() ?: return
        val queue = queueManager?.getMemoryCache() ?: emptyList()

        // If nothing matches, null is passed, which clears the highlight. If no music info is
        // available, the return above leaves the old highlight in place.
        val playingItem = queue.firstOrNull {
            it.songId == currentInfo.songId &&
                    it.songName == currentInfo.songName &&
                    it.songArtist == currentInfo.artistName
        }

        currentAdapter?.setCurrentPlayingId(playingItem?.localId)
    }

    /**
     * 刷新队列数据
     * @param context Context
     */
    fun refreshQueueData(context: Context) {
        // This does nothing unless a panel's list is currently attached.
        if (currentAdapter == null) return
        val memoryQueue = queueManager?.getMemoryCache() ?: emptyList()
        currentAdapter?.updateQueue(memoryQueue)
        updateCurrentPlayingStatus(context)
    }
}
