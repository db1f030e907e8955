/*
 * Runs batch playlist edits for a fragment: adding selected songs to a chosen playlist or to the
 * user's default favorite playlist, and removing them from a playlist after a confirmation prompt.
 * Each entry checks that the fragment is attached and that the user is logged in, shows the shared
 * loading dialog, then launches a coroutine on the fragment's lifecycle scope. That coroutine
 * converts UnifyItem subtypes into request objects, calls PlaylistManager once for the whole
 * batch, and reports through the event bus, callbacks and toasts. Each batch counts as wholly
 * succeeded or wholly failed from one Result. The loading dialog and its context are the only
 * state kept between calls, and each branch of a launched coroutine dismisses the dialog.
 */
package com.jaltaria.rcloud.manager

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.BatchEditorAdapter
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.model.MusicSearchResult
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.launch

/**
 * 批量操作管理器
 * 
 * 职责：
 * - 批量添加歌曲到歌单
 * - 批量添加到默认收藏歌单
 * - 批量从歌单移除歌曲
 * - 加载动画对话框管理
 * - 获取最新歌曲列表
 * 
 * 这是一个单例对象
 */
object BatchManager {

    /**
     * One dialog is shared by every batch call. It is built with the calling context and reused
     * while calls come from that same context, so any dismiss hides whichever call showed it.
     * A dismiss drops the dialog and its context, so no closed screen is kept in memory.
     */
    private var LoadingDialog: Dialog? = null
    /**
     * Compared by reference in showLoadingDialog, so a different Context instance, even for a
     * recreated screen, causes a new dialog to be built.
     */
    private var LoadingDialogContext: Context? = null

/**
 * 批量添加歌曲到歌单
 */
fun batchAddSongsToPlaylist(
    fragment: Fragment,
    songs: List<UnifyItem>,
    targetPlaylist: PlaylistInfo,
    onSuccess: ((Int) -> Unit)? = null,
    onFailure: ((Int) -> Unit)? = null
) {
    // A detached fragment has no context, so requireContext would throw; returning here skips all
    // work with no toast and no callbacks.
    if (!fragment.isAdded) return
    val context = fragment.requireContext()
    // Only an empty token counts as logged out here; the other two batch methods ask isLoggedIn
    // instead.
    val userToken = com.jaltaria.rcloud.profile.local.UserManager.getInstance(context).getUserToken()
    if (userToken.isEmpty()) {
        JaltaRiaToast.show(context, "用户未登录", position = JaltaRiaToast.ToastPosition.BOTTOM)
        return
    }
    
    // 显示加载动画
    showLoadingDialog(context)
    // The coroutine lives in the fragment's lifecycleScope, so it is cancelled when that
    // fragment's lifecycle is destroyed.
    fragment.lifecycleScope.launch {
        try {
            val playlistManager = PlaylistManager(context)
            
            // 转换歌曲数据
            val songRequests = songs.mapNotNull { song ->
                try {
                    // Each of the four when blocks handles the three known UnifyItem subtypes and
                    // returns null for any other, which drops that item from the batch instead of
                    // failing it.
                    val songId = when (song) {
                        is UnifyItem.MediaItem -> song.musicSearchResult.songId
                        is UnifyItem.CoolmeMediaItem -> song.coolmeMusicItem.DC_TARGETID.toString()
                        is UnifyItem.CloudMediaItem -> song.cloudMusicItem.DC_TARGETID.toString()
                        else -> null
                    } ?: return@mapNotNull null
                    
                    val songName = when (song) {
                        is UnifyItem.MediaItem -> song.musicSearchResult.songName
                        is UnifyItem.CoolmeMediaItem -> song.coolmeMusicItem.NAME
                        is UnifyItem.CloudMediaItem -> song.cloudMusicItem.NAME
                        else -> null
                    } ?: return@mapNotNull null
                    
                    // A MediaItem is sent with its own route, lowercased, as in
                    // batchAddToFavoritePlaylist.
                    val songRoute = when (song) {
                        is UnifyItem.MediaItem -> song.musicSearchResult.route.lowercase()
                        is UnifyItem.CoolmeMediaItem -> "cool"
                        is UnifyItem.CloudMediaItem -> "cloud"
                        else -> null
                    } ?: return@mapNotNull null
                    
                    val songArtist = when (song) {
                        is UnifyItem.MediaItem -> song.musicSearchResult.artistName
                        is UnifyItem.CoolmeMediaItem -> song.coolmeMusicItem.ARTIST
                        is UnifyItem.CloudMediaItem -> song.cloudMusicItem.ARTIST
                        else -> null
                    } ?: return@mapNotNull null
                    
                    // Built only when all four fields resolved; for example, a MediaItem with
                    // route "ABC" is sent with songRoute "abc".
                    com.jaltaria.rcloud.model.AddSongRequest(
                        songId = songId,
                        songRoute = songRoute,
                        songName = songName,
                        songArtist = songArtist
                    )
                } catch (e: Exception) {
                    // An exception while reading one item only drops that item; the rest of the
                    // batch is still sent.
                    Log.e("BatchManager", "转换歌曲失败", e)
                    null
                }
            }
            
            // With nothing convertible there is no network call and no callback, but the dialog is
            // still dismissed.
            if (songRequests.isEmpty()) {
                Log.w("BatchManager", "没有有效的歌曲数据")
                dismissLoadingDialog()
                return@launch
            }
            
            Log.d("BatchManager", "准备批量添加 ${songRequests.size} 首歌曲到歌单: ${targetPlaylist.playlistName}")
            
            // 批量添加
            val result = playlistManager.addSongsToPlaylist(
                userToken, 
                targetPlaylist.playlistId, 
                songRequests
            )
            
            val failed = result.isFailure
            val message = result.exceptionOrNull()?.message
            Log.d("BatchManager", "批量添加结果: ${result.isSuccess}, message=$message")
            
            // The batch is all-or-nothing: with 5 requests a success gives successCount 5 and
            // failCount 0, and a failure gives 0 and 5, so at most one of the two result toasts
            // below is shown.
            val successCount = if (result.isSuccess) songRequests.size else 0
            val failCount = if (failed) songRequests.size else 0
            
            if (failed) {
                Log.w("BatchManager", "批量添加失败: ${result.exceptionOrNull()?.message ?: "添加失败，请重试"}")
                // Receives the size of the failed batch; the catch block passes 0 instead, so a
                // zero count means an exception was thrown rather than a failed Result returned.
                onFailure?.invoke(failCount)
            } else {
                Log.d("BatchManager", "批量添加成功: $successCount 首")
                
                // 发送事件到事件总线
                try {
                    // Sends one event per song, each naming the target playlist; a throw stops the
                    // remaining emits but is caught here, so onSuccess and the toast still run.
                    songRequests.forEach { song ->
                        com.jaltaria.rcloud.event.PlaylistEventBus.emitSongAdded(song.songName, targetPlaylist.playlistName, true)
                    }
                    Log.d("BatchManager", "发送添加事件成功")
                } catch (e: Exception) {
                    Log.e("BatchManager", "发送事件失败", e)
                }
                
                onSuccess?.invoke(successCount)
            }
            
            // Runs after the callbacks, so any work a callback does happens while the dialog still
            // blocks input.
            dismissLoadingDialog()
            
            // 显示添加结果
            if (successCount > 0) {
                val msg = "已添加 $successCount 首歌曲到歌单「${targetPlaylist.playlistName}」"
                JaltaRiaToast.show(context, msg, position = JaltaRiaToast.ToastPosition.BOTTOM)
            }
            
            if (failCount > 0) {
                // The exception's own message is preferred; only a failure with no message falls
                // back to the count text.
                val errorMsg = result.exceptionOrNull()?.message ?: "$failCount 首歌曲添加失败"
                JaltaRiaToast.show(context, errorMsg, position = JaltaRiaToast.ToastPosition.BOTTOM)
            }
            
        } catch (e: Exception) {
            // Reached when the PlaylistManager call, a callback or other code outside the inner
            // try blocks throws; the dialog is dismissed here as well.
            Log.e("BatchManager", "批量添加歌曲失败", e)
            dismissLoadingDialog()
            JaltaRiaToast.show(context, "批量添加失败，请重试", position = JaltaRiaToast.ToastPosition.BOTTOM)
            onFailure?.invoke(0)
        }
    }
}

/**
 * 批量添加歌曲到默认收藏歌单
 */
fun batchAddToFavoritePlaylist(fragment: Fragment, songs: List<UnifyItem>, adapter: BatchEditorAdapter) {
    if (!fragment.isAdded) return
    val context = fragment.requireContext()
    val userManager = com.jaltaria.rcloud.profile.local.UserManager.getInstance(context)
    // Checks isLoggedIn before the token is read; an empty default playlist id also stops the call
    // before any dialog is shown.
    if (!userManager.isLoggedIn()) {
        JaltaRiaToast.show(context, "请先登录", position = JaltaRiaToast.ToastPosition.BOTTOM)
        return
    }
    // The target is whatever id UserManager stores as the default favorite, so no PlaylistInfo is
    // needed and the events below use a fixed label.
    val defaultPlaylistId = userManager.getDefaultFavoritePlaylist()
    if (defaultPlaylistId.isEmpty()) {
        JaltaRiaToast.show(context, "没有默认收藏歌单", position = JaltaRiaToast.ToastPosition.BOTTOM)
        return
    }
    val userToken = userManager.getUserToken()
    showLoadingDialog(context)
    fragment.lifecycleScope.launch {
        try {
            val playlistManager = PlaylistManager(context)
            // Unlike batchAddSongsToPlaylist, empty names are replaced with placeholder text
            // instead of dropping the song; only a MediaItem with an empty songId or route is
            // dropped.
            val songRequests = songs.mapNotNull { song ->
                when (song) {
                    is UnifyItem.MediaItem -> {
                        val m = song.musicSearchResult
                        if (m.songId.isNotEmpty() && m.route.isNotEmpty()) {
                            com.jaltaria.rcloud.model.AddSongRequest(
                                songId = m.songId,
                                songRoute = m.route.lowercase(),
                                songName = m.songName.ifEmpty { "未知歌曲" },
                                songArtist = m.artistName.ifEmpty { "未知歌手" }
                            )
                        } else null
                    }
                    is UnifyItem.CloudMediaItem -> {
                        // Cloud and Coolme items are always kept: their numeric id becomes a
                        // string and the route is fixed.
                        com.jaltaria.rcloud.model.AddSongRequest(
                            songId = song.cloudMusicItem.DC_TARGETID.toString(),
                            songRoute = "cloud",
                            songName = song.cloudMusicItem.NAME.ifEmpty { "未知歌曲" },
                            songArtist = song.cloudMusicItem.ARTIST.ifEmpty { "未知歌手" }
                        )
                    }
                    is UnifyItem.CoolmeMediaItem -> {
                        com.jaltaria.rcloud.model.AddSongRequest(
                            songId = song.coolmeMusicItem.DC_TARGETID.toString(),
                            songRoute = "cool",
                            songName = song.coolmeMusicItem.NAME.ifEmpty { "未知歌曲" },
                            songArtist = song.coolmeMusicItem.ARTIST.ifEmpty { "未知歌手" }
                        )
                    }
                    else -> null
                }
            }
            if (songRequests.isEmpty()) {
                Log.w("BatchManager", "没有有效的歌曲数据")
                dismissLoadingDialog()
                return@launch
            }
            Log.d("BatchManager", "准备批量添加 ${songRequests.size} 首歌曲到收藏歌单")
            val result = playlistManager.addSongsToPlaylist(userToken, defaultPlaylistId, songRequests)
            val message = result.exceptionOrNull()?.message
            Log.d("BatchManager", "批量添加到收藏结果: ${result.isSuccess}, message=$message")
            val successCount = if (result.isSuccess) songRequests.size else 0
            val failCount = if (result.isFailure) songRequests.size else 0
            if (result.isFailure) {
                Log.w("BatchManager", "批量添加到收藏失败: ${result.exceptionOrNull()?.message ?: "添加失败，请重试"}")
            } else {
                Log.d("BatchManager", "批量添加到收藏成功: $successCount 首")
                // 发送事件到事件总线
                try {
                    // Events name the fixed label 收藏歌单 rather than a playlist name.
                    songRequests.forEach { song ->
                        com.jaltaria.rcloud.event.PlaylistEventBus.emitSongAdded(song.songName, "收藏歌单", true)
                    }
                    Log.d("BatchManager", "发送收藏事件成功")
                } catch (e: Exception) {
                    Log.e("BatchManager", "发送事件失败", e)
                }
            }
            dismissLoadingDialog()
            // Selection is cleared after both a successful and a failed Result, but not when an
            // exception reaches the catch block.
            adapter.clearSelection()
            // A failed Result whose message contains 歌单已满 is shown as-is; every other outcome
            // shows the summary, for example 成功 0 首，失败 3 首 for a failed batch of three.
            val errorMsg = if (failCount > 0) {
                val msg = result.exceptionOrNull()?.message ?: ""
                if (msg.contains("歌单已满", false)) msg
                else "批量添加完成: 成功 $successCount 首，失败 $failCount 首"
            } else {
                "批量添加完成: 成功 $successCount 首，失败 $failCount 首"
            }
            JaltaRiaToast.show(context, errorMsg, position = JaltaRiaToast.ToastPosition.BOTTOM)
            // Closes any tips overlay still open once the result toast has been shown.
            TipsOverlayManager.dismiss()
        } catch (e: Exception) {
            Log.e("BatchManager", "批量添加到收藏歌单失败", e)
            dismissLoadingDialog()
            JaltaRiaToast.show(context, "批量添加失败", position = JaltaRiaToast.ToastPosition.BOTTOM)
        }
    }
}

/**
 * 显示加载动画对话框
 */
private fun showLoadingDialog(context: Context) {
    // A new dialog is built when none exists or when the caller's Context is not the same instance
    // as the one that built the current dialog.
    if (LoadingDialog == null || LoadingDialogContext !== context) {
        LoadingDialogContext = context
        val dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null)
        val titleText = dialogView.findViewById<TextView>(R.id.tv_title)
        titleText.text = "请求中..."
        // Not cancelable, so the back key and outside taps cannot close it; only
        // dismissLoadingDialog closes it.
        LoadingDialog = AlertDialog.Builder(context, 0)
            .setView(dialogView)
            .setCancelable(false)
            .create()
    }
    LoadingDialog?.show()
    // Applied on every call, including reuse, so the size follows the current context's density;
    // for example, 130 at density 2.75 gives 357 px for both width and height.
    LoadingDialog?.window?.let { window ->
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val size = (130 * context.resources.displayMetrics.density).toInt()
        window.setLayout(size, size)
    }
}

