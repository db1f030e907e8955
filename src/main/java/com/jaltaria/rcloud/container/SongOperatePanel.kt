package com.jaltaria.rcloud.container

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.OperateStripBinding
import com.jaltaria.rcloud.databinding.PanelOperateBinding
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.manager.SongOperateManager
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.ElasticAnimator
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import java.io.File
import kotlinx.coroutines.launch
import unnamed.ViewClickDispatcher

/**
 * 歌曲操作面板（更多菜单）
 *
 * Header: cover, name, artist and the favourite toggle for the song. The first strip
 * (include_audio) holds the song operations: content_1 play next, content_2 add to playlist,
 * content_3 download, content_4 share, content_5 remove (delete_icon / delete_text). The second
 * strip (include_content) holds the player options: content_1 sleep timer, content_2 playback
 * speed; it is hidden when neither is requested. Every operation that opens another panel closes
 * this one first.
 */
object SongOperatePanel {

    /**
     * What content_5 removes the song from. NONE hides the row.
     */
    private enum class RemoveTarget { NONE, DOWNLOAD, PLAYLIST, HISTORY }

    /**
     * @param isHistoryPlaylist the song is shown in the play history
     * @param isRCloud the song is shown in one of the user's own playlists (playlistId)
     * @param isDownloadList the song is a downloaded file
     * @param showTimer offer the sleep timer (player only)
     * @param showSpeed offer the playback speed (player only)
     */
    fun show(
        fragment: Fragment,
        item: UnifyItem,
        isHistoryPlaylist: Boolean = false,
        isRCloud: Boolean = false,
        isDownloadList: Boolean = false,
        playlistName: String? = null,
        playlistId: String? = null,
        showTimer: Boolean = false,
        showSpeed: Boolean = false
    ) {
        // requireContext throws on a detached fragment, so nothing is shown then.
        if (!fragment.isAdded) return
        // Keyword rows are not songs and have no operations.
        val songInfo = SongOperateManager.extractSongInfo(item) ?: return
        val context = fragment.requireContext()

        val removeTarget = when {
            isDownloadList && item is UnifyItem.MediaItem -> RemoveTarget.DOWNLOAD
            isRCloud && !playlistId.isNullOrEmpty() -> RemoveTarget.PLAYLIST
            isHistoryPlaylist -> RemoveTarget.HISTORY
            else -> RemoveTarget.NONE
        }

        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.panel_operate) { panelView ->
                val binding = PanelOperateBinding.bind(panelView)
                // The dialog ignores system bar insets, so the panel pads its own bottom to stay
                // above the navigation bar.
                InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(binding.contentContainer)
                setupHeader(context, binding, item, songInfo)
                setupSongOperations(
                    fragment, context, binding.includeAudio, item, songInfo,
                    isDownloadList, removeTarget, playlistName, playlistId
                )
                setupPlayerOptions(fragment, binding.includeContent, showTimer, showSpeed)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Sleep timer row of the player options; reached through ViewClickDispatcher (selector 10)
     * with the row as target.
     */
    @JvmStatic
    fun onTimerClick(target: View, fragment: Fragment, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(target)
        TipsOverlayManager.dismiss()
        TimerPanel.show(fragment)
    }

    private fun setupHeader(
        context: Context,
        binding: PanelOperateBinding,
        item: UnifyItem,
        songInfo: SongOperateManager.SongInfo
    ) {
        binding.tvMusicName.text = songInfo.songName
        binding.tvMusicArtist.text = songInfo.songArtist
        loadCover(context, binding.coverImage, item, songInfo)

        // The icon starts as not-favourite and is corrected once the check comes back.
        SongOperateManager.checkSongInFavoritePlaylist(context, binding.ivLike, songInfo)
        binding.likeCard.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(binding.likeCard)
            ElasticAnimator.start(binding.ivLike)
            SongOperateManager.toggleFavorite(context, binding.ivLike, songInfo) { isSuccess, message ->
                // The completion may arrive on a background thread; the toast is posted to the
                // main thread.
                if (!isSuccess && message.isNotEmpty()) {
                    binding.root.post { JaltaRiaToast.show(context, message) }
                }
            }
        }
    }

