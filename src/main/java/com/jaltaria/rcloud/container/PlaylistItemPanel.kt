/*
 * Shows a bottom-anchored dialog where the user picks one of their playlists to add a given song
 * to. show builds the dialog, inflates the playlist panel into its ViewStub and passes it to
 * setupPlaylistList, which wires a RecyclerView adapter whose tap callback is addSongToPlaylist.
 * The playlist load is posted 200 ms later and runs in the fragment's lifecycleScope, filtering
 * some playlists out before submitting the rest. Adding a song builds an AddSongRequest from the
 * UnifyItem variant, sends it, reports the outcome through PlaylistEventBus and a toast, and
 * closes the dialog only on success. Both requests stop silently when the user token is empty.
 */
package com.jaltaria.rcloud.container

import android.view.View
import android.view.ViewStub
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.PlaylistAdapter
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * 歌单添加面板弹窗
 */
object PlaylistItemPanel {

    /**
     * 显示弹窗面板
     */
    fun show(fragment: Fragment, item: UnifyItem) {
        // Returns before requireContext is reached, because requireContext throws when the
        // fragment is not attached.
        if (!fragment.isAdded) return
        TipsDialogBuilder(fragment.requireContext())
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 40, 0, 0)
            .setView(R.layout.father_dialog_ui) { hostView ->
                // 在弹窗布局中用 ViewStub 填充歌单面板
                val vs = hostView.findViewById<ViewStub>(R.id.vs)
                // The layout resource has to be set before inflate; inflate swaps the stub for
                // panel_playlist and returns the panel's root view.
                vs.layoutResource = R.layout.panel_playlist
                val panelView = vs.inflate()
                val contentContainer = panelView.findViewById<View>(R.id.content_container)
                // The dialog ignores system bar insets, so the content's bottom padding takes the
                // system bar height to stay clear of the navigation bar.
                InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(contentContainer)
                // item is captured here and reaches the adapter's tap callback, so every playlist
                // tapped in this dialog receives this same song.
                setupPlaylistList(fragment, panelView, item)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * RecyclerView 与 Adapter 初始化
     */
    private fun setupPlaylistList(fragment: Fragment, panelView: View, item: UnifyItem) {
        val playlistManager = PlaylistManager(fragment.requireContext())
        val userManager = UserManager.getInstance(fragment.requireContext())
        val recyclerView = panelView.findViewById<RecyclerView>(R.id.rv_playlist)
        val loadingOverlay = panelView.findViewById<View>(R.id.loading_overlay)

        // When the layout has no rv_playlist, the adapter and the load are both skipped, so the
        // loading overlay is never hidden.
        recyclerView?.let { rv ->
            val adapter = PlaylistAdapter(
                fragment,
                { info -> addSongToPlaylist(fragment, item, info) },
                PlaylistAdapter.AdapterMode.ADD_SONG // 明确使用添加模式
            )
            rv.layoutManager = LinearLayoutManager(fragment.requireContext())
            rv.adapter = adapter
            // The load is deferred by 200 ms through the panel view's message queue, so it starts
            // on the main thread after the panel has been set up.
            panelView.postDelayed(
                {
                    loadPlaylists(
                        fragment,
                        playlistManager,
                        userManager,
                        adapter,
                        loadingOverlay
                    )
                }, 200
            )
        }
    }

    /**
     * 异步加载用户的所有歌单列表
     */
    private fun loadPlaylists(
        fragment: Fragment,
        playlistManager: PlaylistManager,
        userManager: UserManager,
        adapter: PlaylistAdapter,
        loadingOverlay: View?
    ) {
        // A logged-out user gets an empty list with the overlay hidden and no message.
        if (!userManager.isLoggedIn()) {
            loadingOverlay?.visibility = View.GONE
            return
        }
        val token = userManager.getUserToken()
        // An empty token is handled the same way as being logged out.
        if (token.isEmpty()) {
            loadingOverlay?.visibility = View.GONE
            return
        }
        // lifecycleScope ties the request to the fragment, so the coroutine is cancelled when the
        // fragment is destroyed.
        fragment.lifecycleScope.launch {
            try {
                val result = playlistManager.getPlaylistList(token)
                if (result.isSuccess) {
                    // The filters below match substrings, so a playlist named "我喜欢的音乐" is dropped
                    // as well, and so is any playlist whose playlistStatus is 2.
                    val response = result.getOrThrow()
                    // 过滤条件：
                    // 1. 排除"我喜欢"歌单
                    // 2. 排除"历史播放"歌单
                    // 3. 排除 status 为 2 的歌单
                    val filteredPlaylists = response.data?.filter { playlist ->
                        !playlist.playlistName.contains("我喜欢") &&
                                !playlist.playlistName.contains("历史播放") &&
                                playlist.playlistStatus != 2
                    }
                    // filteredPlaylists is null when response.data is null, and that null is
                    // passed to the adapter unchanged.
                    adapter.submitList(filteredPlaylists)
                } else if (fragment.isAdded) {
                    JaltaRiaToast.show(
                        fragment.requireContext(),
                        result.exceptionOrNull()?.message ?: "加载歌单失败，请重试",
                        position = JaltaRiaToast.ToastPosition.BOTTOM
                    )
                }
            } catch (e: Exception) {
                // Rethrowing keeps a lifecycle cancellation from being reported to the user as a
                // load error.
                if (e is CancellationException) throw e
                JaltaRiaToast.show(
                    fragment.requireContext(),
                    e.message ?: "加载歌单失败，请重试",
                    position = JaltaRiaToast.ToastPosition.BOTTOM
                )
            } finally {
                // Runs on success, on a failed result and on an exception, so the overlay never
                // stays up after a request. A failed result leaves the list as it was and shows a
                // message.
                loadingOverlay?.visibility = View.GONE
            }
        }
    }

    /**
     * 执行将歌曲添加到指定歌单的网络请求
     */
    private fun addSongToPlaylist(fragment: Fragment, item: UnifyItem, info: PlaylistInfo) {
        // 1. 提取歌曲ID
        val songId = when (item) {
            is UnifyItem.MediaItem -> item.musicSearchResult.songId
            is UnifyItem.CoolmeMediaItem -> item.coolmeMusicItem.DC_TARGETID.toString()
            is UnifyItem.CloudMediaItem -> item.cloudMusicItem.DC_TARGETID.toString()
            else -> return
        }
        // 提取歌曲名称（用于通知更新）
        val songName = when (item) {
            is UnifyItem.MediaItem -> item.musicSearchResult.songName
            is UnifyItem.CoolmeMediaItem -> item.coolmeMusicItem.NAME
            is UnifyItem.CloudMediaItem -> item.cloudMusicItem.NAME
            else -> return
        }
        // 2. 判定音乐来源标识
        val sourceFrom = when (item) {
            is UnifyItem.MediaItem -> "cloud"
            is UnifyItem.CoolmeMediaItem -> "cool"
            is UnifyItem.CloudMediaItem -> "cloud"
            else -> return
        }
        // Each when above returns from the method for any other UnifyItem variant, so nothing is
        // sent and no event is emitted. MediaItem and CloudMediaItem are both sent with route
        // "cloud", CoolmeMediaItem with "cool", and DC_TARGETID is sent as a string.
        try {
            // 3. 提取歌手信息
            val artistName = when (item) {
                is UnifyItem.MediaItem -> item.musicSearchResult.artistName
                is UnifyItem.CoolmeMediaItem -> item.coolmeMusicItem.ARTIST
                is UnifyItem.CloudMediaItem -> item.cloudMusicItem.ARTIST
                else -> return
            }
            // 4. 构建请求体
            val addSongRequest = AddSongRequest(
                songId = songId,
                songRoute = sourceFrom,
                songName = songName,
                songArtist = artistName
            )
            // 5. 获取用户token并执行网络请求
            val userManager = UserManager.getInstance(fragment.requireContext())
            // Only the token is checked here, not the login state; an empty token ends the tap
            // with no feedback.
            val token = userManager.getUserToken()
            if (token.isEmpty()) return
            // A fresh PlaylistManager is created for each tap, in the same way as in
            // setupPlaylistList.
            val playlistManager = PlaylistManager(fragment.requireContext())
            // Exceptions thrown inside this coroutine are caught by the inner catch; the outer
            // catch only covers the synchronous steps that run before this launch.
            fragment.lifecycleScope.launch {
                try {
                    val result = playlistManager.addSongToPlaylist(
                        token = token,
                        playlistId = info.playlistId,
                        song = addSongRequest
                    )
                    // A successful Result emits a true event, shows a toast naming the playlist,
                    // then dismisses the dialog.
                    if (result.isSuccess) {
                        // 通知歌曲已添加到歌单，并处理成功回调
                        PlaylistEventBus.emitSongAdded(songName, info.playlistName, true)
                        JaltaRiaToast.show(
                            fragment.requireContext(),
                            "已添加到歌单「${info.playlistName}」",
                            position = JaltaRiaToast.ToastPosition.BOTTOM
                        )
                        // 成功添加后关闭弹窗和覆盖层
                        TipsOverlayManager.dismiss()
                    } else {
                        // On failure the dialog stays open, so the user can pick another playlist.
                        val error = result.exceptionOrNull()
                        // 通知歌曲添加失败，并处理错误回调
                        PlaylistEventBus.emitSongAdded(songName, info.playlistName, false)
                        JaltaRiaToast.show(
                            fragment.requireContext(),
                            error?.message ?: "添加失败，请重试",
                            position = JaltaRiaToast.ToastPosition.BOTTOM
                        )
                    }
                } catch (e: Exception) {
                    // 请求异常时的错误回调
                    fragment.lifecycleScope.launch {
                        // This runs in a new coroutine launched from the catch block, and it
                        // reports the exception's message, or a fallback text when the message is
                        // null.
                        PlaylistEventBus.emitSongAdded(songName, info.playlistName, false)
                        JaltaRiaToast.show(
                            fragment.requireContext(),
                            e.message ?: "添加失败，请重试",
                            position = JaltaRiaToast.ToastPosition.BOTTOM
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // 外层 try 块的异常处理
            fragment.lifecycleScope.launch {
                // Reached when building the request, fetching the token or launching the request
                // throws; it reports the failure in the same way as the inner catch.
                PlaylistEventBus.emitSongAdded(songName, info.playlistName, false)
                JaltaRiaToast.show(
                    fragment.requireContext(),
                    e.message ?: "添加失败，请重试",
                    position = JaltaRiaToast.ToastPosition.BOTTOM
                )
            }
        }
    }
}