/**
 * 隐藏加载动画对话框
 */
internal fun dismissLoadingDialog() {
    // With no dialog the ?. makes this a no-op, which lets every exit path call it; clearing both
    // fields makes the next show build a fresh dialog.
    LoadingDialog?.dismiss()
    LoadingDialog = null
    LoadingDialogContext = null
}

/**
 * 批量从歌单移除歌曲（带确认弹窗）
 */
fun batchRemoveFromPlaylist(
    fragment: Fragment,
    songs: List<UnifyItem>,
    adapter: BatchEditorAdapter,
    playlistId: String,
    onSuccess: ((List<UnifyItem>) -> Unit)? = null,
    onFailure: (() -> Unit)? = null
) {
    if (!fragment.isAdded) return
    val context = fragment.requireContext()
    // Only opens the confirmation prompt; nothing is removed until its positive lambda runs. The
    // count shown is songs.size before conversion, so items dropped later are still counted in the
    // prompt.
    ToastPanel.openToast(
        context,
        "批量移除歌曲",
        "确定要移除选中的 ${songs.size} 首歌曲吗？",
        "移除",
        "取消",
        {
            runBatchRemoveThenDismiss(fragment, songs, adapter, playlistId, onSuccess, onFailure)
        },
        { dismissTipsOverlay() }
    )
}

