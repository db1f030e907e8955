/*
 * Runs a song download and shows how it ended. The result flow from
 * MusicDownloader.downloadMusicSafe is collected for the song and quality. Success and error
 * results are shown through SongOperateManager on the main thread, progress results are ignored,
 * and any exception is caught and shown as an error.
 */
package com.jaltaria.rcloud.manager

import androidx.fragment.app.Fragment
import com.jaltaria.rcloud.utils.MusicDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**  在协程中执行下载逻辑 */
internal suspend fun downloadAudio(host: Fragment, songInfo: SongOperateManager.SongInfo, quality: String?) {
    // Collecting suspends until the flow completes, so the function returns only after the
    // download ends.
    try {
        // 直接collect Flow获取结果
        MusicDownloader.downloadMusicSafe(
            context = host.requireContext(),
            songId = songInfo.songId,
            route = songInfo.route,
            songName = songInfo.songName,
            artistName = songInfo.songArtist,
            quality = quality
        ).collect { result ->
            when (result) {
                is MusicDownloader.DownloadResult.Success -> {
                    // requireContext runs when this main-thread block executes, so the fragment
                    // must still be attached at that point.
                    CoroutineScope(Dispatchers.Main).launch {
                        SongOperateManager.showDownloadSuccess(host.requireContext(), result.record)
                    }
                }
                is MusicDownloader.DownloadResult.Error -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        SongOperateManager.showDownloadError(host.requireContext(), result.message)
                    }
                }
                is MusicDownloader.DownloadResult.Progress -> {}
            }
        }
        
    } catch (e: Exception) {
        CoroutineScope(Dispatchers.Main).launch {
            SongOperateManager.showDownloadError(host.requireContext(), "下载异常: ${e.message}")
        }
    }
}
