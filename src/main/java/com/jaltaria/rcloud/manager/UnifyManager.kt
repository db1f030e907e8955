/*
 * Prepares media list rows and the data behind them, with every helper on the companion object.
 * Cover binding reads a settings flag. It then shows either a position number or a cover chosen in
 * order: downloaded file, image cache, route-derived URL, placeholder. The coverRequests map
 * remembers the latest request per binding, so an asynchronous lookup that finishes after the row
 * was rebound is dropped. The other helpers save the current audio from each item variant and
 * remove a song from the history playlist (IO work, then a list update on Main). They also turn
 * quality codes, byte sizes and play counts into display text.
 */
package com.jaltaria.rcloud.manager

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.databinding.ItemMediaBinding
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.utils.getDownloadRecordCoverPath
import java.io.File
import java.util.WeakHashMap
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnifyManager {
    companion object {

        // The latest cover request per row binding, touched only on Main.
        private val coverRequests = WeakHashMap<ItemMediaBinding, String>()

        /**
         * 查询下载记录表以从本地读取封面
         */
        private fun loadLocalCover(
            context: Context,
            binding: ItemMediaBinding,
            songId: String,
            route: String
        ) {
            // Same "route:songId" format that loadCoverOptimized stores. Comparing it on Main
            // drops stale results: a row bound to "cloud:1" and rebound to "cool:2" ignores the
            // first lookup.
            val requestKey = "$route:$songId"
            // The download-record lookup runs on IO, so the caller returns before any image is
            // set.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val coverPath = MusicDownloader.getDownloadRecordCoverPath(context, songId, route)
                    // If there is no record or the file is gone, the placeholder is loaded. Any
                    // exception leaves the cover as it was.
                    if (coverPath != null && File(coverPath).exists()) { //试图从下载记录中获取封面本地存储路径
                        withContext(Dispatchers.Main) {
                            // Loads only if no newer bind has replaced this binding's request key
                            // in the meantime.
                            if (coverRequests[binding] == requestKey) GlideImageLoader.load(binding.cover, coverPath)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            if (coverRequests[binding] == requestKey) GlideImageLoader.load(binding.cover, R.drawable.zhan_wei)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * 优化后的封面加载逻辑
         */
        fun loadCoverOptimized(
            binding: ItemMediaBinding,
            coverUrl: String?,
            songId: String,
            route: String,
            isDownloaded: Boolean = false,
            hasLocalCover: Boolean = false,
            localCoverPath: String? = null,
            position: Int = 0
        ) {
            val context = binding.root.context
            val showListCover = SettingsManager.isShowListCoverEnabled

            // With covers off the row shows its 1-based position instead, e.g. position 0 shows
            // "1".
            if (!showListCover) {
                // 封面过程失能
                binding.cardImage.visibility = View.GONE
                binding.leftText.visibility = View.VISIBLE
                binding.tvNumber.text = (position + 1).toString()

                // 更新布局
                val params = binding.centerLayout.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.END_OF, binding.leftText.id)
                // Whatever END_OF anchor was set before, the rule ends up pointing at leftText.
                params.removeRule(RelativeLayout.END_OF)
                params.addRule(RelativeLayout.END_OF, binding.leftText.id)
                // Reassigning layoutParams makes the view apply the changed rules.
                binding.centerLayout.layoutParams = params
            } else {
                // 封面过程使能
                binding.cardImage.visibility = View.VISIBLE
                binding.leftText.visibility = View.GONE

                // 更新布局
                val params = binding.centerLayout.layoutParams as RelativeLayout.LayoutParams
                // Clears the previous anchor (leftText in the other branch) before anchoring to
                // the cover card.
                params.removeRule(RelativeLayout.END_OF)
                params.addRule(RelativeLayout.END_OF, binding.cardImage.id)
                binding.centerLayout.layoutParams = params

                // Recorded before any load starts. A loadLocalCover still running for an earlier
                // song on this binding then sees a different key and does nothing.
                coverRequests[binding] = "$route:$songId"
                // 加载图片
                when {
                    // 下载后加载
                    isDownloaded && hasLocalCover && localCoverPath != null -> {
                        // localCoverPath is not passed on. loadLocalCover looks the path up again
                        // from the download record by songId and route.
                        loadLocalCover(context, binding, songId, route)
                    }

                    // 优先尝试从缓存中获取（路径一致）
                    else -> {
                        // A cached file for this route and song wins over any network URL.
                        val cachePath = ImageCacheManager.getInstance(context).getCacheFilePath(route, songId)
                        if (cachePath != null) {
                            GlideImageLoader.load(binding.cover, cachePath)
                        } else {
                            // 根据路由生成封面链接
                            val url = getCoverUrl(coverUrl, songId, route)
                            if (url != null) {
                                GlideImageLoader.load(binding.cover, url)
                            } else {
                                // 都失败了，加载默认封面
                                GlideImageLoader.load(binding.cover, R.drawable.zhan_wei)
                            }
                        }
                    }
                }
            }
        }

        /**
         * 根据路由获取封面pic url
         */
        private fun getCoverUrl(url: String?, songId: String, route: String): String? {
            // A supplied URL is returned unchanged. Only a null URL is built from the route:
            // "cloud" passes 1 and "cool" passes 0 to coverPicLink. Any other route gives null,
            // which leads to the placeholder.
            return if (url == null) {
                when (route) {
                    "cloud" -> {
                        MiddleOut.coverPicLink(songId, 1, route)
                    }
                    "cool" -> {
                        MiddleOut.coverPicLink(songId, 0, route)
                    }
                    else ->{
                        null
                    }
                }
            } else{
                url
            }
        }


        // 设置卡片背景色的函数
        fun setCardColor(cardView: TraceMaterialCardView?) {
            cardView?.let {
                // The fixed colour is used when the theme has no "colorPrimary".
                val primaryColor = TraceColorManager.getColor(
                    "colorPrimary",
                    Color.parseColor("#0266D6")
                )
                // 15 is a percentage, converted to an alpha byte by withAlpha.
                val backgroundColor = withAlpha(primaryColor, 15)
                cardView.setCardBackgroundColor(backgroundColor)
            }
        }

        // 添加 withAlpha 函数
        fun withAlpha(color: Int, alpha: Int): Int {
            // Percent to 0–255 with integer division: 15 gives 3825/100 = 38. Out-of-range input
            // is clamped, e.g. 150 gives 382, then 255.
            val alphaValue = (alpha * 255 / 100).coerceIn(0, 255)
            // Keeps the RGB bits and replaces the alpha byte. With alpha 255 the Int is negative,
            // which is still valid ARGB.
            return (alphaValue shl 24) or (color and 0x00FFFFFF)
        }

        // 更新适配器高亮
        fun updateAdapterHighlight(adapter: UnifyAdapter?, context: Context) {
            // Read even when adapter is null. With nothing playing, both ids reach the adapter as
            // null.
            val playingAudio = AudioDataManager.getCurrentPlayingAudio(context)
            adapter?.setCurrentPlaying(
                playingAudio?.song_id,
                playingAudio?.song_route
            )
        }

        fun saveAudioData(context: Context, item: UnifyItem, position: Int) {
            // Each playable variant is mapped to id, name, route and artist. Cloud and cool items
            // get fixed route strings, null names and artists become "", and KeywordItem saves
            // nothing.
            when (item) {
                is UnifyItem.MediaItem -> {
                    val searchResult = item.musicSearchResult
                    val songId = searchResult.songId ?: ""
                    // 保存当前正在播放的音频
                    AudioDataManager.saveCurrentAudio(
                        context,
                        position,
                        songId,
                        searchResult.songName ?: "",
                        searchResult.route,
                        searchResult.artistName ?: ""
                    )
                }
                is UnifyItem.CloudMediaItem -> {
                    val cloudItem = item.cloudMusicItem
                    // The target id is stored as its string form whatever its type.
                    val songId = cloudItem.DC_TARGETID.toString()

                    // 保存当前正在播放的音频
                    AudioDataManager.saveCurrentAudio(
                        context,
                        position,
                        songId,
                        cloudItem.NAME ?: "",
                        "cloud",
                        cloudItem.ARTIST ?: ""
                    )
                }
                is UnifyItem.CoolmeMediaItem -> {
                    val coolmeItem = item.coolmeMusicItem
                    val songId = coolmeItem.DC_TARGETID.toString()
                    // 保存当前正在播放的音频
                    AudioDataManager.saveCurrentAudio(
                        context,
                        position,
                        songId,
                        coolmeItem.NAME ?: "",
                        "cool",
                        coolmeItem.ARTIST ?: ""
                    )
                }
                is UnifyItem.KeywordItem -> {
                    // 关键词项不播放，不需要保存
                    return
                }
            }
        }

        /**
         * 删除历史播放列表中的歌曲（用户删除单个歌曲）
         */
        fun deleteSongFromHistoryPlaylist(
            context: Context,
            fragment: Fragment,
            item: UnifyItem,
            searchResults: List<UnifyItem>,
            onResultsChanged: (List<UnifyItem>) -> Unit,
            onSongRemoved: (() -> Unit)?
        ) {
            // Uses the same fixed route strings as saveAudioData, so removal matches what was
            // saved. KeywordItem leaves before any work starts.
            val (songId, songName, route) = when (item) {
                is UnifyItem.MediaItem -> {
                    val searchResult = item.musicSearchResult
                    Triple(searchResult.songId, searchResult.songName, searchResult.route)
                }
                is UnifyItem.CloudMediaItem -> {
                    Triple(item.cloudMusicItem.DC_TARGETID.toString(),
                        item.cloudMusicItem.NAME,
                        "cloud")
                }
                is UnifyItem.CoolmeMediaItem -> {
                    Triple(item.coolmeMusicItem.DC_TARGETID.toString(),
                        item.coolmeMusicItem.NAME,
                        "cool")
                }
                is UnifyItem.KeywordItem -> {
                    return
                }
            }

            // Only a MediaItem can yield a null id here, since the other variants come from
            // toString().
            if (songId == null) return

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val userManager = UserManager.getInstance(context)
                    val userToken = userManager.getUserToken()
                    val historyPlaylistId = userManager.getDefaultHistoryPlaylist()
                    // Without a token or a default history playlist the call ends silently, with
                    // no request and no toast.
                    if (userToken.isEmpty() || historyPlaylistId.isEmpty()) {
                        return@launch
                    }

                    val playlistManager = PlaylistManager(context)
                    val result = playlistManager.removeSongFromPlaylist(userToken, historyPlaylistId, songId, route)

                    // Switches to Main because the callbacks and the toast touch UI. On an
                    // unsuccessful result nothing is shown.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (result.isSuccess) {
                            // 找到并移除这个项
                            val index = searchResults.indexOf(item)
                            if (index != -1) {
                                // 创建一个新的列表，移除指定项
                                val newResults = searchResults.toMutableList().apply {
                                    removeAt(index)
                                }

                                // 通过回调更新列表数据
                                onResultsChanged(newResults)

                                // 调用回调
                                onSongRemoved?.invoke()
                            }
                            // A detached fragment has no context, so the toast is skipped.
                            fragment.context?.let { JaltaRiaToast.show(it, "删除成功") }
                        }
                    }
                } catch (_: Exception) {}
            }
        }

        /**
         * 获取质量显示文本
         */
        fun getQualityDisplayText(item: UnifyItem.MediaItem): String {
            val searchResult = item.musicSearchResult
            val quality = item.quality
            // Quality codes are read per route. An unknown code or route falls back to "标准".
            return when (searchResult.route) {
                "cool" -> {
                    when (quality) {
                        "192kmp3" -> "较高"
                        "320kmp3" -> "极高"
                        "2000kflac" -> "无损"
                        else -> "标准"
                    }
                }
                "cloud" -> {
                    when (quality) {
                        "jyeffect" -> "高清环绕"
                        "sky" -> "环绕声"
                        "jymaster" -> "超清母带"
                        "lossless" -> "无损"
                        "hires" -> "Hires"
                        "exhigh" -> "较高"
                        else -> "标准"
                    }
                }
                else -> "标准"
            }
        }

        @SuppressLint("DefaultLocale")
        fun formatFileSize(bytes: Long): String {
            // Zero and negative sizes both print "0B", which also keeps log10 away from
            // non-positive input.
            if (bytes <= 0) return "0B"
            // floor(log base 1024 of bytes). For example, 1536 gives about 1.058, so 1, shown as
            // "1.5KB".
            val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
            return when (digitGroups) {
                0 -> "${bytes}B"
                // String.format uses the default locale, so the decimal separator may vary. The
                // lint warning for this is suppressed above.
                1 -> "${String.format("%.1f", bytes / 1024.0)}KB"
                2 -> "${String.format("%.1f", bytes / (1024.0 * 1024.0))}MB"
                // From 1024^3 bytes upward everything is shown in GB, e.g. 2 TiB shows "2048.0GB".
                3 -> "${String.format("%.1f", bytes / (1024.0 * 1024.0 * 1024.0))}GB"
                else -> "${String.format("%.1f", bytes / (1024.0 * 1024.0 * 1024.0))}GB"
            }
        }

        /**
         * 格式化播放次数
         */
        fun formatPlayCount(count: Int): String {
            return when {
                // Integer division truncates: 15999 shows "1万" and 2500 shows "2k". Negative
                // counts are printed as they are.
                count >= 10000 -> "${count / 10000}万"
                count >= 1000 -> "${count / 1000}k"
                else -> count.toString()
            }
        }
    }
}