private fun dismissTipsOverlay() {
    TipsOverlayManager.dismiss()
}

private fun runBatchRemoveThenDismiss(
    fragment: Fragment,
    songs: List<UnifyItem>,
    adapter: BatchEditorAdapter,
    playlistId: String,
    onSuccess: ((List<UnifyItem>) -> Unit)?,
    onFailure: (() -> Unit)?
) {
    // executeBatchRemove returns once it has launched its coroutine, so this dismiss runs before
    // the removal finishes.
    executeBatchRemove(fragment, songs, adapter, playlistId, onSuccess, onFailure)
    TipsOverlayManager.dismiss()
}

/**
 * 执行批量移除歌曲（实际执行逻辑）
 */
private fun executeBatchRemove(
    fragment: Fragment,
    songs: List<UnifyItem>,
    adapter: BatchEditorAdapter,
    playlistId: String,
    onSuccess: ((List<UnifyItem>) -> Unit)? = null,
    onFailure: (() -> Unit)? = null
) {
    // Runs from the confirmation lambda, so the fragment may have detached while the prompt was
    // open; this recheck prevents requireContext from throwing.
    if (!fragment.isAdded) return
    val context = fragment.requireContext()
    val userManager = com.jaltaria.rcloud.profile.local.UserManager.getInstance(context)
    if (!userManager.isLoggedIn()) {
        JaltaRiaToast.show(context, "请先登录", position = JaltaRiaToast.ToastPosition.BOTTOM)
        return
    }
    // An empty playlistId is rejected before any dialog is shown.
    if (playlistId.isEmpty()) {
        JaltaRiaToast.show(context, "无效的歌单ID", position = JaltaRiaToast.ToastPosition.BOTTOM)
        return
    }
    val userToken = userManager.getUserToken()
    
    // 显示加载动画
    showLoadingDialog(context)
    fragment.lifecycleScope.launch {
        try {
            val playlistManager = PlaylistManager(context)
            
            // 转换歌曲数据
            val songIdentifiers = songs.mapNotNull { song ->
                when (song) {
                    is UnifyItem.MediaItem -> {
                        val m = song.musicSearchResult
                        if (m.songId.isNotEmpty() && m.route.isNotEmpty()) SongIdentifier(m.songId, m.route.lowercase())
                        else null
                    }
                    is UnifyItem.CloudMediaItem -> SongIdentifier(song.cloudMusicItem.DC_TARGETID.toString(), "cloud")
                    is UnifyItem.CoolmeMediaItem -> SongIdentifier(song.coolmeMusicItem.DC_TARGETID.toString(), "cool")
                    else -> null
                }
            }
            
            if (songIdentifiers.isEmpty()) {
                Log.w("BatchManager", "没有有效的歌曲数据")
                dismissLoadingDialog()
                return@launch
            }
            
            Log.d("BatchManager", "准备批量移除 ${songIdentifiers.size} 首歌曲")
            
            // 批量移除
            val result = playlistManager.removeSongsFromPlaylist(
                userToken,
                playlistId,
                songIdentifiers
            )
            
            Log.d("BatchManager", "批量移除结果: ${result.isSuccess}, message=${result.exceptionOrNull()?.message}")
            
            val failed = result.isFailure
            // All-or-nothing, as in the add methods: 4 identifiers give 4 and 0 on success, and 0
            // and 4 on failure.
            val successCount = if (failed) 0 else songIdentifiers.size
            val failCount = if (failed) songIdentifiers.size else 0
            
            if (failed) {
                Log.w("BatchManager", "批量移除失败: ${result.exceptionOrNull()?.message}")
                // Takes no count, and the catch block below does not call it at all.
                onFailure?.invoke()
            } else {
                Log.d("BatchManager", "批量移除成功: $successCount 首")
                
                // 发送事件到事件总线
                try {
                    // Sends a single event with fixed texts for the whole batch rather than one
                    // per song.
                    com.jaltaria.rcloud.event.PlaylistEventBus.emitSongRemoved("已移除歌曲", "当前歌单", true)
                    Log.d("BatchManager", "发送移除事件成功")
                } catch (e: Exception) {
                    Log.e("BatchManager", "发送事件失败", e)
                }
                
                // 获取最新的歌曲列表并回调
                val updatedItems = getUpdatedSongs(fragment, playlistId)
                onSuccess?.invoke(updatedItems)
            }
            
            dismissLoadingDialog()
            adapter.clearSelection()
            
            // 显示移除结果
            val msg = "批量移除完成: 成功 $successCount 首，失败 $failCount 首"
            JaltaRiaToast.show(context, msg, position = JaltaRiaToast.ToastPosition.BOTTOM)
            // Closes the overlay a second time, after the result, since the first dismiss ran
            // right after launch.
            TipsOverlayManager.dismiss()
            
        } catch (e: Exception) {
            Log.e("BatchManager", "批量从歌单移除歌曲失败", e)
            dismissLoadingDialog()
            JaltaRiaToast.show(context, "批量移除失败", position = JaltaRiaToast.ToastPosition.BOTTOM)
        }
    }
}