    /**
     * Local cover of a download first, then the image cache, then the item's own picture URL or
     * the cover link built from id and route; the placeholder when none applies.
     */
    private fun loadCover(
        context: Context,
        imageView: ImageView,
        item: UnifyItem,
        songInfo: SongOperateManager.SongInfo
    ) {
        val localCover = (item as? UnifyItem.MediaItem)?.localCoverPath
        if (localCover != null && File(localCover).exists()) {
            GlideImageLoader.load(imageView, localCover)
            return
        }
        val cachePath = ImageCacheManager.getInstance(context).getCacheFilePath(songInfo.route, songInfo.songId)
        if (cachePath != null) {
            GlideImageLoader.load(imageView, cachePath)
            return
        }
        val url = (item as? UnifyItem.MediaItem)?.musicSearchResult?.pic
            ?: when (songInfo.route) {
                "cloud" -> MiddleOut.coverPicLink(songInfo.songId, 1, songInfo.route)
                "cool" -> MiddleOut.coverPicLink(songInfo.songId, 0, songInfo.route)
                else -> null
            }
        if (url != null) {
            GlideImageLoader.load(imageView, url)
        } else {
            GlideImageLoader.load(imageView, R.drawable.zhan_wei)
        }
    }

    private fun setupSongOperations(
        fragment: Fragment,
        context: Context,
        strip: OperateStripBinding,
        item: UnifyItem,
        songInfo: SongOperateManager.SongInfo,
        isDownloadList: Boolean,
        removeTarget: RemoveTarget,
        playlistName: String?,
        playlistId: String?
    ) {
        // 下一首播放
        label(strip.content1, "下一首播放")
        strip.content1.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(strip.content1)
            SongOperateManager.addToNextPlay(context, item)
            JaltaRiaToast.show(context, "已添加到下一首播放")
            TipsOverlayManager.dismiss()
        }

