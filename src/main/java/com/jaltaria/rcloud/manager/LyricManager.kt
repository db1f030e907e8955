package com.jaltaria.rcloud.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.jaltaria.rcloud.data.LyricMetadata
import com.jaltaria.rcloud.data.LyricResponse
import com.jaltaria.rcloud.service.MiddleOut
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 歌词管理器
 * 从 polymeric/nmobi 获取歌词并保存到本地（filesDir/lyrics），之后优先读取本地歌词。
 *
 * Each lyric is stored as "<route>_<songId>.lrc", with a LyricMetadata JSON of the same name
 * ending in ".json" next to it. Callbacks are delivered on the main thread.
 */
class LyricManager {

    companion object {
        private const val TAG = "LyricManager"
        private const val LYRIC_DIR = "lyrics"

        /**
         * Shared by every LyricManager instance, so the connection pool is reused across the
         * short-lived instances callers create.
         */
        private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        private val gson = Gson()
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * 本地是否已保存该歌曲的歌词（空文件不算）
     */
    fun isLyricExists(context: Context, songId: String, route: String): Boolean {
        val file = lyricFile(context, songId, route)
        return file.exists() && file.length() > 0
    }

    /**
     * 获取 cool 来源歌词并保存，callback 在主线程收到是否成功
     */
    fun getCoolLyricAndSave(
        context: Context,
        songId: String,
        songName: String,
        artistName: String,
        callback: (Boolean) -> Unit
    ) = fetchAndSave(context, songId, songName, artistName, "cool", callback)

    /**
     * 获取 cloud 来源歌词并保存，callback 在主线程收到是否成功
     */
    fun getCloudLyricAndSave(
        context: Context,
        songId: String,
        songName: String,
        artistName: String,
        callback: (Boolean) -> Unit
    ) = fetchAndSave(context, songId, songName, artistName, "cloud", callback)

    /**
     * 获取歌词：先读本地保存的歌词，没有时从网络获取并保存。
     * callback 在主线程收到歌词文本，获取失败时为 null。
     */
    fun getLyricWithFallback(
        context: Context,
        songId: String,
        songName: String,
        artistName: String,
        songRoute: String,
        callback: (String?) -> Unit
    ) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val local = readLocalLyric(appContext, songId, songRoute)
            val lyric = local ?: try {
                downloadAndSave(appContext, songId, songName, artistName, songRoute)
            } catch (e: Exception) {
                Log.e(TAG, "获取歌词失败: $songRoute/$songId", e)
                null
            }
            mainHandler.post { callback(lyric) }
        }
    }

    private fun fetchAndSave(
        context: Context,
        songId: String,
        songName: String,
        artistName: String,
        route: String,
        callback: (Boolean) -> Unit
    ) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val success = try {
                downloadAndSave(appContext, songId, songName, artistName, route)
                true
            } catch (e: Exception) {
                Log.e(TAG, "获取歌词失败: $route/$songId", e)
                false
            }
            mainHandler.post { callback(success) }
        }
    }

    /**
     * Fetches the lyric (blocking) and writes it with its metadata. Throws on a network error, on
     * an envelope status other than 200 and on an empty lyric.
     */
    private fun downloadAndSave(
        context: Context,
        songId: String,
        songName: String,
        artistName: String,
        route: String
    ): String {
        val url = MiddleOut.getLyricLink(songId, sourceIndex(route), route)
        val request = Request.Builder().url(url).get().build()
        val body = okHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string()
            if (!response.isSuccessful || text.isNullOrEmpty()) {
                throw IOException("请求失败: ${response.code}")
            }
            text
        }
        val lyricResponse = gson.fromJson(body, LyricResponse::class.java)
            ?: throw IOException("响应为空")
        if (lyricResponse.status != 200) {
            throw IOException(lyricResponse.message)
        }
        // Gson can leave daten or its text null although the model declares them non-null.
        val lyric: String? = lyricResponse.daten?.lyric
        if (lyric.isNullOrBlank()) {
            throw IOException("歌词为空")
        }

        val file = lyricFile(context, songId, route)
        file.parentFile?.mkdirs()
        file.writeText(lyric)
        val metadata = LyricMetadata(
            songId = songId,
            songName = songName,
            artistName = artistName,
            songRoute = route,
            fileName = file.name
        )
        metadataFile(file).writeText(gson.toJson(metadata))
        return lyric
    }

    private fun readLocalLyric(context: Context, songId: String, route: String): String? {
        val file = lyricFile(context, songId, route)
        if (!file.exists() || file.length() == 0L) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            Log.e(TAG, "读取本地歌词失败: ${file.absolutePath}", e)
            null
        }
    }

    /**
     * The lyric source number the API expects, the same numbering cover links use: cool is 0,
     * cloud is 1.
     */
    private fun sourceIndex(route: String): String = if (route == "cloud") "1" else "0"

    private fun lyricFile(context: Context, songId: String, route: String): File =
        File(File(context.filesDir, LYRIC_DIR), "${route}_$songId.lrc")

    private fun metadataFile(lyricFile: File): File =
        File(lyricFile.parentFile, lyricFile.nameWithoutExtension + ".json")
}
