/*
 * Removes a downloaded song by finding its entries in the download records, deleting the audio and
 * cover files those entries point to, and then rewriting the record file without them.
 * MusicDownloader reads the records, resolves the paths and supplies the record file, which is
 * overwritten as one JSON array.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 删除已下载的音乐
 * @param context 上下文
 * @param songId 歌曲ID
 * @return 删除是否成功
 */
suspend fun deleteDownloadedMusic(context: Context, songId: String): Boolean {
    try {
        val downloadRecords = MusicDownloader.readDownloadRecords(context)
        val record = downloadRecords.firstOrNull { it.songId == songId }
        // If no record matches, nothing is deleted and the record file is left untouched.
        record ?: return false

        // 删除文件
        downloadRecords.filter { it.songId == songId }.forEach { matched ->
            // Records hold paths relative to the download base directory, so they are resolved first.
            val musicFile = File(MusicDownloader.getMusicFilePath(context, matched))
            // The result of delete() is not checked, so an audio file that is already missing does
            // not stop its record from being removed.
            musicFile.delete()
            MusicDownloader.getCoverFilePath(context, matched)?.let { coverPath ->
                val coverFile = File(coverPath)
                coverFile.delete()
            }
        }

        // 删除记录
        val updatedRecords = downloadRecords.filter { it.songId != songId }

        // 转换为JSON数组
        val jsonArray = JSONArray()
        // Each remaining record is serialized with ten keys, so the rewritten file holds only the
        // songs that were kept.
        updatedRecords.forEach { rec ->
            val jsonObject = JSONObject().apply {
                put("songId", rec.songId)
                put("route", rec.route)
                put("quality", rec.quality)
                put("songName", rec.songName)
                put("artistName", rec.artistName)
                put("coverPath", rec.coverPath)
                put("musicPath", rec.musicPath)
                put("downloadTime", rec.downloadTime)
                put("fileSize", rec.fileSize)
                put("fileExists", rec.fileExists)
            }
            jsonArray.put(jsonObject)
        }

        // 写入文件
        MusicDownloader.getDownloadRecordFile(context).writeText(jsonArray.toString())
        return true
    } catch (e: Exception) {
        // Any exception from reading, deleting or writing is printed and reported as false.
        e.printStackTrace()
        return false
    }
}
