/*
 * Wraps MusicDownloader.downloadMusic in a cold flow that checks storage permission first; without
 * permission the collector gets a single Error for the song and the download is never started.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 安全下载入口（带权限检查）
 */
fun downloadMusicSafe(
    context: Context,
    songId: String,
    songRoute: String,
    songName: String,
    artistName: String,
    quality: String
): Flow<MusicDownloader.DownloadResult> = flow {
    if (!MusicDownloader.hasStoragePermission(context)) {
        emit(MusicDownloader.DownloadResult.Error(songId, "需要存储权限才能下载音乐"))
        return@flow
    }
    // 转发实际下载流程的所有结果
    MusicDownloader.downloadMusic(context, songId, songRoute, songName, artistName, quality).collect { result ->
        emit(result)
    }
}
