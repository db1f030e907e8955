/*
 * Turns incoming view intents with the custom scheme "rcloud" into a share preview panel, and then
 * into in-app actions. handleDeepLink reads the host ("song" or "playlist") and the id, route and
 * shareId query parameters, then hands off to a share handler. That handler fetches share details
 * with ShareManager.getShare on the activity's lifecycleScope. When the share type matches, the
 * result fills showShareDialog, which builds a bottom TipsDialogBuilder panel bound by
 * bindShareDialog. The panel's open button either opens a PlaylistDetails view inside
 * MainActivity's content container or queues the song after the current track and plays it.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.fragment.home.RecommendPlaylistItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import kotlinx.coroutines.launch

object DeepLinkManager {

    /**
     * 检查 Intent 中是否包含 DeepLink，并记录日志
     */
    fun checkDeepLink(intent: Intent) {
        // Only logs; it neither parses nor routes the link, so callers still need handleDeepLink
        // to act on it.
        if (isDeepLinkIntent(intent)) {
            Log.d("DeepLink", "Deep link detected: ${intent.data}")
        }
    }
    
    /**
     * 检查 Intent 中是否包含 DeepLink
     */
    fun isDeepLinkIntent(intent: Intent): Boolean {
        // A link counts only when the action is ACTION_VIEW and a data Uri is present; scheme and
        // host are not checked here, so handleDeepLink may still reject it.
        val action = intent.action
        val data = intent.data
        return action == Intent.ACTION_VIEW && data != null
    }
    
    /**
     * 处理 DeepLink
     */
    fun handleDeepLink(context: Context, intent: Intent) {
        val action = intent.action
        val data = intent.data
        
        Log.d("DeepLink", "Processing deep link: $data")
        
        // Repeats the isDeepLinkIntent test so this method can be called without a prior check; an
        // intent with no data ends in the last log branch.
        if (action == Intent.ACTION_VIEW && data != null) {
            when (data.scheme) {
                "rcloud" -> {
                    // Any scheme other than "rcloud" and any host other than "song" or "playlist"
                    // only logs a warning and shows nothing.
                    when (data.host) {
                        "song" -> {
                            // Missing query parameters arrive as null and are passed on as they
                            // are; only shareId is required further down, and the song handler
                            // takes the song id and route it displays from the fetched share.
                            val songId = data.getQueryParameter("id")
                            val songRoute = data.getQueryParameter("route")
                            val shareId = data.getQueryParameter("shareId")
                            
                            Log.d("DeepLink", "Song link detected:")
                            Log.d("DeepLink", "  - ID: $songId")
                            Log.d("DeepLink", "  - Route: $songRoute")
                            Log.d("DeepLink", "  - ShareId: $shareId")
                            
                            // 处理音乐 DeepLink
                            handleSongShare(context, songId, songRoute, shareId)
                        }
                        "playlist" -> {
                            val playlistId = data.getQueryParameter("id")
                            val playlistRoute = data.getQueryParameter("route")
                            val shareId = data.getQueryParameter("shareId")
                            
                            Log.d("DeepLink", "Playlist link detected:")
                            Log.d("DeepLink", "  - ID: $playlistId")
                            Log.d("DeepLink", "  - Route: $playlistRoute")
                            Log.d("DeepLink", "  - ShareId: $shareId")
                            
                            // 关闭当前打开的歌单详情
                            if (PlaylistDetailsBackPressManager.hasPlaylistDetailsOpen()) {
                                // Closes an open playlist details view through the same back-press
                                // handler the user would trigger, before the new share is fetched
                                // and may open another one.
                                Log.d("DeepLink", "Detected playlist deep link, closing existing playlist details")
                                PlaylistDetailsBackPressManager.handleOnBackPressed()
                            }
                            
                            // 处理歌单 DeepLink
                            handlePlaylistShare(context, playlistId, playlistRoute, shareId)
                        }
                        else -> {
                            Log.w("DeepLink", "Unknown deep link host: ${data.host}")
                        }
                    }
                }
                else -> {
                    Log.w("DeepLink", "Unknown deep link scheme: ${data.scheme}")
                }
            }
        } else {
            Log.d("DeepLink", "No deep link found")
        }
    }
    
    /**
     * 处理音乐分享
     */
    private fun handleSongShare(context: Context, songId: String?, songRoute: String?, shareId: String?) {
        Log.d("DeepLink", "Handling song share: id=$songId, route=$songRoute, shareId=$shareId")
        
        // Returns without any request when shareId is null or empty; the Uri id and route are only
        // logged above.
        if (shareId.isNullOrEmpty()) {
            Log.w("DeepLink", "ShareId is empty")
            return
        }
        
        // 在协程中调用 API
        if (context is androidx.fragment.app.FragmentActivity) {
            // Runs only when the context is a FragmentActivity, because the request needs its
            // lifecycleScope; for any other context the method just logs and returns. The
            // coroutine is tied to the activity lifecycle, so it is cancelled if the activity is
            // destroyed.
            context.lifecycleScope.launch {
                try {
                    // A failed Result is logged in onFailure and a thrown exception in the catch
                    // below; either way no dialog appears.
                    val result = ShareManager.getShare(shareId)
                    result.onSuccess { shareResponse ->
                        Log.d("DeepLink", "Share info retrieved successfully:")
                        Log.d("DeepLink", "  - Share type: ${shareResponse.share_type}")
                        Log.d("DeepLink", "  - Share data: ${shareResponse.share_data}")
                        
                        // 显示分享弹窗
                        if (shareResponse.share_type == "song") {
                            // Each field falls back to an empty string when it is absent or not a
                            // String, so a share with missing data still opens a panel, which then
                            // shows "-" placeholders.
                            val songData = shareResponse.share_data
                            val songName = songData["song_name"] as? String ?: ""
                            val songArtist = songData["song_artist"] as? String ?: ""
                            val songId = songData["song_id"] as? String ?: ""
                            val songRoute = songData["song_route"] as? String ?: ""

                            // The cover link is built from the shared song id and route. Route
                            // "cloud" passes 1 and "cloud", "cool" passes 0 and "cool", and any
                            // other route passes 1 with the route itself. An empty id gives no
                            // cover, and bindShareDialog then skips loading the image.
                            val coverUrl = when {
                                songId.isNotEmpty() -> when (songRoute) {
                                    "cloud" -> MiddleOut.coverPicLink(songId, 1, "cloud")
                                    "cool" -> MiddleOut.coverPicLink(songId, 0, "cool")
                                    else -> MiddleOut.coverPicLink(songId, 1, songRoute)
                                }
                                else -> ""
                            }

                            // The cast holds because of the FragmentActivity check above; songId
                            // and route here come from the share data, not from the link.
                            showShareDialog(
                                context as androidx.fragment.app.FragmentActivity,
                                title = songName,
                                info = songArtist,
                                author = shareResponse.user_nickname ?: "",
                                avatar = shareResponse.user_avatar ?: "",
                                cover = coverUrl,
                                type = "song",
                                songId = songId,
                                route = songRoute
                            )
                        }
                    }.onFailure { error ->
                        Log.e("DeepLink", "Failed to get share info: ${error.message}")
                    }
                } catch (e: Exception) {
                    Log.e("DeepLink", "Exception while getting share info: ${e.message}")
                }
            }
        }
        
        // Logged right after the coroutine is launched, so it appears before the share request has
        // returned.
        Log.d("DeepLink", "Song share handling completed")
    }
    
    /**
     * 处理歌单分享
     */
    private fun handlePlaylistShare(context: Context, playlistId: String?, playlistRoute: String?, shareId: String?) {
        Log.d("DeepLink", "Handling playlist share: id=$playlistId, route=$playlistRoute, shareId=$shareId")
        
        // Same rule as for songs: without a shareId nothing is fetched.
        if (shareId.isNullOrEmpty()) {
            Log.w("DeepLink", "ShareId is empty")
            return
        }
        
        // 在协程中调用 API
        if (context is androidx.fragment.app.FragmentActivity) {
            context.lifecycleScope.launch {
                try {
                    val result = ShareManager.getShare(shareId)
                    result.onSuccess { shareResponse ->
                        Log.d("DeepLink", "Share info retrieved successfully:")
                        Log.d("DeepLink", "  - Share type: ${shareResponse.share_type}")
                        Log.d("DeepLink", "  - Share data: ${shareResponse.share_data}")
                        
                        // 显示分享弹窗
                        if (shareResponse.share_type == "playlist") {
                            // The song count is read only when it is a String; any other value
                            // fails the cast, and the panel then shows an empty count after the
                            // label.
                            val playlistData = shareResponse.share_data
                            val playlistName = playlistData["playlist_name"] as? String ?: ""
                            val songCount = playlistData["song_count"] as? String ?: ""
                            
                            // Action "import" makes openPlaylist use PlaylistAction.IMPORT. The id
                            // passed on is the link's id parameter, so if the link had none, the
                            // open button only logs an error.
                            showShareDialog(
                                context as androidx.fragment.app.FragmentActivity,
                                title = playlistName,
                                info = "歌曲数量: $songCount",
                                author = shareResponse.user_nickname ?: "",
                                avatar = shareResponse.user_avatar ?: "",
                                cover = playlistData["playlist_cover"] as? String ?: "",
                                type = "playlist",
                                action = "import",
                                id = playlistId
                            )
                        }
                    }.onFailure { error ->
                        Log.e("DeepLink", "Failed to get share info: ${error.message}")
                    }
                } catch (e: Exception) {
                    Log.e("DeepLink", "Exception while getting share info: ${e.message}")
                }
            }
        }
        
        // As with songs, this is logged before the request in the coroutine finishes.
        Log.d("DeepLink", "Playlist share handling completed")
    }

    /**
     * 打开歌单详情页面
     */
    private fun openPlaylist(
        activity: FragmentActivity,
        id: String,
        name: String,
        cover: String,
        action: String = "default"
    ) {
        try {

            // The details view goes into the activity's content_container. Action strings map to
            // PlaylistAction: "import" gives IMPORT, "pending" gives PENDING, and any unknown
            // string such as "default" gives DEFAULT. Any exception in this method is caught and
            // logged.
            val contentContainer = activity.findViewById<ViewGroup>(R.id.content_container)

            // 将字符串转换为PlaylistAction枚举
            val playlistAction = when (action) {
                "import" -> PlaylistDetails.PlaylistAction.IMPORT
                "rcloud" -> PlaylistDetails.PlaylistAction.RCLOUD
                "pending" -> PlaylistDetails.PlaylistAction.PENDING
                else -> PlaylistDetails.PlaylistAction.DEFAULT
            }

            // 从Activity获取当前Fragment
            val mainActivity = activity as? MainActivity
            // The details view needs MainActivity's current fragment and bottom bar, so any other
            // activity ends here with only a log.
            if (mainActivity == null) {
                Log.e("DeepLink", "Activity is not MainActivity")
                return
            }
            
            val currentFragment = mainActivity.currentFragment
            if (currentFragment == null) {
                Log.e("DeepLink", "No current fragment in MainActivity")
                return
            }

            // The current fragment is handed to PlaylistDetails as its host, together with the
            // chosen action.
            val playlistDetails = PlaylistDetails(currentFragment, playlistAction)

            // 设置 CustomBottomBar 引用
            playlistDetails.customBottomBar = mainActivity.customBottomBar

            // Wraps the shared values in the item type used by the home recommend list; listencnt
            // is left null because no count is available here.
            val playlistItem = RecommendPlaylistItem(
                id = id,
                name = name,
                img = cover,
                listencnt = null
            )

            playlistDetails.showPlaylistDetails(contentContainer, playlistItem)

        } catch (e: Exception) {
            Log.e("DeepLink", "Failed to open playlist details", e)
        }
    }

    /**
     * Plays the shared song. If it is the same track as the current one, it is simply replayed;
     * otherwise it is queued right after the current track, saved as the current audio and played.
     */
    private fun playSong(activity: FragmentActivity, songName: String, songArtist: String, songId: String?, songRoute: String?) {
        // Both id and route are needed, since matching against the current audio compares both; if
        // either is null, only an error is logged.
        if (songId != null && songRoute != null) {
            Log.d("DeepLink", "Playing song: $songName, ID: $songId, Route: $songRoute")
            
            // 获取当前播放的音频信息
            val currentPlayingAudio = com.jaltaria.rcloud.utils.AudioDataManager.getCurrentPlayingAudio(activity)
            
            // 判断是否是当前播放的音乐（比较 song_id 和 song_route）
            val isSameSong = currentPlayingAudio?.let { audio ->
                audio.song_id == songId && audio.song_route == songRoute
            } ?: false
            
            // A match means the same song_id and the same song_route; with no current audio the
            // result is false and the song is treated as new.
            if (isSameSong) {
                // 是同一首歌，直接重新播放
                Log.d("DeepLink", "Song is already playing, just replay")
                MusicInfoManager.playCurrentMusic(activity)
            } else {
                // 不是同一首歌，需要插队
                
                // 计算插入位置
                var insertAfterLocalId = 0
                
                // 如果有当前播放的音频，使用 insertAfterLocalIdAndSongId 方法
                if (currentPlayingAudio != null) {
                    // Queue insertion happens only when something is playing. With no current
                    // audio, the song is saved as current with localId 0 and played without the
                    // insert step.
                    val queueManager = com.jaltaria.rcloud.manager.QueueManager.getInstance(activity)
                    
                    // 在后台保存到文件
                    // The insert then reads and rewrites that file. Both run in this one coroutine,
                    // so the save cannot write the queue from before the insert over it.
                    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                        queueManager.saveToLocalFile()
                        // 将歌曲插队到当前播放歌曲的后面
                        queueManager.insertAfterLocalIdAndSongId(
                            context = activity,
                            targetLocalId = currentPlayingAudio.localId,
                            targetSongId = currentPlayingAudio.song_id,
                            songId = songId,
                            songName = songName,
                            songArtist = songArtist,
                            route = songRoute
                        )
                    }
                    
                    // 获取新添加的音频的 localId，设置为下一首播放
                    val queue = queueManager.getMemoryCache()
                    // Reads the in-memory queue for the entry after the current one. For example,
                    // if the current audio has localId 7 at index 2 and index 3 holds localId 9,
                    // the saved audio gets localId 9. If the current entry is missing or last,
                    // localId stays 0.
                    val currentIndex = queue.indexOfFirst { it.localId == currentPlayingAudio.localId }
                    if (currentIndex != -1 && currentIndex + 1 < queue.size) {
                        insertAfterLocalId = queue[currentIndex + 1].localId
                    }
                }
                
                // 保存为当前播放音频
                com.jaltaria.rcloud.utils.AudioDataManager.saveCurrentAudio(
                    context = activity,
                    localId = insertAfterLocalId, // 使用新插入的歌曲的 localId
                    songId = songId,
                    songName = songName,
                    songRoute = songRoute,
                    songArtist = songArtist
                )
                
                // 更新界面显示
                com.jaltaria.rcloud.manager.MusicInfoManager.updateMusicInfo(activity)
                
                // 重新播放音乐
                com.jaltaria.rcloud.manager.MusicInfoManager.playCurrentMusic(activity)
                
                Log.d("DeepLink", "Song played successfully")
            }
        } else {
            Log.e("DeepLink", "Song ID or Route is null, cannot play song")
        }
    }

    private fun bindShareDialog(type: String, songName: String, songArtist: String, author: String, avatar: String, cover: String, playlistId: String? = null, activity: FragmentActivity, action: String = "default", songId: String? = null, songRoute: String? = null, view: View) {

        // 歌单“我喜欢的音乐”显示为分享者的喜欢的音乐
        val finalName = when {
            // A shared playlist named "我喜欢的音乐" is shown as the sharer's own: author X gives "X
            // 喜欢的音乐", and no author gives "喜欢的音乐". Any other empty name shows "-".
            type == "playlist" && songName == "我喜欢的音乐" -> {
                if (author.isNotEmpty()) "$author 喜欢的音乐" else "喜欢的音乐"
            }
            songName.isEmpty() -> "-"
            else -> songName
        }
        val tvName = view.findViewById<android.widget.TextView>(R.id.tv_name)
        tvName?.text = finalName

        val tvInformation = view.findViewById<android.widget.TextView>(R.id.tv_Information)
        // For songs the info is the artist; for playlists it is the song count label built by
        // handlePlaylistShare, which is never empty.
        tvInformation?.text = songArtist.ifEmpty { "-" }

        val tvUserName = view.findViewById<android.widget.TextView>(R.id.user_name)
        // Shows "分享者 -" when the sharer nickname is empty.
        tvUserName?.text = if (author.isNotEmpty() && author.length > 0) "分享者 $author" else "分享者 -"

        // 设置用户头像
        val userAvatar = view.findViewById<android.widget.ImageView>(R.id.user_avatar)
        if (userAvatar != null && avatar.isNotEmpty() && avatar.length > 0) {
            // Values starting with "http" in any letter case are used as given; anything else is
            // passed through MiddleOut.requestLink before Glide loads it. An empty avatar leaves
            // the image view untouched.
            val avatarUrl = if (avatar.startsWith("http", ignoreCase = true)) {
                avatar
            } else {
                MiddleOut.requestLink(avatar)
            }
            com.jaltaria.rcloud.utils.GlideImageLoader.loadWithGlide1(
                userAvatar,
                avatarUrl
            )
        }

        // 设置封面图片
        val coverImage = view.findViewById<android.widget.ImageView>(R.id.iv_cover)
        if (coverImage != null && cover.isNotEmpty() && cover.length > 0) {
            // The same rule applies to the cover, including a song cover produced by coverPicLink.
            val coverUrl = if (cover.startsWith("http", ignoreCase = true)) {
                cover
            } else {
                MiddleOut.requestLink(cover)
            }
            com.jaltaria.rcloud.utils.GlideImageLoader.loadWithGlide1(
                coverImage,
                coverUrl
            )
        }

        // 关闭按钮
        val tvCloseButton = view.findViewById<android.widget.TextView>(R.id.tv_close_button)
        // The close button only dismisses the panel.
        tvCloseButton.setOnClickListener {
            dismissTipsOverlay(it)
        }

        // 打开歌单/播放歌曲按钮
        val tvOpenButton = view.findViewById<android.widget.TextView>(R.id.tv_open_button)
        // Both the label and the click action follow type: "playlist" opens the details view, and
        // any other type plays the song.
        tvOpenButton.text = if (type == "playlist") "查看歌单" else "播放歌曲"
        // The overlay is dismissed before acting, so the panel is gone even when opening or
        // playing fails and only logs.
        tvOpenButton.setOnClickListener { buttonView ->
            // 立即关闭弹窗
            com.jaltaria.rcloud.overlay.TipsOverlayManager.dismiss()

            if (type == "playlist") {
                // 使用 playlistId 而不是 name 作为参数
                if (playlistId != null) {
                    openPlaylist(activity, playlistId, finalName, cover, action = action)
                } else {
                    android.util.Log.e("DeepLink", "Playlist ID is null, cannot open playlist")
                }
            } else {
                // 播放歌曲逻辑
                playSong(activity, songName, songArtist, songId, songRoute)
            }
        }
    }

    /**
     * Closes whatever TipsOverlayManager is currently showing; the view parameter is ignored.
     */
    private fun dismissTipsOverlay(view: View?) {
        TipsOverlayManager.dismiss()
    }

    /**
     * 显示分享弹窗，封装TipsDialogBuilder的调用
     */
    fun showShareDialog(
        activity: FragmentActivity,
        title: String,
        info: String,
        author: String,
        avatar: String,
        cover: String,
        type: String = "song",
        action: String = "default",
        id: String? = null,
        songId: String? = null,
        route: String? = null
    ) {
        // Builds a bottom panel from panel_sharer with corner radius 26 and status bar control.
        // The binding lambda receives the inflated view, so all text, images and click handlers
        // are set there. The id parameter is the playlist id, while songId and route are used only
        // for songs.
        TipsDialogBuilder(activity)
            .setControlStatusBar(true)
            .setTipsCardRadius(26)
            .setView(R.layout.panel_sharer) { view ->
                bindShareDialog(type, title, info, author, avatar, cover, id, activity, action, songId = songId, songRoute = route, view = view)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }
}