/**
 * 获取更新后的歌曲列表
 */
suspend fun getUpdatedSongs(fragment: Fragment, playlistId: String): List<UnifyItem> {
    // Every failure, including requireContext on a detached fragment, ends in an empty list, so
    // callers see the same result as for an empty playlist.
    try {
        val context = fragment.requireContext()
        val playlistManager = PlaylistManager(context)
        val userToken = UserManager.getInstance(context).getUserToken()
        
        if (userToken.isEmpty()) return emptyList()
        
        val detailResult = playlistManager.getPlaylistDetail(playlistId, userToken)
        // A failed Result and a response without data both yield an empty list.
        val detailResponse = detailResult.getOrNull() ?: return emptyList()
        
        val playlistData = detailResponse.data ?: return emptyList()
        val songsData = playlistData.songData
        // An absent or empty songData ends the call with an empty list before the songs loop runs.
        if (songsData.isNullOrEmpty()) return emptyList()
        
        // 转换为UnifyItem
        val updatedItems = mutableListOf<UnifyItem>()
        for (song in playlistData.songs) {
            try {
                // Only the routes cool and cloud are rebuilt; songs on any other route are left
                // out of the returned list.
                when (song.songRoute) {
                    "cool" -> {
                        // A songId that is not a number becomes id 0; for example, "abc" gives
                        // DC_TARGETID 0.
                        val id = song.songId.toLongOrNull() ?: 0L
                        val coolmeItem = com.jaltaria.rcloud.model.CoolmeMusicItem(
                            DC_TARGETID = id,
                            NAME = song.songName,
                            ARTIST = song.songArtist,
                            web_albumpic_short = ""
                        )
                        updatedItems.add(UnifyItem.CoolmeMediaItem(coolmeItem))
                    }
                    "cloud" -> {
                        // Cloud songs come back as MediaItem with route cloud and the play count
                        // kept, while the four middle arguments are passed as null.
                        val musicSearchResult = MusicSearchResult(
                            song.songId,
                            song.songName,
                            song.songArtist,
                            null,
                            null,
                            null,
                            null,
                            song.playCount,
                            "cloud"
                        )
                        updatedItems.add(UnifyItem.MediaItem(musicSearchResult))
                    }
                }
            } catch (e: Exception) {
                // A song that fails to convert is logged and skipped, and the loop continues with
                // the next one.
                Log.e("BatchManager", "转换歌曲失败: ${song.songId}", e)
            }
        }
        
        return updatedItems
    } catch (e: Exception) {
        Log.e("BatchManager", "获取最新歌曲列表失败", e)
        return emptyList()
    }
}

}
