/*
 * Runs a right-side multi-select editor dialog over a list of media items, and lets the user add
 * the selected items to the favorite playlist, add them to another chosen playlist, remove them
 * from the current playlist, or, on RCLOUD pages, drag to reorder. show() resets the object's
 * shared fields, builds the dialog and wires each button to a private handler, and those handlers
 * hand the actual work to BatchManager or PlaylistManager. Drag results are held in
 * hasUnsavedChanges and currentReorderedItems until the done button saves them or the dismiss
 * listener offers to save them. Because this is a singleton, only one dialog's state is tracked at
 * a time, and each call to show() overwrites it. The status bar icon colour is darkened on open
 * under some conditions and restored on done or dismiss.
 */
package com.jaltaria.rcloud.container

import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.BatchEditorAdapter
import com.jaltaria.rcloud.adapter.PlaylistAdapter
import com.jaltaria.rcloud.fragment.profile.ProfileFragment
import com.jaltaria.rcloud.manager.BatchManager
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.launch

/**
 * 批量管理组件。
 *
 * 负责歌单/音乐列表的多选管理交互。
 * 支持两种场景：
 * - [PlaylistDetails.PlaylistAction.DEFAULT]：普通批量管理（隐藏删除按钮）
 * - [PlaylistDetails.PlaylistAction.RCLOUD]：R 云歌单管理（额外支持拖拽排序）
 *
 * 使用方式：
 * ```
 * BatchManagement.show(
 *     host = fragment,
 *     items = selectedItems,
 *     action = PlaylistDetails.PlaylistAction.RCLOUD,
 *     playlistId = "xxx",
 *     onRefresh = { reloadData() },
 *     onRemoved = { removed -> removeFromUI(removed) }
 * )
 * ```
 *
 * RCLOUD 页面拖拽排序后，点击完成时保存新顺序；
 * 若对话框未点击完成就关闭，则弹出未保存更改提示。
 */
object BatchManagement {

    /**
     * Shared across calls because this is an object; set by show() and read only by onUnsavedSave,
     * which runs after the dialog's own parameters are out of reach. Not reset on dismiss, so it
     * keeps the last shown playlist until the next show().
     */
    private var currentPlaylistId = ""
    /**
     * Refresh callback for the most recent show(), kept so that a save confirmed from the
     * unsaved-changes prompt can still trigger a refresh.
     */
    private var currentOnRefresh: (() -> Unit)? = null
    /**
     * Becomes true on the first RCLOUD drag and is cleared by a done-save, by a dismiss, or by the
     * next show(); it is the switch that decides whether done or dismiss will act on
     * currentReorderedItems.
     */
    private var hasUnsavedChanges = false
    /**
     * Latest full order reported by the adapter after a drag; each drag replaces it, so only the
     * final order is saved.
     */
    private var currentReorderedItems: List<UnifyItem>? = null
    /**
     * Kept so the dismiss listener, which receives no host, can open the unsaved-changes prompt on
     * the same fragment.
     */
    private var currentHost: Fragment? = null

    // ==================== 批量管理入口 ====================

