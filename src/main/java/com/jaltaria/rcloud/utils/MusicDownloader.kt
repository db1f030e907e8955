/*
 * Downloads songs and their cover images from two routes, "cloud" and "cool", into a fixed folder
 * under external storage, and keeps a JSON list of what was downloaded. A download runs as a Flow:
 * getDownloadUrls picks the URLs, the cover is fetched once per song and route and scaled, the
 * audio is streamed to DOWN_DATA with throttled Progress results, and a DownloadRecord is saved
 * before Success is emitted. Every record read, save, delete and refresh rewrites the whole
 * download_data.json, whose paths are stored relative to the base directory. File sizes looked up
 * over HTTP are cached in memory for 30 minutes under a songId_route_quality key.
 */
package com.jaltaria.rcloud.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import com.jaltaria.rcloud.model.MusicSearchResult
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.service.MiddleOut
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the HTTP client and both size-cache maps are shared by every caller in the
 * process.
 */
object MusicDownloader {

    private const val BASE_DIR = "R Music"
    private const val COVER_DIR = "COVER"
    private const val DOWNLOAD_RECORD_FILE = "download_data.json"
    private const val DOWNLOAD_DIR = "DOWN_DATA"

    /**
     * One entry of download_data.json; songId, route and quality together form the key that
     * saveDownloadRecord replaces on. coverPath and musicPath are relative to the base directory,
     * and fileExists is the last stored result of checkFileExists, not a live check.
     */
    data class DownloadRecord(
        val songId: String,
        val route: String,
        val quality: String,
        val songName: String,
        val artistName: String,
        val coverPath: String?,
        val musicPath: String,
        val downloadTime: Long,
        val fileSize: Long,
        val fileExists: Boolean = true
    )

    /**
     * progress is a percent from 0 to 100, or 0 when the length is unknown; speed is bytes per
     * second over the last reporting window.
     */
    data class DownloadProgress(
        val songId: String,
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speed: Long
    )

    sealed class DownloadResult {
        data class Success(val record: DownloadRecord) : DownloadResult()
        data class Error(val songId: String, val message: String) : DownloadResult()
        data class Progress(val progress: DownloadProgress) : DownloadResult()
    }

    /**
     * Used for the audio stream, the cover and size lookups; the 60 s read timeout applies to each
     * read, so a long download only fails if one read stalls that long.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private const val CLOUD_QUALITY = "exhigh"
    private const val COOL_QUALITY = "192kmp3"

    /**
     * Paired with cacheTimestamps under the same key; calculateFileSize adds to both and
     * cleanExpiredCache removes from both, so they stay in step.
     */
    internal val fileSizeCache = mutableMapOf<String, Long>()
    internal val cacheTimestamps = mutableMapOf<String, Long>()
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
     */
    private const val CACHE_EXPIRY_TIME = 30 * 60 * 1000L

    internal fun getBaseDirectory(context: Context): File {
        // The context is not used; the path is always Music/R Music on shared external storage,
        // which is why hasStoragePermission matters before writing.
        return File(Environment.getExternalStorageDirectory(), "Music/$BASE_DIR")
    }

    fun getCoverDirectory(context: Context): File {
        return File(getBaseDirectory(context), COVER_DIR)
    }

    fun getMusicDirectory(context: Context): File {
        // Resolves to the same folder as getDownloadDirectory.
        return File(getBaseDirectory(context), DOWNLOAD_DIR)
    }

    internal fun getDownloadDirectory(context: Context): File {
        return File(getBaseDirectory(context), DOWNLOAD_DIR)
    }

    internal fun getDownloadRecordFile(context: Context): File {
        return File(getBaseDirectory(context), DOWNLOAD_RECORD_FILE)
    }

    /**
     * For example "DOWN_DATA/a.mp3" becomes "<base>/DOWN_DATA/a.mp3"; an already absolute argument
     * is still joined under the base.
     */
    fun toAbsolutePath(context: Context, relativePath: String): String {
        return File(getBaseDirectory(context), relativePath).absolutePath
    }