        // 添加到歌单
        label(strip.content2, "添加到歌单")
        strip.content2.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(strip.content2)
            TipsOverlayManager.dismiss()
            SongOperateManager.openPlaylistPanel(fragment, item)
        }

        // 下载：已下载的歌曲不再提供
        strip.content3.visibility = if (isDownloadList) View.GONE else View.VISIBLE
        label(strip.content3, "下载")
        strip.content3.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(strip.content3)
            TipsOverlayManager.dismiss()
            DownloadQualityPanel.show(fragment, songInfo)
        }

        // 分享
        strip.tvShare.text = "分享"
        strip.content4.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(strip.content4)
            TipsOverlayManager.dismiss()
            SongOperateManager.shareSong(context, item)
        }

        // 移除
        if (removeTarget == RemoveTarget.NONE) {
            strip.content5.visibility = View.GONE
            return
        }
        strip.content5.visibility = View.VISIBLE
        strip.deleteIcon.setImageResource(R.drawable.delete)
        strip.deleteText.text = when (removeTarget) {
            RemoveTarget.DOWNLOAD -> "删除下载"
            RemoveTarget.PLAYLIST -> "从歌单中移除"
            else -> "删除播放记录"
        }
        strip.content5.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(strip.content5)
            TipsOverlayManager.dismiss()
            confirmRemove(fragment, context, item, songInfo, removeTarget, playlistName, playlistId)
        }
    }

    private fun setupPlayerOptions(
        fragment: Fragment,
        strip: OperateStripBinding,
        showTimer: Boolean,
        showSpeed: Boolean
    ) {
        if (!showTimer && !showSpeed) {
            strip.root.visibility = View.GONE
            return
        }
        strip.root.visibility = View.VISIBLE

        // 分享 belongs to the song operations only.
        strip.content4.visibility = View.GONE

        // 定时关闭
        label(strip.content1, "定时关闭")
        strip.content1.visibility = if (showTimer) View.VISIBLE else View.GONE
        strip.content1.setOnClickListener(ViewClickDispatcher(strip.content1, fragment, 10))

        // 倍速播放
        label(strip.content2, "倍速播放")
        strip.content2.visibility = if (showSpeed) View.VISIBLE else View.GONE
        strip.content2.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(strip.content2)
            TipsOverlayManager.dismiss()
            SpeedPanel.show(fragment)
        }
    }

    /** Rows content_1..content_3 carry no word of their own: each strip names them. */
    private fun label(row: LinearLayout, word: String) =
        row.addView(TraceTextView(row.context).apply { text = word; textSize = 15f })

    /**
     * Removing needs a confirmation; nothing happens when it is cancelled.
     */
    private fun confirmRemove(
        fragment: Fragment,
        context: Context,
        item: UnifyItem,
        songInfo: SongOperateManager.SongInfo,
        removeTarget: RemoveTarget,
        playlistName: String?,
        playlistId: String?
    ) {
        val (title, message) = when (removeTarget) {
            RemoveTarget.DOWNLOAD -> "删除下载" to "确定要删除「${songInfo.songName}」的下载文件吗？"
            RemoveTarget.PLAYLIST -> "移除歌曲" to
                "确定要将「${songInfo.songName}」从歌单${playlistName?.let { "「$it」" } ?: ""}中移除吗？"
            else -> "删除提示" to "确定要删除当前歌曲播放记录吗？\n此操作后不可逆"
        }
        ToastPanel.openToast(
            context,
            title,
            message,
            "确定",
            "取消",
            {
                when (removeTarget) {
                    RemoveTarget.DOWNLOAD -> {
                        // The fourth value is the download's quality, which identifies the file
                        // record together with id and route.
                        val quality = (item as? UnifyItem.MediaItem)?.quality ?: ""
                        SongOperateManager.deleteDownload(context, songInfo.songId, songInfo.route, quality)
                    }
                    RemoveTarget.PLAYLIST -> removeFromPlaylist(fragment, songInfo, playlistName, playlistId ?: "")
                    RemoveTarget.HISTORY -> removeFromHistory(fragment, songInfo)
                    RemoveTarget.NONE -> {}
                }
                TipsOverlayManager.dismiss()
            },
            null
        )
    }

    /**
     * The open playlist reloads itself on the song-removed event.
     */
    private fun removeFromPlaylist(
        fragment: Fragment,
        songInfo: SongOperateManager.SongInfo,
        playlistName: String?,
        playlistId: String
    ) {
        val context = fragment.requireContext()
        val token = UserManager.getInstance(context).getUserToken()
        if (token.isEmpty() || playlistId.isEmpty()) return
        fragment.lifecycleScope.launch {
            val result = PlaylistManager(context).removeSongFromPlaylist(
                token, playlistId, songInfo.songId, songInfo.route
            )
            if (result.isSuccess) {
                PlaylistEventBus.emitSongRemoved(songInfo.songName, playlistName ?: "")
                JaltaRiaToast.show(
                    context,
                    playlistName?.let { "已从歌单「$it」移除" } ?: "已从歌单移除",
                    position = JaltaRiaToast.ToastPosition.BOTTOM
                )
            } else {
                JaltaRiaToast.show(
                    context,
                    result.exceptionOrNull()?.message ?: "移除失败，请重试",
                    position = JaltaRiaToast.ToastPosition.BOTTOM
                )
            }
        }
    }

    /**
     * The play history is the user's default history playlist; the history page reloads on the
     * history-updated event.
     */
    private fun removeFromHistory(fragment: Fragment, songInfo: SongOperateManager.SongInfo) {
        val context = fragment.requireContext()
        val userManager = UserManager.getInstance(context)
        val token = userManager.getUserToken()
        val historyPlaylistId = userManager.getDefaultHistoryPlaylist()
        if (token.isEmpty() || historyPlaylistId.isEmpty()) return
        fragment.lifecycleScope.launch {
            val result = PlaylistManager(context).removeSongFromPlaylist(
                token, historyPlaylistId, songInfo.songId, songInfo.route
            )
            if (result.isSuccess) {
                PlaylistEventBus.emitHistoryPlaylistUpdated(historyPlaylistId)
                JaltaRiaToast.show(context, "删除成功")
            } else {
                JaltaRiaToast.show(context, result.exceptionOrNull()?.message ?: "删除失败，请重试")
            }
        }
    }
}
