/*
 * Downloads one song for a route and quality and emits a Success or Error result to the collector
 * on each normal return. It first reuses a matching record whose music file still exists.
 * Otherwise it creates the directories, fetches the URLs, downloads and compresses the cover,
 * downloads the music file and saves a record with relative paths. A failed cover only leaves the
 * record's cover path null. A completion notification is launched without being awaited.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.io.File

/**
 * 核心下载流程
 * 
 * @param collector Flow收集器，用于发送下载结果
 * @param context 应用上下文
 * @param quality 音质等级，null时使用默认值
 * @param songRoute 线路标识
 * @param songId 歌曲ID
 * @param songName 歌曲名
 * @param artistName 歌手名
 */
suspend fun downloadMusicFlow(
    collector: FlowCollector<MusicDownloader.DownloadResult>,
    context: Context,
    quality: String?,
    songRoute: String,
    songId: String,
    songName: String,
    artistName: String
) {
    val downloadedRecords = MusicDownloader.readDownloadRecords(context)
    
    // 使用传入的quality或默认值
    val actualQuality = quality ?: when (songRoute) {
        "cloud" -> "exhigh"
        "cool" -> "192kmp3"
        else -> "standard"
    }
    
    // 查找相同歌曲、线路和音质的已有下载记录
    val existingRecord = downloadedRecords.firstOrNull {
        // Matching on actualQuality means a null quality request finds records saved under that
        // route's default.
        it.songId == songId && it.route == songRoute && it.quality == actualQuality
    }
    if (existingRecord != null) {
        val existingFile = File(existingRecord.musicPath)
        // A record whose file is gone is ignored, and the song is downloaded again.
        if (existingFile.exists()) {
            Logger.d("MusicDownloader", "发现相同版本的下载记录: ${existingRecord.songName} (${existingRecord.route}-${existingRecord.quality})")
            collector.emit(MusicDownloader.DownloadResult.Success(existingRecord))
            return
        }
    }
    
    // 创建目录
    if (!MusicDownloader.createDirectories(context)) {
        collector.emit(MusicDownloader.DownloadResult.Error(songId, "创建目录失败"))
        return
    }
    
    // 获取下载链接
    val (musicUrl, coverUrl) = MusicDownloader.getDownloadUrls(songId, songRoute, quality)
    
    // 下载封面
    val coverDirectory = MusicDownloader.getCoverDirectory(context)
    // The name uses only the ID and route, for example "123.cloud", so every quality of a song
    // shares one cover.
    val coverBaseName = fileNameComponent("${songId}.${songRoute}")
    val coverFile = File(coverDirectory, coverBaseName)
    // The raw image lands here first. If compression fails, this temp file becomes the stored
    // cover.
    val tempCoverFile = File(MusicDownloader.getCoverDirectory(context), "${coverBaseName}_temp")
    
    // An existing cover file is reused as is, without downloading again.
    val coverPath = if (coverFile.exists()) {
        Logger.d("MusicDownloader", "封面文件已存在，跳过下载: ${coverFile.absolutePath}")
        MusicDownloader.toRelativePath(context, coverFile.absolutePath)
    } else {
        Logger.d("MusicDownloader", "封面文件不存在，开始下载: ${coverFile.absolutePath}")
        if (MusicDownloader.downloadFile(coverUrl, tempCoverFile)) {
            if (MusicDownloader.compressImage(tempCoverFile, coverFile)) {
                Logger.d("MusicDownloader", "封面下载并压缩成功: ${coverFile.absolutePath}")
                MusicDownloader.toRelativePath(context, coverFile.absolutePath)
            } else {
                Logger.d("MusicDownloader", "封面压缩失败，使用原始文件: ${tempCoverFile.absolutePath}")
                MusicDownloader.toRelativePath(context, tempCoverFile.absolutePath)
            }
        } else {
            Logger.w("MusicDownloader", "封面下载失败")
            null
        }
    }
    
    // 下载音乐
    val extension = MusicDownloader.getFileExtension(songRoute, actualQuality)
    val qualityName = MusicDownloader.getQualityDisplayName(actualQuality)
    val musicDirectory = MusicDownloader.getDownloadDirectory(context)
    // Songs with the same name, artist and quality map to the same file name.
    val musicFile = File(musicDirectory, fileNameComponent("${songName}_${artistName}_$qualityName.$extension"))
    
    // A music failure aborts the flow, but a cover that was already downloaded stays on disk.
    if (!MusicDownloader.downloadFile(musicUrl, musicFile)) {
        collector.emit(MusicDownloader.DownloadResult.Error(songId, "音乐文件下载失败"))
        return
    }
    
    // 保存记录
    val musicPath = MusicDownloader.toRelativePath(context, musicFile.absolutePath)
    val record = MusicDownloader.DownloadRecord(
        songId = songId,
        route = songRoute,
        quality = actualQuality,
        songName = songName,
        artistName = artistName,
        coverPath = coverPath,
        musicPath = musicPath,
        downloadTime = System.currentTimeMillis(),
        fileSize = musicFile.length()
    )
    
    // The completion notice is sent only after the record is saved.
    if (saveDownloadRecord(context, record)) {
        // 发送下载完成事件
        try {
            // The launch runs in GlobalScope, so it is not cancelled with the caller. The catch
            // only covers errors from launching, not errors inside notifyDownloadComplete.
            GlobalScope.launch {
                notifyDownloadComplete(songId, songName, artistName, actualQuality, songRoute)
            }
        } catch (e: Exception) {
            Logger.e("MusicDownloader", "发送下载完成事件失败: ${e.message}", e)
        }
        collector.emit(MusicDownloader.DownloadResult.Success(record))
    } else {
        collector.emit(MusicDownloader.DownloadResult.Error(songId, "保存下载记录失败"))
    }
}

/**
 * 将文本转换为单个文件名，路径分隔符替换为下划线
 */
private fun fileNameComponent(value: String): String =
    value.replace(Regex("[/\\\\\u0000]"), "_")