    internal fun toRelativePath(context: Context, absolutePath: String): String {
        val baseDir = getBaseDirectory(context).absolutePath
        // A path under the base loses the base prefix and leading slash, so "<base>/COVER/1.cloud"
        // gives "COVER/1.cloud"; any other path, including one that is already relative, is
        // returned unchanged, which lets the save methods apply it to stored paths more than once.
        return if (absolutePath.startsWith(baseDir)) {
            absolutePath.substring(baseDir.length).removePrefix("/")
        } else {
            absolutePath
        }
    }

    fun hasStoragePermission(context: Context): Boolean {
        // From Android 13 (API 33) audio access is checked through READ_MEDIA_AUDIO; earlier
        // versions check WRITE_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    fun initDirectories(context: Context): Boolean {
        return try {
            val baseDir = getBaseDirectory(context)
            val coverDir = getCoverDirectory(context)
            val musicDir = getDownloadDirectory(context)

            // mkdirs returns false when a folder already exists, so its result is ignored; only an
            // exception makes this method return false.
            baseDir.mkdirs()
            coverDir.mkdirs()
            musicDir.mkdirs()

            val recordFile = getDownloadRecordFile(context)
            if (!recordFile.exists()) {
                // Seeds an empty JSON array so readDownloadRecords can parse the file before any
                // download has been saved.
                recordFile.writeText("[]")
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    internal suspend fun createDirectories(context: Context): Boolean = withContext(Dispatchers.IO) {
        initDirectories(context)
    }

    internal fun getDownloadUrls(songId: String, route: String, quality: String? = null): Pair<String, String> {
        // With no quality given, "cloud" uses exhigh and every other route, including unknown
        // ones, uses 192kmp3.
        val actualQuality = quality ?: if (route == "cloud") CLOUD_QUALITY else COOL_QUALITY

        // An unknown route yields empty strings for both URLs; callers treat an empty song URL as
        // no download.
        val songUrl = when {
            route == "cool" -> MiddleOut.playUrlLink(songId, actualQuality, "cool")
            route == "cloud" -> MiddleOut.playUrlLink(songId, actualQuality, "cloud")
            else -> ""
        }

        val coverUrl = when {
            route == "cloud" -> MiddleOut.coverPicLink(songId, 1, "cloud")
            route == "cool" -> MiddleOut.coverPicLink(songId, 0, "cool")
            else -> ""
        }

        Logger.d("MusicDownloader", "获取下载链接 - songId: $songId, route: $route, quality: $actualQuality")
        Logger.d("MusicDownloader", "音乐链接: $songUrl")
        Logger.d("MusicDownloader", "封面链接: $coverUrl")

        return Pair(songUrl, coverUrl)
    }

    internal fun getFileExtension(route: String, quality: String): String {
        // Any route or quality not listed falls back to mp3; for example route "cloud" with
        // "hires" gives flac.
        return when (route) {
            "cool" -> when (quality) {
                "128kmp3", "192kmp3", "320kmp3" -> "mp3"
                "2000kflac" -> "flac"
                else -> "mp3"
            }
            "cloud" -> when (quality) {
                "standard", "exhigh", "jyeffect", "sky" -> "mp3"
                "lossless", "hires", "jymaster" -> "flac"
                else -> "mp3"
            }
            else -> "mp3"
        }
    }

    private fun fileNamePart(value: String): String {
        // Removes path separators and NUL so a song or artist name cannot create subfolders or
        // break the file name.
        return value.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
    }

    internal fun getQualityDisplayName(quality: String): String {
        // The result ends up in downloaded file names, so changing a label changes which names
        // deleteDownloadFiles looks for.
        return when (quality) {
            "192kmp3" -> "较高"
            "lossless" -> "无损"
            "2000kflac" -> "无损"
            "exhigh" -> "较高"
            "jyeffect" -> "高清环绕"
            "jymaster" -> "超清母带"
            "320kmp3" -> "极高"
            "sky" -> "环绕声"
            "hires" -> "Hires"
            "standard" -> "标准"
            "128kmp3" -> "标准"
            else -> quality
        }
    }

    /**
     * Emits Progress at most every 500 ms, then one Success after the record is saved, or one
     * Error. An exception is logged and ends the flow with an Error result; a partly written audio
     * file is deleted.
     */
    @JvmOverloads
    suspend fun downloadMusic(
        context: Context,
        songId: String,
        route: String,
        songName: String,
        artistName: String,
        quality: String? = null
    ): Flow<DownloadResult> = flow {
        // Resolved the same way as in getDownloadUrls, because records store the resolved quality
        // and the duplicate check must compare against it.
        val actualQuality = quality ?: if (route == "cloud") CLOUD_QUALITY else COOL_QUALITY

        // Records are kept per route and quality, so only this route and quality counts.
        val isAlreadyDownloaded = readDownloadRecords(context).any {
            it.songId == songId && it.route == route && it.quality == actualQuality && File(getMusicFilePath(context, it)).exists()
        }
        if (isAlreadyDownloaded) {
            emit(DownloadResult.Error(songId, "歌曲已下载"))
            return@flow
        }

        createDirectories(context)

        // With an unknown route the song URL is empty; Request.Builder then rejects it, and the
        // catch below turns that into an Error.
        val (songUrl, coverUrl) = getDownloadUrls(songId, route, actualQuality)

        var coverPath: String? = null
        if (coverUrl.isNotEmpty()) {
            val coverDir = getCoverDirectory(context)
            // The cover name has no image extension and is shared by all qualities of a song on
            // one route, for example "123.cloud".
            val coverFile = File(coverDir, "${songId}.${route}")
            val tempCoverFile = File(coverDir, "${songId}.${route}.tmp")
            val currentCoverExists = coverFile.exists()

            // Reads download_data.json: a record of another quality marked fileExists means the
            // shared cover was already handled for this song, so no new cover is fetched.
            val otherCoverExists = checkOtherQualityExists(context, songId, route, actualQuality)

            if (!currentCoverExists && !otherCoverExists) {
                val tempFile = File(coverDir, "${songId}.${route}.tmp")
                try {
                    // downloadFile and compressImage report failure by returning false rather than
                    // throwing, so their results are not checked here; a cover failure never stops
                    // the audio download.
                    downloadFile(coverUrl, tempFile)
                    compressImage(tempFile, coverFile)
                    tempFile.delete()
                } catch (e: Exception) {
                    tempCoverFile.delete()
                    e.printStackTrace()
                }
            }

            // Set whenever a cover file is present, whether fetched now or by an earlier download.
            if (coverFile.exists()) {
                coverPath = toRelativePath(context, coverFile.absolutePath)
            }
        }

        val musicDir = getMusicDirectory(context)
        val fileExtension = getFileExtension(route, actualQuality)
        val qualityText = getQualityDisplayName(actualQuality)
        // For example song "A/B", artist "C", route "cloud" and quality "lossless" give A_B_C_
        // plus the display name for lossless plus ".flac"; deleteDownloadFiles rebuilds this same
        // name, so both must change together.
        val musicFileName = "${fileNamePart(songName)}_${fileNamePart(artistName)}_${qualityText}.${fileExtension}"
        val musicFile = File(musicDir, musicFileName)

        Logger.d("MusicDownloader", "开始下载音乐文件: $songId")

        val request = Request.Builder().url(songUrl).build()
        // Runs as a blocking call; flowOn(Dispatchers.IO) below keeps it off the collector's
        // thread.
        val response = okHttpClient.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            musicFile.delete()
            emit(DownloadResult.Error(songId, "下载失败"))
            return@flow
        }

        // OkHttp reports -1 when the length is unknown, which like 0 leaves progress at 0 below.
        val contentLength = response.body?.contentLength() ?: 0L
        Logger.d("MusicDownloader", "文件大小: ${contentLength}字节")

        try {
            response.body?.byteStream()?.use { inputStream ->
                musicFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(8192)
                    var totalBytesRead = 0L
                    var lastProgressTime = System.currentTimeMillis()
                    var lastProgressBytes = 0L

                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead

                        val currentTime = System.currentTimeMillis()
                        val timeDiff = currentTime - lastProgressTime

                        // Report progress at most every 500 ms
                        if (timeDiff >= 500) {
                            val bytesDiff = totalBytesRead - lastProgressBytes
                            // timeDiff is at least 500 here, so the division is safe; 400,000 new
                            // bytes over 500 ms give 800,000 bytes per second.
                            val speed = (bytesDiff * 1000) / timeDiff
                            // For example 3,000,000 of 6,000,000 bytes gives 50.
                            val progress = if (contentLength > 0) {
                                ((totalBytesRead * 100) / contentLength).toInt()
                            } else {
                                0
                            }

                            emit(
                                DownloadResult.Progress(
                                    DownloadProgress(
                                        songId = songId,
                                        progress = progress,
                                        downloadedBytes = totalBytesRead,
                                        totalBytes = contentLength,
                                        speed = speed
                                    )
                                )
                            )

                            lastProgressTime = currentTime
                            lastProgressBytes = totalBytesRead
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A dropped connection or a failed write leaves no partial file behind.
            musicFile.delete()
            throw e
        }

        // fileSize is taken from the written file, not from the server's content length.
        val record = DownloadRecord(
            songId = songId,
            route = route,
            quality = actualQuality,
            songName = songName,
            artistName = artistName,
            coverPath = coverPath,
            musicPath = toRelativePath(context, musicFile.absolutePath),
            downloadTime = System.currentTimeMillis(),
            fileSize = musicFile.length(),
            fileExists = true
        )

        // The record is saved before Success is emitted, so a collector reacting to Success
        // already finds it in download_data.json.
        saveDownloadRecord(context, record)
        notifyDownloadComplete(songId, songName, artistName, actualQuality, route)
        emit(DownloadResult.Success(record))
    }.catch { e ->
        Logger.e("MusicDownloader", "下载过程中发生异常: ${e.message}", e)
        emit(DownloadResult.Error(songId, "下载失败"))
    }.flowOn(Dispatchers.IO)

    @JvmOverloads
    suspend fun downloadMusicSafe(
        context: Context,
        songId: String,
        route: String,
        songName: String,
        artistName: String,
        quality: String? = null
    ): Flow<DownloadResult> = flow {
        // Creates the folders and the empty record file up front; if that throws, an Error is
        // emitted and downloadMusic never runs.
        if (!initDirectories(context)) {
            emit(DownloadResult.Error(songId, "下载失败"))
            return@flow
        }
        // Forwards every Progress, Success and Error from downloadMusic unchanged.
        emitAll(downloadMusic(context, songId, route, songName, artistName, quality))
    }.flowOn(Dispatchers.IO)

    internal suspend fun downloadFile(url: String, destinationFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                val response = okHttpClient.newCall(request).execute()

                // A successful response with no body still returns true, leaving the destination
                // file uncreated.
                if (response.isSuccessful) {
                    response.body?.byteStream()?.use { inputStream ->
                        destinationFile.outputStream().use { outputStream ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                outputStream.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    internal suspend fun compressImage(inputFile: File, outputFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Decoding and scaling to 550 × 550 ignore the source aspect ratio, so covers are
                // stretched to a square.
                val bitmap = BitmapFactory.decodeFile(inputFile.absolutePath)

                val targetSize = 550
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true)

                outputFile.outputStream().use { outputStream ->
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                }

                // Both bitmaps are recycled only after the output stream is closed, since compress
                // reads from scaledBitmap.
                bitmap.recycle()
                scaledBitmap.recycle()

                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * A GET is used, but the response is closed inside use after reading only contentLength, so
     * the body is not downloaded. The result can be -1 when the server sends no length, and is 0
     * on failure.
     */
    internal suspend fun tryGetSizeWithGetRequest(url: String): Long = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).get().build()
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.contentLength() ?: 0L
                } else {
                    0L
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }

    suspend fun calculateFileSize(songId: String, route: String, quality: String): Long =
        withContext(Dispatchers.IO) {
            // Expired entries are removed first, so any cache hit below is less than thirty
            // minutes old.
            cleanExpiredCache()

            val cacheKey = "${songId}_${route}_${quality}"
            fileSizeCache[cacheKey]?.let { return@withContext it }

            val songUrl = getDownloadUrls(songId, route, quality).first
            if (songUrl.isEmpty()) {
                return@withContext 0L
            }

            val size = tryGetSizeWithGetRequest(songUrl)
            // Only positive sizes are cached, so a failed or unknown lookup is retried on the next
            // call; a -1 from the lookup is still returned.
            if (size > 0) {
                fileSizeCache[cacheKey] = size
                cacheTimestamps[cacheKey] = System.currentTimeMillis()
            }
            size
        }

    fun cleanExpiredCache() {
        val currentTime = System.currentTimeMillis()
        // filter builds a new map, so removing keys from the originals while iterating its key set
        // is safe; an entry stored at time 0 is dropped from 1,800,000 ms onward.
        val expiredKeys = cacheTimestamps.filter { (_, timestamp) ->
            currentTime - timestamp >= CACHE_EXPIRY_TIME
        }.keys

        expiredKeys.forEach { key ->
            fileSizeCache.remove(key)
            cacheTimestamps.remove(key)
        }

        if (expiredKeys.isNotEmpty()) {
            Logger.d("MusicDownloader", "清除了 ${expiredKeys.size} 个过期缓存项")
        }
    }

    fun clearFileSizeCache() {
        fileSizeCache.clear()
        cacheTimestamps.clear()
        Logger.d("MusicDownloader", "文件大小缓存已清除")
    }

    suspend fun readDownloadRecords(context: Context): List<DownloadRecord> = withContext(Dispatchers.IO) {
        try {
            val recordFile = getDownloadRecordFile(context)
            if (!recordFile.exists()) {
                return@withContext emptyList<DownloadRecord>()
            }

            // A malformed file or any entry missing a required field makes the whole read fail,
            // and the catch returns an empty list.
            val jsonArray = JSONArray(recordFile.readText())
            (0 until jsonArray.length()).map { index ->
                val item = jsonArray.getJSONObject(index)
                DownloadRecord(
                    songId = item.getString("songId"),
                    route = item.getString("route"),
                    quality = item.getString("quality"),
                    songName = item.getString("songName"),
                    artistName = item.getString("artistName"),
                    coverPath = if (item.isNull("coverPath")) null else item.getString("coverPath"),
                    musicPath = item.getString("musicPath"),
                    downloadTime = item.getLong("downloadTime"),
                    fileSize = item.getLong("fileSize"),
                    fileExists = item.optBoolean("fileExists", true)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    internal suspend fun saveDownloadRecord(context: Context, record: DownloadRecord) = withContext(Dispatchers.IO) {
        // A record with the same song, route and quality is dropped and the new one appended, so a
        // repeat download replaces its entry and moves it to the end. If the file cannot be
        // parsed, the read yields an empty list and the rewrite keeps only this record.
        val records = readDownloadRecords(context).filterNot {
            it.songId == record.songId && it.route == record.route && it.quality == record.quality
        } + record

        val jsonArray = JSONArray()
        records.forEach { item ->
            jsonArray.put(JSONObject().apply {
                put("songId", item.songId)
                put("route", item.route)
                put("quality", item.quality)
                put("songName", item.songName)
                put("artistName", item.artistName)
                // Stored paths are passed through toRelativePath again, which leaves already
                // relative paths as they are.
                put("coverPath", item.coverPath?.let { toRelativePath(context, it) } ?: JSONObject.NULL)
                put("musicPath", toRelativePath(context, item.musicPath))
                put("downloadTime", item.downloadTime)
                put("fileSize", item.fileSize)
                put("fileExists", item.fileExists)
            })
        }

        getDownloadRecordFile(context).writeText(jsonArray.toString(2))
    }

    suspend fun deleteDownloadRecord(context: Context, songId: String, route: String, quality: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val records = readDownloadRecords(context)
                val target = records.find {
                    it.songId == songId && it.route == route && it.quality == quality
                } ?: return@withContext false

                // Files are removed while the target is still in download_data.json;
                // checkOtherQualityExists skips the target's own quality, so it does not count as
                // another quality.
                deleteDownloadFiles(context, target)

                val jsonArray = JSONArray()
                // Filtering by identity removes only the found record object, the first match in
                // file order.
                records.filterNot { it === target }.forEach { item ->
                    jsonArray.put(JSONObject().apply {
                        put("songId", item.songId)
                        put("route", item.route)
                        put("quality", item.quality)
                        put("songName", item.songName)
                        put("artistName", item.artistName)
                        put("coverPath", item.coverPath?.let { toRelativePath(context, it) } ?: JSONObject.NULL)
                        put("musicPath", toRelativePath(context, item.musicPath))
                        put("downloadTime", item.downloadTime)
                        put("fileSize", item.fileSize)
                        put("fileExists", item.fileExists)
                    })
                }

                getDownloadRecordFile(context).writeText(jsonArray.toString(2))
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

    internal suspend fun deleteDownloadFiles(context: Context, record: DownloadRecord) {
        try {
            val qualityDisplayName = getQualityDisplayName(record.quality)
            val fileExtension = getFileExtension(record.route, record.quality)
            // Must match the name built in downloadMusic, including fileNamePart and the quality
            // display name.
            val fileName = "${fileNamePart(record.songName)}_${fileNamePart(record.artistName)}_${qualityDisplayName}.${fileExtension}"
            Logger.d("MusicDownloader", "尝试删除文件: $fileName")

            val musicDir = getMusicDirectory(context)
            if (musicDir.exists()) {
                var deleted = false
                musicDir.listFiles()?.forEach { file ->
                    if (file.name == fileName) {
                        if (file.delete()) {
                            Logger.d("MusicDownloader", "删除音乐文件成功: ${file.name}")
                            deleted = true
                        } else {
                            Logger.w("MusicDownloader", "删除音乐文件失败: ${file.name}")
                        }
                    }
                }

                // Fall back to files whose name contains song, artist and quality
                if (!deleted) {
                    Logger.w("MusicDownloader", "精确匹配失败，尝试模糊匹配")
                    musicDir.listFiles()?.forEach { file ->
                        if (file.name.contains(fileNamePart(record.songName)) &&
                            file.name.contains(fileNamePart(record.artistName)) &&
                            file.name.contains(record.quality)
                        ) {
                            if (file.delete()) {
                                Logger.d("MusicDownloader", "模糊匹配删除音乐文件成功: ${file.name}")
                            } else {
                                Logger.w("MusicDownloader", "模糊匹配删除音乐文件失败: ${file.name}")
                            }
                        }
                    }
                }
            }

            // The cover is shared by all qualities of the song on this route, so it is deleted
            // only when no other quality is marked as existing.
            val otherQualityExists = checkOtherQualityExists(context, record.songId, record.route, record.quality)
            if (!otherQualityExists) {
                val coverFile = File(getCoverDirectory(context), "${record.songId}.${record.route}")
                if (coverFile.exists() && coverFile.delete()) {
                    Logger.d("MusicDownloader", "删除封面文件成功: ${coverFile.name}")
                }
            } else {
                Logger.d("MusicDownloader", "保留封面文件，因为还有其他音质存在: ${record.songId}")
            }
        } catch (e: Exception) {
            Logger.e("MusicDownloader", "删除下载文件失败: ${e.message}", e)
        }
    }

    private suspend fun checkOtherQualityExists(
        context: Context,
        songId: String,
        route: String,
        quality: String
    ): Boolean {
        return try {
            // Uses the stored fileExists flags rather than checking disk, so results depend on the
            // last refreshFileExistenceStatus or save.
            val records = readDownloadRecords(context)
            records.any {
                it.songId == songId && it.route == route && it.quality != quality && it.fileExists
            }
        } catch (e: Exception) {
            Logger.e("MusicDownloader", "检查其他音质失败: ${e.message}", e)
            false
        }
    }

    internal fun checkFileExists(context: Context, record: DownloadRecord): Boolean {
        val musicFileExists = File(getMusicFilePath(context, record)).exists()
        // A record without a cover counts as complete when its music file exists.
        val coverFileExists = record.coverPath?.let { File(toAbsolutePath(context, it)).exists() } ?: true
        return musicFileExists && coverFileExists
    }

    suspend fun getAllDownloadRecords(context: Context): List<DownloadRecord> {
        return readDownloadRecords(context)
    }

    suspend fun isMusicDownloaded(context: Context, songId: String): Boolean {
        val records = readDownloadRecords(context)
        // Only the first record for the song is checked, whatever its route or quality.
        val record = records.firstOrNull { it.songId == songId }
        return record != null && File(getMusicFilePath(context, record)).exists()
    }

    fun getMusicFilePath(context: Context, record: DownloadRecord): String {
        return toAbsolutePath(context, record.musicPath)
    }

    fun getCoverFilePath(context: Context, record: DownloadRecord): String? {
        return record.coverPath?.let { toAbsolutePath(context, it) }
    }

    suspend fun deleteDownloadedMusic(context: Context, songId: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val records = readDownloadRecords(context)
                // Uses the first record with this songId; the return value is true whenever such a
                // record is found, regardless of whether its file or record was actually removed.
                val record = records.find { it.songId == songId }

                if (record != null) {
                    val musicFile = File(record.musicPath)
                    if (musicFile.exists()) {
                        musicFile.delete()
                    }

                    // Removes the files by their rebuilt names and drops the record from
                    // download_data.json.
                    deleteDownloadRecord(context, songId, record.route, record.quality)

                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }


    suspend fun refreshFileExistenceStatus(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val records = readDownloadRecords(context)
                val updatedRecords = records.map { record ->
                    val fileExists = checkFileExists(context, record)

                    // copy is used only when the flag changes; the file is rewritten in full
                    // either way.
                    if (record.fileExists != fileExists) {
                        record.copy(fileExists = fileExists)
                    } else {
                        record
                    }
                }

                val recordFile = getDownloadRecordFile(context)
                // Same field layout as saveDownloadRecord, so readDownloadRecords can parse the
                // result.
                val rootArray = JSONArray(updatedRecords.map { record ->
                    JSONObject().apply {
                        put("songId", record.songId)
                        put("route", record.route)
                        put("quality", record.quality)
                        put("songName", record.songName)
                        put("artistName", record.artistName)
                        put("coverPath", record.coverPath?.let { toRelativePath(context, it) } ?: JSONObject.NULL)
                        put("musicPath", toRelativePath(context, record.musicPath))
                        put("downloadTime", record.downloadTime)
                        put("fileSize", record.fileSize)
                        put("fileExists", record.fileExists)
                    }
                })

                recordFile.writeText(rootArray.toString(2))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}

/**
 * 获取指定歌曲的下载路径
 */
suspend fun MusicDownloader.getDownloadMusicPath(
    context: Context,
    songId: String,
    route: String,
): String? {
    return withContext(Dispatchers.IO) {
        try {
            // 1. 查找下载记录
            val records = readDownloadRecords(context)
            val record =
                records.firstOrNull {
                    // Takes the first record for the route that is marked as existing, of any
                    // quality, and then confirms on disk below.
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
                    return@withContext null
                }
            }

            Logger.d("MusicDownloader", "未找到下载记录: songId=$songId, route=$route")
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
    // Covers are saved as "<songId>.<route>" by downloadMusic, so passing songId and route here
    // finds that file.
    try {
        // 构建封面文件路径
        val coverFile =
            File(
                getCoverDirectory(context),
                "$fileName.$extension",
            )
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
    // Returns null when the cover file is missing or the lookup throws.
    return this.getDownloadRecordCover(context, fileName, extension)?.absolutePath
}

fun MusicDownloader.DownloadRecord.toUnifyItem(context: Context): UnifyItem {
    // A missing cover becomes an empty string, used both as pic and as localCoverPath.
    val cover = this.coverPath?.let { MusicDownloader.toAbsolutePath(context, it) } ?: ""
    // Items built from records are always marked downloaded; fileExists carries the stored flag,
    // not a fresh disk check.
    return UnifyItem.MediaItem(
        musicSearchResult =
            MusicSearchResult(
                songId = this.songId,
                songName = this.songName,
                artistName = this.artistName,
                pic = cover,
                route = this.route,
            ),
        isDownloaded = true,
        localCoverPath = cover,
        fileExists = this.fileExists,
        quality = this.quality,
        fileSize = this.fileSize,
    )
}
