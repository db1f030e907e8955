/*
 * Collects song actions into one stateless singleton: favorite toggling and state checks, queueing
 * a song to play next, downloading, deleting downloads, opening the options panel and sharing.
 * Public entry points run their guards (login, default favorite playlist, resolvable song info) on
 * the caller's thread. When a guard fails they return early with a message, a toast or a reset
 * button. The remaining work is launched in a new CoroutineScope per call on Dispatchers.IO or
 * Main, so each entry point returns before that work finishes. extractSongInfo turns UnifyItem
 * variants into SongInfo for the other methods.
 */
package com.jaltaria.rcloud.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.container.PlaylistItemPanel
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.model.SongShareData
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.ui.LoadingDialogManager
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.MusicDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SongOperateManager {

    // 辅助数据类，统一歌曲信息结构
    data class SongInfo(
        val songId: String,
        val songName: String,
        val songArtist: String,
        val route: String
    )

    /** Default completion of toggleFavorite, for callers that do not use the result. */
    @JvmStatic fun ignoreToggleResult(isSuccess: Boolean, message: String) {
    }

    /**
     * 切换收藏状态
     */
    fun toggleFavorite(
        context: Context,
        favoriteButton: ImageView?,
        songInfo: SongInfo,
        completion: (Boolean, String) -> Unit = { isSuccess, message -> ignoreToggleResult(isSuccess, message) }
    ) {
        // 1. 检查登录状态
        val userManager = UserManager.getInstance(context)
        // Guard failures call completion synchronously on the caller's thread and return, leaving
        // the button untouched.
        if (!userManager.isLoggedIn()) {
            completion(false, "请先登录")
            return
        }

        // 2. 获取默认收藏歌单ID
        val defaultPlaylistId = userManager.getDefaultFavoritePlaylist()
        // An empty id means no default favorite playlist is set, and only that playlist is
        // toggled.
        if (defaultPlaylistId.isEmpty()) {
            completion(false, "未找到收藏歌单")
            return
        }

        // 3. 构建歌曲标识符
        val songIdentifier = SongIdentifier(songInfo.songId, songInfo.route)

        // 4. 检查当前收藏状态并执行切换
        CoroutineScope(Dispatchers.IO).launch {
            // Reading the current state and toggling happen in the IO task, so toggleFavorite
            // returns before this work ends.
            toggleFavoriteTask(
                context, defaultPlaylistId, userManager, songIdentifier,
                songInfo, favoriteButton, completion
            )
        }
    }

    /**
     * 添加到下一播
     */
    fun addToNextPlay(context: Context, item: UnifyItem) {
        // Inserts after the current track, identified by both its localId and song_id. If nothing
        // is playing, or extractSongInfo returns null (a KeywordItem), nothing is inserted. Any
        // exception is swallowed, so the caller gets no signal either way.
        try {
            // 1. 获取当前播放的音频信息
            val currentPlaying = AudioDataManager.getCurrentPlayingAudio(context)

            // 2. 从UnifyItem中提取歌曲信息
            val songInfo = extractSongInfo(item)

            // 3. 执行插入操作
            if (currentPlaying != null && songInfo != null) {
                QueueManager.getInstance(context).insertAfterLocalIdAndSongId(
                    context,
                    currentPlaying.localId,
                    currentPlaying.song_id,
                    songInfo.songId,
                    songInfo.songName,
                    songInfo.songArtist,
                    songInfo.route
                )
            }
        } catch (_: Exception) {
            // 忽略错误
        }
    }

    /**
     * 下载歌曲
     */
    fun downloadSong(fragment: Fragment, songInfo: SongInfo, targetSubDir: String?) {
        startDownload(fragment, songInfo, targetSubDir)
    }

    /**
     * 删除下载
     */
    fun deleteDownload(
        context: Context,
        songId: String,
        route: String,
        playlistId: String,
        refreshCallback: () -> Unit = {},
        completion: (String) -> Unit = {}
    ) {
        // Returns at once; refreshCallback and completion default to no-ops and are passed to the
        // IO task with the playlist id.
        CoroutineScope(Dispatchers.IO).launch {
            deleteDownloadTask(
                context, songId, route, playlistId,
                refreshCallback, completion
            )
        }
    }

    /**
     * 打开歌曲选项面板
     */
    fun openPlaylistPanel(fragment: Fragment, item: UnifyItem) {
        try {
            // Any exception while showing the panel is swallowed.
            PlaylistItemPanel.show(fragment, item)
        } catch (_: Exception) {
            // 忽略错误
        }
    }

    /**
     * 分享歌曲
     */
    fun shareSong(context: Context, item: UnifyItem) {
        // 1. 检查登录状态
        val userManager = UserManager.getInstance(context)
        // Guests only get a toast; no dialog is opened.
        if (!userManager.isLoggedIn()) {
            Toast.makeText(context, "请先登录后再分享", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. 从UnifyItem中提取歌曲信息
        val songInfo = extractSongInfo(item) ?: run {
            // KeywordItem entries resolve to null and stop here.
            Toast.makeText(context, "无法获取歌曲信息", Toast.LENGTH_SHORT).show()
            return
        }

        // Nothing is generated until the user confirms. Confirm goes to shareSongGenerate, and
        // cancel closes the overlay via shareSongDismiss.
        ToastPanel.openToast(
            context,
            title = "分享歌曲",
            message = "是否生成歌曲「${songInfo.songName}」的分享链接？",
            confirmText = "生成链接",
            cancelText = "取消",
            onConfirm = {
                shareSongGenerate(context, songInfo, userManager)
            },
            onCancel = {
                shareSongDismiss()
            }
        )
    }

    /**
     * 关闭当前对话框
     */
    fun dismissCurrentDialog() {
        try {
            TipsOverlayManager.dismiss(false)
        } catch (_: Exception) {
            // 忽略错误
        }
    }

    /**
     * 从UnifyItem中提取歌曲信息（公共方法）
     */
    fun extractSongInfo(item: UnifyItem): SongInfo? {
        // The when is an expression with no else branch, so every UnifyItem subtype must be
        // listed. Null strings become "". MediaItem falls back to route "cloud", CloudMediaItem is
        // always "cloud" and CoolmeMediaItem always "cool". Example: a MediaItem with songId "42"
        // and a null route gives SongInfo("42", name, artist, "cloud").
        return when (item) {
            is UnifyItem.MediaItem -> SongInfo(
                songId = item.musicSearchResult.songId ?: "",
                songName = item.musicSearchResult.songName ?: "",
                songArtist = item.musicSearchResult.artistName ?: "",
                route = item.musicSearchResult.route ?: "cloud" // 默认为cloud
            )
            is UnifyItem.CloudMediaItem -> SongInfo(
                songId = item.cloudMusicItem.DC_TARGETID.toString(),
                songName = item.cloudMusicItem.NAME ?: "",
                songArtist = item.cloudMusicItem.ARTIST ?: "",
                route = "cloud" // 明确路由为cloud
            )
            is UnifyItem.CoolmeMediaItem -> SongInfo(
                songId = item.coolmeMusicItem.DC_TARGETID.toString(),
                songName = item.coolmeMusicItem.NAME ?: "",
                songArtist = item.coolmeMusicItem.ARTIST ?: "",
                route = "cool" // 明确路由为cool
            )
            is UnifyItem.KeywordItem -> null
        }
    }

    /**
     * 检查歌曲收藏状态并更新收藏按钮
     */
    fun checkSongInFavoritePlaylist(
        context: Context,
        favoriteButton: ImageView?,
        songInfo: SongInfo
    ) {
        val userManager = UserManager.getInstance(context)
        // Unlike toggleFavorite, a failed guard here resets the button to unfavorited instead of
        // reporting a message.
        if (!userManager.isLoggedIn()) {
            updateFavoriteButton(favoriteButton, false)
            return
        }

        val defaultPlaylistId = userManager.getDefaultFavoritePlaylist()
        if (defaultPlaylistId.isEmpty()) {
            updateFavoriteButton(favoriteButton, false)
            return
        }

        val songIdentifier = SongIdentifier(songInfo.songId, songInfo.route)

        // Only when both guards pass is the check launched on IO; on this path the button is not
        // touched here.
        CoroutineScope(Dispatchers.IO).launch {
            checkSongInFavoritePlaylistTask(
                context, defaultPlaylistId, userManager, songIdentifier, favoriteButton
            )
        }
    }

    /**
     * 下载功能
     */
    private fun startDownload(fragment: Fragment, songInfo: SongInfo, targetSubDir: String? = null) {
        // Two independent coroutines start together: download info on Main and the audio on IO.
        // Neither waits for the other.
        CoroutineScope(Dispatchers.Main).launch {
            fetchDownloadInfo(fragment, songInfo)
        }

        // targetSubDir reaches only the audio download; downloadSong always passes its own value,
        // so the null default is not used from there.
        CoroutineScope(Dispatchers.IO).launch {
            downloadAudio(fragment, songInfo, targetSubDir)
        }
    }



    /**
     * Runs when the share confirmation dialog is cancelled.
     */
    private fun dismissShareDialog() {
        // 关闭分享链接面板
        TipsOverlayManager.dismiss(false)
    }


    /**
     * Copies SongInfo into the snake_case SongShareData fields and shows a loading dialog on the
     * calling thread. It then requests the link on IO. This method does not close the loading
     * dialog.
     */
    private fun generateShareLink(context: Context, songInfo: SongInfo, userManager: UserManager) {
        // 构建分享数据
        val songShareData = SongShareData(
            song_id = songInfo.songId,
            song_name = songInfo.songName,
            song_route = songInfo.route,
            song_artist = songInfo.songArtist
        )

        // 显示加载提示
        LoadingDialogManager.showLoadingDialog(context, "正在生成分享链接...")

        // 异步生成分享链接
        CoroutineScope(Dispatchers.IO).launch {
            generateShareLinkTask(userManager, songShareData, context)
        }
    }




    private fun showShareDialog(context: Context, shareLink: String, songName: String) {
        // The confirm button only closes the dialog, while the cancel slot, labelled as copy,
        // copies the link.
        ToastPanel.openToast(
            context,
            title = "分享歌曲",
            message = "歌曲「$songName」的分享链接：\n\n$shareLink",
            confirmText = "确定",
            cancelText = "复制链接",
            onConfirm = {
                showShareDialogDismiss()
            },
            onCancel = {
                showShareDialogCopy(context, shareLink)
            }
        )
    }

    private fun showShareDialogDismiss() {
        TipsOverlayManager.dismiss(false)
    }

    private fun showShareDialogCopy(context: Context, shareLink: String) {
        // The link is copied as plain text, then a toast confirms it and the overlay closes, so
        // copying also ends the dialog.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("歌曲分享", shareLink)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
        TipsOverlayManager.dismiss(false)
    }



    /**
     * A short toast that shows the record's song name.
     */
    internal fun showDownloadSuccess(context: Context, record: MusicDownloader.DownloadRecord) {
        Toast.makeText(context, "下载完成: ${record.songName}", Toast.LENGTH_SHORT).show()
    }

    /**
     * LENGTH_LONG keeps the error message on screen longer than the success toast.
     */
    internal fun showDownloadError(context: Context, errorMessage: String) {
        Toast.makeText(context, "下载失败: $errorMessage", Toast.LENGTH_LONG).show()
    }



    /**
     * A null button is ignored. Favorite shows favorite_1 tinted #FE2C55. Otherwise favorite_0 is
     * shown and the filter is cleared, because an ImageView that was tinted before would keep the
     * red tint.
     */
    fun updateFavoriteButton(button: ImageView?, isFavorite: Boolean) {
        if (button != null) {
            if (isFavorite) {
                button.setImageResource(R.drawable.favorite_1)
                button.setColorFilter(Color.parseColor("#FE2C55"))
            } else {
                button.setImageResource(R.drawable.favorite_0)
                // 移除颜色过滤，显示原始图标颜色
                button.clearColorFilter()
            }
        }
    }
    /**
     * Called from the confirm lambda in shareSong.
     */
    private fun shareSongGenerate(context: Context, songInfo: SongInfo, userManager: UserManager) {
        generateShareLink(context, songInfo, userManager)
    }
    /**
     * Called from the cancel lambda in shareSong; it closes the overlay without generating a link.
     */
    private fun shareSongDismiss() {
        dismissShareDialog()
    }


}
