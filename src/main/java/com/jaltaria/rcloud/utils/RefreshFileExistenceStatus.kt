/*
 * Re-checks every stored record with MusicDownloader.checkFileExists on the IO dispatcher and
 * rewrites the record file with the updated fileExists flags. The records are read, mapped and
 * written back in one pass, so the file is replaced as a whole. Failures are logged and not
 * rethrown.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 刷新所有记录的文件存在状态
 */
suspend fun refreshFileExistenceStatus(context: Context) = withContext(Dispatchers.IO) {
    try {
        Logger.d("MusicDownloader", "开始刷新文件存在性状态")
        val records = MusicDownloader.readDownloadRecords(context)
        // An unparseable file also reads as empty, so this early return means such a file is left
        // as it is rather than overwritten.
        if (records.isEmpty()) {
            Logger.d("MusicDownloader", "没有下载记录，跳过文件存在性检查")
            return@withContext
        }
        // copy keeps every other field, so only fileExists can differ between what was read and
        // what is written.
        val updatedRecords = records.map { record ->
            record.copy(fileExists = MusicDownloader.checkFileExists(context, record))
        }
        val jsonArray = JSONArray()
        updatedRecords.forEach { record ->
            val obj = JSONObject()
            obj.put("songId", record.songId)
            obj.put("route", record.route)
            obj.put("quality", record.quality)
            obj.put("songName", record.songName)
            obj.put("artistName", record.artistName)
            // JSONObject.put with a null value leaves the key out, and readDownloadRecords then
            // reads the missing coverPath as null.
            obj.put("coverPath", record.coverPath)
            obj.put("musicPath", record.musicPath)
            obj.put("downloadTime", record.downloadTime)
            obj.put("fileSize", record.fileSize)
            obj.put("fileExists", record.fileExists)
            jsonArray.put(obj)
        }
        MusicDownloader.getDownloadRecordFile(context).writeText(jsonArray.toString())
        val existingCount = updatedRecords.count { it.fileExists }
        Logger.d("MusicDownloader", "文件存在性状态刷新完成: $existingCount/${updatedRecords.size} 个文件存在")
    } catch (e: Exception) {
        Logger.e("MusicDownloader", "刷新文件存在性状态失败: ${e.message}", e)
    }
}
