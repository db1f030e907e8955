package com.jaltaria.rcloud.utils

import android.content.Context
import com.jaltaria.rcloud.model.MusicSearchResult
import com.jaltaria.rcloud.model.UnifyItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取指定歌曲的下载路径
 */
suspend fun MusicDownloader.getDownloadMusicPath(
    context: Context,
    songId: String,
    route: String,
): String? {
    // Runs on the IO dispatcher because the record list and the file check both read storage.
    return withContext(Dispatchers.IO) {
        try {
            // 1. 查找下载记录
            val records = readDownloadRecords(context)
            val record =
                records.firstOrNull {
                    // The first record matching song, route and the stored fileExists flag wins;
                    // the flag can be stale, so the file is checked again below.
                    it.songId == songId && it.route == route && it.fileExists
                }

            if (record != null) {
                // 2. 验证文件是否真实存在
                val musicFilePath = getMusicFilePath(context, record)
                val musicFile = java.io.File(musicFilePath)
                if (musicFile.exists()) {
                    Logger.d("MusicDownloader", "找到下载的音乐文件: $musicFilePath")
                    return@withContext musicFilePath
                } else {
                    Logger.w("MusicDownloader", "下载记录存在但文件不存在: $musicFilePath")
                    // Returns null at once and does not try any later record for the same song and
                    // route.
                    return@withContext null
                }
            }

            Logger.d("MusicDownloader", "未找到下载记录: songId=$songId, route=$route")
            // Any exception also yields null, so callers cannot tell a failure from a song that
            // was never downloaded.
            null
        } catch (e: Exception) {
            Logger.e("MusicDownloader", "获取下载音乐路径失败: ${e.message}", e)
            null
        }
    }
}

/**
 * 获取下载记录的封面文件
 */
fun MusicDownloader.getDownloadRecordCover(
    context: Context,
    fileName: String,
    extension: String,
): File? {
    try {
        // 构建封面文件路径
        val coverFile =
            File(
                getCoverDirectory(context),
                "$fileName.$extension",
            )
        // The file name is "$fileName.$extension", e.g. "abc" and "jpg" give "abc.jpg"; a missing
        // file yields null.
        return if (coverFile.exists()) coverFile else null
    } catch (e: Exception) {
        Logger.e("MusicDownloader", "获取封面文件失败: $fileName.$extension, ${e.message}", e)
        return null
    }
}

/**
 * 根据文件名和扩展名获取封面路径
 */
fun MusicDownloader.getDownloadRecordCoverPath(
    context: Context,
    fileName: String,
    extension: String,
): String? {
    return this.getDownloadRecordCover(context, fileName, extension)?.absolutePath
}

fun MusicDownloader.DownloadRecord.toUnifyItem(context: Context): UnifyItem {
    // A null coverPath becomes "", and the same value fills both cover fields.
    val cover = this.coverPath?.let { MusicDownloader.toAbsolutePath(context, it) } ?: ""
    return UnifyItem.MediaItem(
        item =
            MusicSearchResult(
                id = this.songId,
                name = this.songName,
                artist = this.artistName,
                cover = cover,
                route = this.route,
            ),
        isEmpty = true,
        coverPath = cover,
        exists = this.fileExists,
        quality = this.quality,
        fileSize = this.fileSize,
    )
}