    /**
     * 显示批量管理对话框。
     *
     * @param host 宿主 Fragment
     * @param items 待管理的媒体项列表
     * @param action 页面类型：[PlaylistDetails.PlaylistAction.RCLOUD] 启用排序，[PlaylistDetails.PlaylistAction.DEFAULT] 禁用排序
     * @param playlistId 当前歌单ID
     * @param onRefresh 刷新回调，外部传入
     * @param onRemoved 移除项回调，外部传入，参数为被移除的项列表
     */
    fun show(
        host: Fragment,
        items: List<UnifyItem>,
        action: PlaylistDetails.PlaylistAction = PlaylistDetails.PlaylistAction.DEFAULT,
        playlistId: String = "",
        onRefresh: (() -> Unit)? = null,
        onRemoved: ((List<UnifyItem>) -> Unit)? = null
    ) {
        // A detached host returns before any shared field is touched, so state from a previous
        // dialog is left as it was.
        if (!host.isAdded) return

        currentHost = host
        currentPlaylistId = playlistId
        currentOnRefresh = onRefresh
        // Resetting here keeps a reorder left over from an earlier dialog from being saved into
        // this playlist.
        hasUnsavedChanges = false
        currentReorderedItems = null

        val context = host.requireContext()
        // May be null, so every status bar call below checks it first.
        val activity = host.activity

        // 设置状态栏字体颜色（根据宿主判断，非深色主题下变黑）
        val isProfile = if (activity is MainActivity) activity.isCurrentFragmentProfile() else host is ProfileFragment
        // True only on the profile page with a theme other than DARK or DARKER; for example a
        // profile host under a light theme darkens the icons, and the same host under DARK leaves
        // them alone.
        val shouldSetBlack = isProfile && !listOf(
            TraceColorManager.OmTheme.DARK,
            TraceColorManager.OmTheme.DARKER
        ).contains(TraceColorManager.getConfiguredTheme(context))
        if (shouldSetBlack && activity != null) {
            TraceStatusBarManager.setStatusBarIconColor(activity, true)
        }

        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setOnDismissListener {
                // The listener captures this call's action, shouldSetBlack and activity, so the
                // restore in onBatchDismiss matches what was set here.
                onBatchDismiss(action, shouldSetBlack, activity)
            }
            .setView(R.layout.batch_editor) { view ->
                // 应用底部导航栏适配
                val actionBar = view.findViewById<View>(R.id.bottom_action_bar)
                // Bottom bar gets the system bar inset as a bottom margin and the title gets the
                // status bar inset as a top margin, since the dialog ignores system bar insets.
                InsetsApplyUtil.applySystemBarInsetsToMarinBottom(actionBar)

                // 应用顶部状态栏边距
                val titleContainer = view.findViewById<View>(R.id.title_content)
                InsetsApplyUtil.applyStatusBarInsetsToMarginTop(titleContainer)

                // Without the list view this returns early, and no button, including done, gets a
                // listener.
                val rv = view.findViewById<RecyclerView>(R.id.rv_batch) ?: return@setView
                rv.layoutManager = LinearLayoutManager(context)

                val isRcloudPage = action == PlaylistDetails.PlaylistAction.RCLOUD
                // The adapter owns the selection and the order; this object only learns of changes
                // through the count and reorder callbacks.
                val adapter = BatchEditorAdapter(
                    items = items,
                    onItemClick = ::onItemChecked,
                    onSelectionChanged = { count -> onCountChanged(view, count) },
                    enableDrag = isRcloudPage,
                    onItemsReordered = { updatedList ->
                        onReorderChanged(action, updatedList)
                    }
                )
                rv.adapter = adapter

                // 仅在 RCLOUD 页面启用拖拽排序
                if (isRcloudPage) {
                    // The touch helper is attached only on RCLOUD pages, which matches enableDrag,
                    // so onReorderChanged is only reached there.
                    val itemTouchHelper = adapter.createItemTouchHelper()
                    itemTouchHelper.attachToRecyclerView(rv)
                }

                // 初始化按钮状态（选中数为0时功能按钮暗淡不可点击）
                updateActionButtonsAlpha(view, false)

                // 全选
                val tvChoose = view.findViewById<TraceTextView>(R.id.tv_choose)
                tvChoose?.setOnClickListener { v ->
                    onSelectAllClicked(tvChoose, adapter, items, v)
                }

                // DEFAULT 页面隐藏删除按钮
                if (action == PlaylistDetails.PlaylistAction.DEFAULT) {
                    // The delete listener is still attached further down, but a GONE view cannot
                    // be tapped.
                    view.findViewById<LinearLayout>(R.id.action_delete)?.visibility = View.GONE
                }

                // 歌单详情页根据是否是收藏歌单修改删除按钮文字
                if (action == PlaylistDetails.PlaylistAction.RCLOUD && playlistId.isNotEmpty()) {
                    val userManager = UserManager.getInstance(context)
                    val defaultFavoriteId = userManager.getDefaultFavoritePlaylist()
                    // Both checks must hold, so an empty favorite id never matches an empty
                    // playlist id here.
                    if (defaultFavoriteId.isNotEmpty() && playlistId == defaultFavoriteId) {
                        // 是收藏歌单，修改删除按钮文字为"取消喜欢"
                        val deleteButton = view.findViewById<LinearLayout>(R.id.action_delete)
                        val deleteTextView = deleteButton?.findViewById<TextView>(R.id.tv_delete)
                        // Only the label of the delete button changes; it still calls the same
                        // removal path.
                        deleteTextView?.text = "取消喜欢"
                    }
                }

                // 移动至歌单按钮
                val collectButton = view.findViewById<LinearLayout>(R.id.action_collect_playlist)
                collectButton?.setOnClickListener { v ->
                    onMoveToPlaylistClicked(collectButton, adapter, host, v)
                }

                // 添加到喜欢按钮（根据当前歌单是否是收藏歌单控制显示/隐藏）
                val likeButton = view.findViewById<LinearLayout>(R.id.action_like)
                val userManager = UserManager.getInstance(context)
                val defaultFavoriteId = userManager.getDefaultFavoritePlaylist()
                // Plain equality, so when no favorite is set and playlistId has its default empty
                // value, the two match and the like button is hidden too.
                if (defaultFavoriteId == playlistId) {
                    // 当前是收藏歌单，隐藏按钮
                    likeButton?.visibility = View.GONE
                    Log.d("BatchManagement", "隐藏添加到喜欢按钮，当前是收藏歌单")
                } else {
                    // 当前不是收藏歌单，显示按钮
                    likeButton?.visibility = View.VISIBLE
                    // The listener is attached only in this branch, so a hidden like button has no
                    // handler.
                    likeButton?.setOnClickListener { v ->
                        onAddToFavoriteClicked(likeButton, adapter, host, v)
                    }
                }

                // 删除按钮
                val removeButton = view.findViewById<LinearLayout>(R.id.action_delete)
                // Removal targets the playlistId passed to show(); success reports through
                // onRefresh and onRemoved.
                removeButton?.setOnClickListener { v ->
                    onRemoveClicked(removeButton, adapter, host, playlistId, onRefresh, onRemoved, v)
                }

                // 完成按钮
                val tvDone = view.findViewById<TraceTextView>(R.id.tv_done)
                // Done is the only place inside the dialog where a pending RCLOUD reorder is
                // saved.
                tvDone?.setOnClickListener { v ->
                    onDoneClicked(
                        tvDone, adapter, action, shouldSetBlack,
                        activity, host, playlistId, onRefresh, v
                    )
                }
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    // ==================== 功能按钮回调 ====================

    /**
     * 添加到喜欢按钮点击回调。
     * 将选中项添加到默认收藏歌单。
     */
    private fun onAddToFavoriteClicked(
        v: LinearLayout,
        adapter: BatchEditorAdapter,
        host: Fragment,
        clickedView: View
    ) {
        HapticFeedbackHelper.performKeyboardTap(v)
        val selectedItems = adapter.getSelectedItems()
        // With nothing selected it returns without action; the dimmed state from updateButtonAlpha
        // also leaves the button disabled.
        if (selectedItems.isEmpty()) return

        // The adapter is passed along so BatchManager can work with the same selection state.
        BatchManager.batchAddToFavoritePlaylist(host, selectedItems, adapter)
    }

    /**
     * 移动至歌单按钮点击回调。
     * 显示歌单选择对话框。
     */
    private fun onMoveToPlaylistClicked(
        v: LinearLayout,
        adapter: BatchEditorAdapter,
        host: Fragment,
        clickedView: View
    ) {
        HapticFeedbackHelper.performKeyboardTap(v)
        val selectedItems = adapter.getSelectedItems()
        if (selectedItems.isEmpty()) return

        // Opens a second, bottom dialog on top of this one; the adding itself happens after a
        // playlist is picked there.
        showPlaylistSelectionDialog(host, selectedItems)
    }

    /**
     * 删除按钮点击回调。
     * 从当前歌单批量移除选中项，移除后回调外部刷新。
     */
    private fun onRemoveClicked(
        v: LinearLayout,
        adapter: BatchEditorAdapter,
        host: Fragment,
        playlistId: String,
        onRefresh: (() -> Unit)?,
        onRemoved: ((List<UnifyItem>) -> Unit)?,
        clickedView: View
    ) {
        HapticFeedbackHelper.performKeyboardTap(v)
        val selectedItems = adapter.getSelectedItems()
        // Same empty-selection guard as the other action handlers.
        if (selectedItems.isEmpty()) return

        // The removed list given to onSuccess comes from BatchManager and can differ from
        // selectedItems.
        BatchManager.batchRemoveFromPlaylist(
            fragment = host,
            songs = selectedItems,
            adapter = adapter,
            playlistId = playlistId,
            onSuccess = { removed ->
                notifySelectionRemoved(onRefresh, onRemoved, removed)
            }
        )
    }

    /**
     * 完成按钮点击回调。
     * - RCLOUD 且有未保存排序变更 → 调用 savePlaylistOrder 持久化排序
     * - 关闭对话框、恢复状态栏图标颜色
     */
    private fun onDoneClicked(
        tvDone: TraceTextView,
        adapter: BatchEditorAdapter,
        action: PlaylistDetails.PlaylistAction,
        shouldSetBlack: Boolean,
        activity: FragmentActivity?,
        host: Fragment,
        playlistId: String,
        onRefresh: (() -> Unit)?,
        clickedView: View
    ) {
        HapticFeedbackHelper.performKeyboardTap(tvDone)
        // The count is only logged and does not change what done does.
        val selectedCount = adapter.getSelectedItems().size
        Log.d("BatchManagement", "选中的项目数量: $selectedCount")

        // R云歌单重新排序
        if (hasUnsavedChanges && action == PlaylistDetails.PlaylistAction.RCLOUD) {
            val reordered = currentReorderedItems
            // The null check covers the flag being set without a stored list; in that case nothing
            // is saved, but the flag stays set until dismiss clears it.
            if (reordered != null) {
                savePlaylistOrder(host, playlistId, reordered, onRefresh)
                hasUnsavedChanges = false
                // Both fields are cleared before the dismiss below, so if that dismiss runs
                // onBatchDismiss it finds nothing unsaved and shows no prompt.
                currentReorderedItems = null
            }
        }

        // The save above runs in its own coroutine, so the dialog closes without waiting for the
        // result.
        TipsOverlayManager.dismiss()
        if (shouldSetBlack && activity != null) {
            // Restores the light-content icons set in show(); onBatchDismiss does the same when
            // the dialog closes by another route.
            TraceStatusBarManager.setStatusBarIconColor(activity, false)
        }
    }

    // ==================== 全选回调 ====================

    /**
     * 全选/取消全选回调。
     */
    private fun onSelectAllClicked(tvChoose: TraceTextView, adapter: BatchEditorAdapter, items: List<UnifyItem>, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(tvChoose)
        // Toggles on the selected count compared with the full list; with 5 items and 5 selected
        // it clears all, and with 3 of 5 selected it selects all.
        if (adapter.getSelectedCount() == items.size) {
            adapter.clearSelection()
            // The label is changed only here, so selecting items one by one does not update it.
            tvChoose.text = "全选"
        } else {
            adapter.selectAll()
            tvChoose.text = "取消全选"
        }
    }

    // ==================== 适配器回调 ====================

    /**
     * 选中项变化回调。
     */
    private fun onItemChecked(item: UnifyItem) {
        // 选中状态变化时无需处理
    }

    /**
     * 顶部标题计数回调。
     */
    private fun onCountChanged(dialogView: View, count: Int) {
        val tvTitle = dialogView.findViewById<TraceTextView>(R.id.tv_title)
        // Count 3 gives "批量管理 (3)"; count 0 drops the number and also dims the buttons.
        tvTitle?.text = if (count > 0) "批量管理 ($count)" else "批量管理"
        updateActionButtonsAlpha(dialogView, count > 0)
    }

    /**
     * 拖拽排序变更回调，仅 RCLOUD 页面记录未保存的排序。
     */
    private fun onReorderChanged(action: PlaylistDetails.PlaylistAction, updatedList: List<UnifyItem>) {
        // The action check repeats the drag gate, so a reorder on another page type never marks
        // unsaved changes.
        if (action == PlaylistDetails.PlaylistAction.RCLOUD) {
            hasUnsavedChanges = true
            currentReorderedItems = updatedList
        }
    }

    /**
     * 批量添加成功回调。
     */
    private fun onAddSongsSuccess(successCount: Int) {
        // 成功时无需处理
    }

    // ==================== 核心业务 ====================

    /**
     * 持久化 R 云歌单的排序。
     * 将 MediaItem、CloudMediaItem、CoolmeMediaItem 转换为请求后调用 addSongsToPlaylist 提交新顺序。
     *
     * 保存成功后调用 onRefresh 触发刷新
     */
    private fun savePlaylistOrder(
        fragment: Fragment,
        playlistId: String,
        reorderedItems: List<UnifyItem>,
        onRefresh: (() -> Unit)?
    ) {
        // Returns silently with an empty playlist id or empty token, with no toast and no refresh.
        if (playlistId.isEmpty()) return

        val context = fragment.requireContext()
        val userToken = UserManager.getInstance(context).getUserToken()
        if (userToken.isEmpty()) return

        // Runs in the fragment's lifecycleScope, so the work is cancelled when that lifecycle
        // ends.
        fragment.lifecycleScope.launch {
            try {
                // mapNotNull drops any item kind other than these three; for example 4 items with
                // one of another kind send 3 requests in the new order.
                val songs = reorderedItems.mapNotNull { item ->
                    when (item) {
                        is UnifyItem.MediaItem -> {
                            // Null song id, name or artist fall back to empty strings; the route
                            // is passed as it is.
                            AddSongRequest(
                                songId = item.musicSearchResult.songId ?: "",
                                songRoute = item.musicSearchResult.route,
                                songName = item.musicSearchResult.songName ?: "",
                                songArtist = item.musicSearchResult.artistName ?: ""
                            )
                        }
                        is UnifyItem.CloudMediaItem -> {
                            // Cloud and coolme items take their id from DC_TARGETID as text and
                            // get a fixed route of "cloud" or "cool".
                            AddSongRequest(
                                songId = item.cloudMusicItem.DC_TARGETID.toString(),
                                songRoute = "cloud",
                                songName = item.cloudMusicItem.NAME ?: "",
                                songArtist = item.cloudMusicItem.ARTIST ?: ""
                            )
                        }
                        is UnifyItem.CoolmeMediaItem -> {
                            AddSongRequest(
                                songId = item.coolmeMusicItem.DC_TARGETID.toString(),
                                songRoute = "cool",
                                songName = item.coolmeMusicItem.NAME ?: "",
                                songArtist = item.coolmeMusicItem.ARTIST ?: ""
                            )
                        }
                        else -> null
                    }
                }

                // If no item could be mapped, nothing is sent, and there is no toast and no
                // refresh.
                if (songs.isEmpty()) return@launch

                val serviceManager = PlaylistManager(fragment.requireContext())
                // The whole reordered list is submitted through addSongsToPlaylist, and that
                // submission is what saves the new order.
                serviceManager.addSongsToPlaylist(userToken, playlistId, songs)
                    .onSuccess {
                        JaltaRiaToast.show(
                            fragment.requireContext(),
                            "歌单顺序已更新",
                            position = JaltaRiaToast.ToastPosition.BOTTOM
                        )
                        // The refresh runs only after a successful result; a failure is just
                        // logged.
                        onRefresh?.invoke()
                    }
                    .onFailure { e ->
                        Log.e("BatchManagement", "添加歌曲失败", e)
                    }
            } catch (e: Exception) {
                // A thrown exception is only logged, so the user sees no message.
                Log.e("BatchManagement", "保存歌单顺序异常", e)
            }
        }
    }

    // ==================== 业务处理（内部委托 BatchManager） ====================

    /**
     * 批量添加歌曲到歌单。委托给 BatchManager 执行。
     */
    private fun batchAddSongsToPlaylist(fragment: Fragment, items: List<UnifyItem>, playlist: PlaylistInfo) {
        // Success goes to onAddSongsDismiss, which closes the overlay when the count is above
        // zero; failure goes to onAddSongsSuccess, which does nothing.
        BatchManager.batchAddSongsToPlaylist(
            fragment = fragment,
            songs = items,
            targetPlaylist = playlist,
            onSuccess = { onAddSongsDismiss(it) },
            onFailure = { onAddSongsSuccess(it) }
        )
    }

    // ==================== 添加歌曲回调 ====================

    /**
     * 批量添加结束回调，有歌曲添加成功时关闭弹窗。
     */
    private fun onAddSongsDismiss(successCount: Int) {
        // A count of 0 leaves the dialogs open; for example 2 successes close the overlay through
        // TipsOverlayManager.
        if (successCount > 0) {
            TipsOverlayManager.dismiss()
        }
    }

    // ==================== 对话框关闭回调 ====================

    /**
     * 对话框关闭回调。
     *
     * 有未保存的 RCLOUD 排序变更时弹出保存提示，并重置排序状态。
     */
    private fun onBatchDismiss(
        action: PlaylistDetails.PlaylistAction,
        shouldSetBlack: Boolean,
        activity: FragmentActivity?
    ) {
        // 对话框关闭时，检查是否有未处理的 RCLOUD 排序变更
        if (hasUnsavedChanges && action == PlaylistDetails.PlaylistAction.RCLOUD) {
            // The list is read into a local before the fields are reset below, so the prompt still
            // has the order to save after the reset.
            val reordered = currentReorderedItems
            if (reordered != null) {
                val host = currentHost
                if (host != null) {
                    // A null currentHost means no prompt, and the reorder is lost once the fields
                    // are cleared.
                    showUnsavedChangesDialog(host, reordered)
                }
            }
            // 重置排序状态
            hasUnsavedChanges = false
            // Reset happens whether or not a prompt was shown, so a second dismiss never prompts
            // again.
            currentReorderedItems = null
        }
        // 无论是否存在未保存变更，都恢复状态栏图标样式
        if (shouldSetBlack && activity != null) {
            // Runs on every dismiss, even right after onDoneClicked already restored the icons,
            // and setting the same value twice does no harm.
            TraceStatusBarManager.setStatusBarIconColor(activity, false)
        }
    }

    /**
     * 移除完成后回调外部刷新，并传出被移除的项。
     */
    private fun notifySelectionRemoved(
        onRefresh: (() -> Unit)?,
        onPlaylistClickListener: ((List<UnifyItem>) -> Unit)?,
        removed: List<UnifyItem>
    ) {
        // Refresh runs before the removed list is handed out, and either callback may be null.
        onRefresh?.invoke()
        onPlaylistClickListener?.invoke(removed)
    }

    // ==================== 未保存更改弹窗 ====================

    /**
     * 显示未保存变更弹窗。
     */
    private fun showUnsavedChangesDialog(
        host: Fragment,
        reorderedItems: List<UnifyItem>
    ) {
        // If the host has detached by dismiss time, no prompt appears and the reorder is dropped,
        // because onBatchDismiss has already cleared the state.
        if (!host.isAdded) return

        val context = host.requireContext()

        // The first lambda saves and the second discards; both later dismiss the overlay.
        ToastPanel.openToast(
            context,
            "未保存的更改",
            "您有拖拽排序的更改尚未保存，是否保存？",
            "保存",
            "取消",
            { onUnsavedSave(host, reorderedItems) },
            { onUnsavedDiscard() }
        )
    }

    /**
     * 未保存弹窗点击“保存”。
     */
    private fun onUnsavedSave(host: Fragment, reorderedItems: List<UnifyItem>) {
        // Uses the playlist id and refresh stored by the last show(), because this callback runs
        // after the dialog that held those values has closed.
        savePlaylistOrder(host, currentPlaylistId, reorderedItems, currentOnRefresh)
        TipsOverlayManager.dismiss()
    }

    /**
     * 未保存弹窗点击“取消”。
     */
    private fun onUnsavedDiscard() {
        // Discarding needs no state reset, since onBatchDismiss already cleared the reorder fields
        // before the prompt opened.
        TipsOverlayManager.dismiss()
    }

    // ==================== 歌单选择弹窗 ====================

    /**
     * 显示歌单选择弹窗。
     */
    private fun showPlaylistSelectionDialog(
        host: Fragment,
        selectedItems: List<UnifyItem>
    ) {
        // Checked again because this runs from a button tap, after show() has returned.
        if (!host.isAdded) return

        val context = host.requireContext()

        // Rounded top corners, a transparent card and a 40 top margin make a bottom sheet that
        // slides up over the editor.
        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 40, 0, 0)
            .setView(R.layout.father_dialog_ui) { popupView ->
                inflatePlaylistSelector(selectedItems, host, popupView)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 填充歌单选择弹窗视图（setView 内部委托）。
     */
    private fun inflatePlaylistSelector(selectedItems: List<UnifyItem>, host: Fragment, popupView: View) {
        // Each dialog inflates a fresh popupView, so the stub is inflated once; a ViewStub cannot
        // be inflated a second time.
        val contentStub = popupView.findViewById<ViewStub>(R.id.vs)
        contentStub.setLayoutResource(R.layout.panel_playlist)
        val contentView = contentStub.inflate()

        // 应用底部导航栏适配到 content_container
        val contentContainer = contentView.findViewById<View>(R.id.content_container)
        // Bottom padding, unlike the margin used in show(), keeps the list background under the
        // navigation bar.
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(contentContainer)

        // 设置标题
        contentView.findViewById<TextView>(R.id.tv_title)?.apply {
            // The count is taken from the selection made when the sheet opened; for example 4
            // selected gives "选择歌单 (4首歌曲)".
            text = "选择歌单 (${selectedItems.size}首歌曲)"
        }

        setupBatchPlaylistList(host, contentView, selectedItems)
    }

    /**
     * 配置批量添加歌曲到歌单的列表数据。
     */
    private fun setupBatchPlaylistList(currentFragment: Fragment, contentView: View, selectedItems: List<UnifyItem>) {
        val serviceManager = PlaylistManager(currentFragment.requireContext())
        val userManager = UserManager.getInstance(currentFragment.requireContext())

        val batchRecyclerView = contentView.findViewById<RecyclerView>(R.id.rv_playlist)
        val batchLoadingView = contentView.findViewById<View>(R.id.loading_overlay)

        // Returns before any loading starts, so in that case the loading overlay is never hidden
        // here.
        if (batchRecyclerView == null) return

        // In ADD_SONG mode a tap on a playlist goes to onPlaylistPicked with the selection
        // captured here.
        val batchPlaylistAdapter = PlaylistAdapter(currentFragment,
            { playlist -> onPlaylistPicked(currentFragment, selectedItems, playlist) },
            PlaylistAdapter.AdapterMode.ADD_SONG
        )
        batchRecyclerView.layoutManager = LinearLayoutManager(currentFragment.requireContext())
        batchRecyclerView.adapter = batchPlaylistAdapter

        // Loading starts 200 ms after this call, posted on contentView, and runs once with no
        // repeat.
        contentView.postDelayed({
            retryLoadPlaylists(currentFragment, serviceManager, userManager, batchPlaylistAdapter, batchLoadingView)
        }, 200)
    }

    /**
     * 延迟回调：加载歌单列表。
     */
    private fun retryLoadPlaylists(currentFragment: Fragment, serviceManager: PlaylistManager, userManager: UserManager, batchPlaylistAdapter: PlaylistAdapter, batchLoadingView: View?) {
        // Passes straight through to loadPlaylistsForBatch; despite its name, it makes a single
        // attempt.
        loadPlaylistsForBatch(currentFragment, serviceManager, userManager, batchPlaylistAdapter, batchLoadingView)
    }

    /**
     * 从网络获取歌单列表并更新 Adapter。
     *
     * 过滤「我喜欢」和「历史播放」歌单以及状态为 2 的歌单。
     */
    private fun loadPlaylistsForBatch(
        fragment: Fragment,
        serviceManager: PlaylistManager,
        userManager: UserManager,
        batchPlaylistAdapter: PlaylistAdapter,
        batchLoadingView: View?
    ) {
        val isLoggedIn = userManager.isLoggedIn()
        // When logged out, the overlay is hidden and the list stays empty, with no message.
        if (!isLoggedIn) {
            batchLoadingView?.visibility = View.GONE
            return
        }

        val userToken = userManager.getUserToken()
        if (userToken.isEmpty()) {
            batchLoadingView?.visibility = View.GONE
            return
        }

        // The request runs in the fragment's lifecycleScope, so a destroyed fragment cancels it
        // before the adapter is touched.
        fragment.lifecycleScope.launch {
            try {
                serviceManager.getPlaylistList(userToken)
                    .onSuccess { response ->
                        val filteredPlaylists = response.data?.filter {
                            !it.playlistName.contains("我喜欢", false)
                                && !it.playlistName.contains("历史播放", false)
                                && it.playlistStatus != 2
                        }
                        batchPlaylistAdapter.submitList(filteredPlaylists)
                        batchLoadingView?.visibility = View.GONE
                    }
                    .onFailure {
                        // Both a failed result and a thrown exception hide the overlay and show
                        // a message.
                        batchLoadingView?.visibility = View.GONE
                        // requireContext throws on a detached fragment, so the toast is shown only
                        // while the fragment is still added.
                        if (fragment.isAdded) {
                            JaltaRiaToast.show(
                                fragment.requireContext(),
                                it.message ?: "加载歌单失败，请重试",
                                position = JaltaRiaToast.ToastPosition.BOTTOM
                            )
                        }
                    }
            } catch (e: Exception) {
                // A thrown exception only hides the overlay and shows no toast, unlike the failure
                // branch above.
                batchLoadingView?.visibility = View.GONE
            }
        }
    }

    /**
     * 批量添加：用户点击歌单项后添加歌曲（PlaylistAdapter 选择入口）。
     */
    private fun onPlaylistPicked(currentFragment: Fragment, selectedItems: List<UnifyItem>, playlist: PlaylistInfo) {
        // Closing the sheet after a successful add is handled in onAddSongsDismiss.
        batchAddSongsToPlaylist(currentFragment, selectedItems, playlist)
    }

    // ==================== 工具方法 ====================

    /**
     * 更新操作按钮的alpha（暗淡/高亮）状态。
     * 当选中数为0时，所有功能按钮变为暗淡状态（alpha 0.5）并停止响应点击。
     * 当选中数大于0时，所有功能按钮恢复正常状态（alpha 1.0）并响应点击。
     *
     * @param dialogView 批量管理对话框的 View
     * @param hasSelection 是否有选中项
     */
    private fun updateActionButtonsAlpha(dialogView: View, hasSelection: Boolean) {
        // The only two values produced are 1.0 and 0.5, which is what lets updateButtonAlpha test
        // alpha exactly.
        val targetAlpha = if (hasSelection) 1.0f else 0.5f

        // 更新各个功能按钮的alpha
        updateButtonAlpha(dialogView.findViewById<LinearLayout>(R.id.action_collect_playlist), targetAlpha)
        updateButtonAlpha(dialogView.findViewById<LinearLayout>(R.id.action_like), targetAlpha)
        // The download button is dimmed together with the others even though no listener for it is
        // attached in this object.
        updateButtonAlpha(dialogView.findViewById<LinearLayout>(R.id.action_download), targetAlpha)
        updateButtonAlpha(dialogView.findViewById<LinearLayout>(R.id.action_delete), targetAlpha)
    }

    /**
     * 更新单个按钮的alpha和点击状态。
     *
     * @param button 要更新的按钮
     * @param targetAlpha 目标alpha值
     */
    private fun updateButtonAlpha(button: LinearLayout?, targetAlpha: Float) {
        button?.apply {
            alpha = targetAlpha
            // Clickable and enabled follow from the alpha value, so 0.5 turns both off and 1.0
            // turns both back on.
            isClickable = targetAlpha == 1.0f
            isEnabled = targetAlpha == 1.0f
        }
    }
}
