/*
 * Inserts or replaces one record in the JSON record file. Records are keyed by songId, route and
 * quality together: a match is replaced in place, and anything else is appended at the end. The
 * whole list is serialised again and written back, returning true on success and false on any
 * exception.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 保存下载记录（更新已存在的记录）
 */
suspend fun saveDownloadRecord(context: Context, record: MusicDownloader.DownloadRecord): Boolean = withContext(Dispatchers.IO) {
    try {
        // If the file cannot be parsed, readDownloadRecords returns empty, so the write below
        // leaves only this record in the file.
        val records = MusicDownloader.readDownloadRecords(context).toMutableList()
        val existingIndex = records.indexOfFirst {
            // The same songId under another route or quality counts as a separate entry, so it is
            // appended.
            it.songId == record.songId && it.route == record.route && it.quality == record.quality
        }
        if (existingIndex >= 0) {
            Logger.d("MusicDownloader", "更新已存在的记录: ${record.songName} (${record.route}-${record.quality})")
            records[existingIndex] = record
        } else {
            Logger.d("MusicDownloader", "添加新的下载记录: ${record.songName} (${record.route}-${record.quality})")
            records.add(record)
        }
        val jsonArray = JSONArray()
        records.forEach { rec ->
            val obj = JSONObject()
            obj.put("songId", rec.songId)
            obj.put("route", rec.route)
            obj.put("quality", rec.quality)
            obj.put("songName", rec.songName)
            obj.put("artistName", rec.artistName)
            obj.put("coverPath", rec.coverPath)
            obj.put("musicPath", rec.musicPath)
            obj.put("downloadTime", rec.downloadTime)
            obj.put("fileSize", rec.fileSize)
            obj.put("fileExists", rec.fileExists)
            jsonArray.put(obj)
        }
        MusicDownloader.getDownloadRecordFile(context).writeText(jsonArray.toString())
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
