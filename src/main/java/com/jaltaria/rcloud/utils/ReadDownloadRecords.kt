/*
 * Loads saved download records on the IO dispatcher by parsing the JSON array file from
 * MusicDownloader.getDownloadRecordFile into DownloadRecord objects. A missing, blank or
 * unparseable file gives an empty list.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 读取下载记录
 */
suspend fun readDownloadRecords(context: Context): List<MusicDownloader.DownloadRecord> = withContext(Dispatchers.IO) {
    try {
        val file = MusicDownloader.getDownloadRecordFile(context)
        // A missing or blank file means there are no records yet, so both cases return empty
        // instead of letting JSONArray throw.
        if (!file.exists()) return@withContext emptyList()
        val content = file.readText()
        if (content.isBlank()) return@withContext emptyList()
        val jsonArray = JSONArray(content)
        val records = mutableListOf<MusicDownloader.DownloadRecord>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            // quality and fileExists may be absent and then default to "standard" and true;
            // coverPath treats an absent key or a JSON null as Kotlin null.
            records.add(
                MusicDownloader.DownloadRecord(
                    songId = obj.getString("songId"),
                    route = obj.getString("route"),
                    quality = if (obj.has("quality")) obj.getString("quality") else "standard",
                    songName = obj.getString("songName"),
                    artistName = obj.getString("artistName"),
                    coverPath = if (obj.has("coverPath") && !obj.isNull("coverPath")) obj.getString("coverPath") else null,
                    musicPath = obj.getString("musicPath"),
                    downloadTime = obj.getLong("downloadTime"),
                    fileSize = obj.getLong("fileSize"),
                    fileExists = if (obj.has("fileExists")) obj.getBoolean("fileExists") else true
                )
            )
        }
        records
    } catch (e: Exception) {
        // Any bad entry, such as one missing a required key, discards the whole list, not just
        // that entry.
        e.printStackTrace()
        emptyList()
    }
}
