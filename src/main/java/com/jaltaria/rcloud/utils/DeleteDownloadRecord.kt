/*
 * Removes the download entry identified by songId, route and quality. It reads MusicDownloader's
 * records, deletes the files of the first match, drops every matching entry and rewrites the whole
 * record file as a JSON array. It returns false when nothing matches, nothing is removed, or any
 * step throws.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 删除下载记录
 *
 * 删除指定歌曲的下载记录和相关文件
 *
 * 流程：
 * 1. 读取下载记录
 * 2. 找到目标记录
 * 3. 删除相关文件
 * 4. 从记录列表中删除
 * 5. 保存更新后的记录
 *
 * @param context 应用上下文
 * @param songId 歌曲ID
 * @param route 数据源
 * @param quality 音质质量
 * @return Boolean 是否成功
 */
suspend fun deleteDownloadRecord(context: Context, songId: String, route: String, quality: String): Boolean {
    return try {
        val records = MusicDownloader.readDownloadRecords(context)
        val targetRecord = records.find {
            it.songId == songId && it.route == route && it.quality == quality
        }

        // The files are deleted before the list is rewritten, so if writing fails afterwards, the
        // files are gone but the entry remains on disk.
        targetRecord?.let { record ->
            // 删除相关文件
            MusicDownloader.deleteDownloadFiles(context, record)

            // 从记录中删除
            val updatedRecords = records.toMutableList()
            // removeAll also drops any duplicates with the same key, not only the single record
            // whose files were deleted.
            val removed = updatedRecords.removeAll {
                it.songId == songId && it.route == route && it.quality == quality
            }

            if (removed) {
                // 保存更新后的记录
                val json = JSONArray()
                // Every remaining record is serialized again with the same ten keys, and writeText
                // replaces the file's contents rather than appending to them.
                updatedRecords.forEach { record ->
                    val recordJson = JSONObject().apply {
                        put("songId", record.songId)
                        put("route", record.route)
                        put("quality", record.quality)
                        put("songName", record.songName)
                        put("artistName", record.artistName)
                        put("coverPath", record.coverPath)
                        put("musicPath", record.musicPath)
                        put("downloadTime", record.downloadTime)
                        put("fileSize", record.fileSize)
                        put("fileExists", record.fileExists)
                    }
                    json.put(recordJson)
                }

                MusicDownloader.getDownloadRecordFile(context).writeText(json.toString())
                Logger.d("MusicDownloader", "删除下载记录成功: $songId ($route-$quality)")
                true
            } else {
                Logger.w("MusicDownloader", "删除记录失败: $songId ($route-$quality)")
                false
            }
        } ?: run {
            Logger.w("MusicDownloader", "未找到要删除的记录: $songId ($route-$quality)")
            false
        }
    } catch (e: Exception) {
        Logger.e("MusicDownloader", "删除下载记录失败: ${e.message}", e)
        false
    }
}
