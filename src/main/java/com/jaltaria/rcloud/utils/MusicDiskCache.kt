/*
 * Keeps a disk cache of downloaded music files, mapping keys of the form "type:id" to generated
 * file names through an in-memory ConcurrentHashMap that is mirrored to a JSON index file.
 * Downloads go through a throttled OkHttp call into a ".tmp" file, which is renamed to ".m" and
 * then given a ".ok" marker; an entry counts as valid only when both files exist and the size is
 * within range. Each validity check drops stale entries and rewrites the JSON under indexLock.
 * getInstance builds the singleton, waits for the index to load, then runs expiry cleanup based on
 * a start time kept in SharedPreferences. The async entry points launch on an IO scope, deliver
 * results on the main thread, and allow one delayed request per key.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltaria.rcloud.manager.SettingsManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.buffer
import okio.sink

class MusicDiskCache private constructor(context: Context) {
    
    /**
     * getExternalFilesDir returns null when external storage is unavailable, so the cache falls
     * back to internal storage.
     */
    private val cacheDir = File(context.getExternalFilesDir(null) ?: context.filesDir, ".music_cache")
    private val gson = Gson()
    /**
     * The index JSON sits inside cacheDir, so loops over cacheDir's files (clearAllCache, expiry
     * cleanup) also reach it.
     */
    private val indexFile = File(cacheDir, "music_cache_data.json")
    /**
     * The map is concurrent on its own; this lock pairs each map change with the JSON rewrite that
     * follows it, and callers of saveIndexLocked must hold it.
     */
    private val indexLock = Any()
    /**
     * Values are bare file names resolved against cacheDir, never full paths.
     */
    private val cacheIndex = ConcurrentHashMap<String, String>()
    private val mapType = object : TypeToken<Map<String, String>>() {}.type
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds at most one delayed job per key; each job removes its own entry when it finishes.
     */
    private val pendingCacheJobs = ConcurrentHashMap<String, Job>()
    /**
     * Assigned in init; getInstance joins it before sharing the instance.
     */
    private lateinit var preloadJob: Job

    /**
     * In this class it serves as the base configuration that cacheHttpClient is derived from.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(3, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Assigned in init, with a dispatcher of its own.
     */
    private val cacheHttpClient: OkHttpClient

    /**
     * Holds only the cache start time used by the expiry check.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("music_cache_time", Context.MODE_PRIVATE)
    private val CACHE_START_TIME_KEY = "cache_start_time"
    /**
     * 800 KiB/s, that is 819200 bytes per second.
     */
    private val cacheRateLimitBytesPerSecond = 800L * 1024L
    companion object {
        /**
         * 200 MiB = 209715200 bytes; files above this count as invalid.
         */
        private const val MAX_FILE_SIZE = 200L * 1024 * 1024
        private const val MIN_FILE_SIZE = 1L * 1024
        private const val TAG = "MusicDiskCache"
        private const val FILE_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"

        /**
         * Volatile together with the synchronized re-check in getInstance gives double-checked
         * locking.
         */
        @Volatile
        private var instance: MusicDiskCache? = null

        /**
         * The first call builds the cache from the application context and blocks the calling
         * thread until the JSON index is read; later calls return the stored instance.
         */
        fun getInstance(context: Context): MusicDiskCache {
            return instance ?: synchronized(this) {
                instance ?: MusicDiskCache(context.applicationContext).also {
                    // The index is loaded before the instance is shared or the expiry check saves
                    // it, so no partial index is written over the file.
                    runBlocking { it.preloadJob.join() }
                    instance = it
                    // Runs inside the synchronized block, so concurrent first callers wait until
                    // expiry cleanup is done.
                    it.checkAndCleanExpiredCache(context.applicationContext)
                }
            }
        }
    }

    /**
     * Success carries a one-entry map of key to file name; skipped is true when a valid cached
     * file was reused without downloading.
     */
    sealed class CacheResult {
        data class Success(val data: Map<String, String>, val skipped: Boolean = false) : CacheResult()
        data class Error(val message: String) : CacheResult()
    }

    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // This dispatcher lets only one async call on this client run at a time, across all hosts.
        val dispatcher = Dispatcher().apply {
            maxRequests = 1
            maxRequestsPerHost = 1
        }
        // newBuilder keeps the timeouts and the connection pool of httpClient and swaps in the
        // dispatcher.
        cacheHttpClient = httpClient.newBuilder().dispatcher(dispatcher).build()
        
        // Loading runs on the IO scope, so the constructor itself returns without waiting for disk
        // reads.
        preloadJob = scope.launch {
            preloadIndex()
        }
    }

    /**
     * Downloads url into a temp file, checks its length and size, renames it, writes the marker,
     * then records key to name in the index and returns the name.
     */
    private suspend fun cacheMusicInternal(key: String, url: String): String = withContext(Dispatchers.IO) {
        // A fresh random name is chosen for each download, so a re-download never overwrites the
        // current file for the key.
        val fileName = generateFileNameForKey(key, "m")
        val outputFile = File(cacheDir, fileName)
        val tmpFile = File(cacheDir, "$fileName.tmp")
        // For example, "cool_1_abcd1234.m" gets the marker "cool_1_abcd1234.ok".
        val okFile = okFileForMusic(fileName)
        
        val request = Request.Builder()
            .url(url)
            .header("Accept", "audio/*")
            .header("Cache-Control", "no-cache")
            .build()
        
        try {
        // Stays null when the server sends no length (contentLength is -1), in which case the
        // completeness check below is skipped.
        var expectedLength: Long? = null
        cacheHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}: ${response.message}")
            }
            
            val body = response.body ?: throw IOException("空响应体")
            val contentLength = body.contentLength()
            expectedLength = contentLength.takeIf { it > 0 }
            val source = body.source()
            tmpFile.sink().buffer().use { sink ->
                val buffer = Buffer()
                val startNs = System.nanoTime()
                var transferred = 0L

                // Throttle the download to cacheRateLimitBytesPerSecond
                while (true) {
                    // Reads at most 8 KiB per pass; -1 marks the end of the body.
                    val read = source.read(buffer, 8 * 1024)
                    if (read == -1L) break

                    sink.write(buffer, read)

                    if (cacheRateLimitBytesPerSecond > 0) {
                        transferred += read
                        val elapsedNs = System.nanoTime() - startNs
                        // The time the bytes so far should have taken at the limit. Example: after
                        // 819200 bytes it is 1 s; if only 0.4 s have passed, the loop sleeps 600
                        // ms.
                        val expectedElapsedNs = (transferred * 1_000_000_000L) / cacheRateLimitBytesPerSecond
                        if (expectedElapsedNs > elapsedNs) {
                            val sleepMs = (expectedElapsedNs - elapsedNs) / 1_000_000L
                            // delay is cancellable, so withTimeout or job cancellation can stop
                            // the download between chunks; the floor of 1 ms covers gaps under a
                            // millisecond.
                            delay(max(1L, sleepMs))
                        }
                    }
                }

                sink.flush()
            }
        }
        
        // Copied to a local val so the null check can smart-cast it.
        val expected = expectedLength
        val actual = tmpFile.length()
        // Catches a body that ended early, for example a closed connection before contentLength
        // bytes arrived.
        if (expected != null && actual != expected) {
            throw IOException("音乐文件长度不完整: expected=$expected actual=$actual")
        }

        val fileSize = tmpFile.length()
        // error() throws IllegalStateException, which cacheSingle turns into an Error result.
        if (fileSize < MIN_FILE_SIZE || fileSize > MAX_FILE_SIZE) {
            error("音乐文件大小异常: $fileSize 字节")
        } else {
            // The rename comes before the marker, so a ".ok" file only ever appears next to a
            // complete ".m" file.
            if (!tmpFile.renameTo(outputFile)) {
                error("重命名音乐缓存文件失败")
            } else {
                try {
                    okFile.writeText("ok")
                } catch (e: Exception) {
                    // Without a marker the file would never count as valid, so it is removed and
                    // the index is left unchanged.
                    outputFile.delete()
                    throw IOException("写入缓存完成标记失败", e)
                }
                synchronized(indexLock) {
                    cacheIndex[key] = fileName
                    saveIndexLocked()
                }
                Log.d(TAG, "缓存音乐成功 key=$key file=$fileName size=$fileSize")
                // The name is the value of the if/else, and so the result of withContext.
                fileName
            }
        }
        } finally {
            // After a successful rename the temp file is gone and this delete does nothing; on any
            // failure it removes the partial download.
            tmpFile.delete()
        }
    }

    private suspend fun cacheMusicWithTimeout(key: String, url: String, timeoutMs: Long): String = withContext(Dispatchers.IO) {
        // On expiry, withTimeout throws TimeoutCancellationException out of this call only; the
        // caller's coroutine stays active.
        withTimeout(timeoutMs) {
            cacheMusicInternal(key, url)
        }
    }

    /**
     * Only the first entry of musicMap is used; an empty map gives an Error result.
     */
    suspend fun cacheSingle(musicMap: Map<String, String>): CacheResult = withContext(Dispatchers.IO) {
        try {
            val entry = musicMap.entries.firstOrNull()
                ?: return@withContext CacheResult.Error("空的 musicMap")
            val key = entry.key
            val url = entry.value
            
            Log.d(TAG, "cacheSingle: 开始处理 key=$key")
            
            // Besides answering, this call removes a stale index entry, so a broken cache entry
            // leads to a fresh download.
            if (isCachedAndValid(key)) {
                // Falls back to "" if the entry was removed between the check and this read.
                val cachedFileName = cacheIndex[key] ?: ""
                Log.i(TAG, "cacheSingle: 文件已有效缓存，跳过下载 key=$key, fileName=$cachedFileName")
                return@withContext CacheResult.Success(mapOf(key to cachedFileName), skipped = true)
            }

            Log.d(TAG, "cacheSingle: 开始下载 key=$key, url=$url")
            
            // The worst-case transfer time at the rate limit: 209715200 * 1000 / 819200 = 256000
            // ms.
            val transferMs = if (cacheRateLimitBytesPerSecond > 0) {
                (MAX_FILE_SIZE * 1000L) / cacheRateLimitBytesPerSecond
            } else {
                15_000L
            }
            // With the limit on, this gives 266000 ms; the 15 s floor applies only when the limit
            // is 0.
            val maxCacheDurationMs = maxOf(
                15_000L,
                transferMs + 10_000L
            )
            val fileName = cacheMusicWithTimeout(key, url, maxCacheDurationMs)
            Log.i(TAG, "cacheSingle: 下载完成 key=$key, fileName=$fileName")
            
            CacheResult.Success(mapOf(key to fileName), skipped = false)
            
        } catch (e: Exception) {
            // Rethrows if the caller's coroutine was cancelled, so a cancellation never becomes an
            // Error result; a timeout leaves the caller active and does become an Error.
            ensureActive()
            Log.e(TAG, "cacheSingle: 缓存失败 error=${e.message}", e)
            CacheResult.Error(e.message ?: "缓存音乐失败")
        }
    }

    /**
     * Starts at once on the IO scope; onComplete runs on the main thread.
     */
    fun cacheSingleAsync(musicMap: Map<String, String>, onComplete: (CacheResult) -> Unit = {}) {
        scope.launch {
            val result = cacheSingle(musicMap)
            withContext(Dispatchers.Main) { onComplete(result) }
        }
    }

    /**
     * Waits delayMs before caching; a valid cached file is reported right away, and a second
     * request for a key whose job is still active is dropped together with its callback.
     */
    fun cacheSingleAsyncDelayed(musicMap: Map<String, String>, delayMs: Long = 4000L, onComplete: (CacheResult) -> Unit = {}) {
        val entry = musicMap.entries.firstOrNull() ?: return
        val key = entry.key
        
        // This check does file I/O on the calling thread.
        if (isCachedAndValid(key)) {
            val cachedFileName = cacheIndex[key] ?: ""
            scope.launch {
                withContext(Dispatchers.Main) {
                    onComplete(CacheResult.Success(mapOf(key to cachedFileName), skipped = true))
                }
            }
            return
        }
        
        val existingJob = pendingCacheJobs[key]
        if (existingJob?.isActive == true) {
            return
        }
        
        val job = scope.launch {
            try {
                delay(delayMs)
                val result = cacheSingle(musicMap)
                withContext(Dispatchers.Main) { onComplete(result) }
            } finally {
                // remove(key, job) only removes the mapping if it still points to this job, so a
                // newer job for the same key stays registered.
                coroutineContext[Job]?.let { pendingCacheJobs.remove(key, it) }
            }
        }
        pendingCacheJobs[key] = job
    }

    /**
     * Cancelling during the delay or the download ends the job without calling onComplete, because
     * cacheSingle rethrows the cancellation.
     */
    fun cancelDelayedCache(key: String) {
        val job = pendingCacheJobs.remove(key)
        job?.cancel()
    }

    /**
     * Deletes every regular file in cacheDir, including markers, temp files and the index JSON,
     * then empties the map; the start time in prefs is left alone.
     */
    fun clearAllCache() {
        try {
            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile) file.delete()
            }
            if (indexFile.exists()) indexFile.delete()
            cacheIndex.clear()
            Log.d(TAG, "已清理所有音乐缓存")
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存时发生错误: ${e.message}", e)
        }
    }

    /**
     * Counts valid entries by key prefix, case-insensitive; keys with any other prefix fall into
     * neither count.
     */
    fun getCachedCount(): Pair<Int, Int> {
        var coolCount = 0
        var cloudCount = 0
        
        // ConcurrentHashMap iteration allows isCachedAndValid to remove entries during the loop.
        cacheIndex.keys.forEach { key ->
            if (isCachedAndValid(key)) {
                val prefix = key.split(":", limit = 2).firstOrNull()?.lowercase()
                when (prefix) {
                    "cool" -> coolCount++
                    "cloud" -> cloudCount++
                }
            }
        }
        
        return Pair(coolCount, cloudCount)
    }

    /**
     * Looks the key up in the index; if it is missing, scans the disk for a marked file with the
     * key's name prefix and adopts the newest one into the index.
     */
    fun getCachedFile(key: String): File? {
        var fileName = cacheIndex[key]
        if (fileName == null) {
            try {
                val parts = key.split(":", limit = 2)
                val type = parts.getOrNull(0) ?: "unknown"
                val id = parts.getOrNull(1) ?: "id"
                val safeType = type.replace(Regex("[^a-zA-Z0-9_]"), "_").lowercase()
                val safeId = id.replace(Regex("[^a-zA-Z0-9_]"), "_")
                // Uses the same cleanup as generateFileNameForKey; for example "Cloud:a-b" gives
                // the prefix "cloud_a_b_".
                val prefix = "${safeType}_${safeId}_"

                val candidates = cacheDir.listFiles { f ->
                    f.isFile && f.name.startsWith(prefix) && f.name.endsWith(".m")
                }?.toList().orEmpty()
                    .filter { it.length() >= MIN_FILE_SIZE && okFileForMusic(it.name).exists() }
                // When several downloads for the key are on disk, the most recently modified one
                // wins.
                val best = candidates.maxByOrNull { it.lastModified() }
                if (best != null) {
                    fileName = best.name
                    synchronized(indexLock) {
                        cacheIndex[key] = best.name
                        saveIndexLocked()
                    }
                }
            } catch (e: Exception) {
            }
        }

        if (fileName == null) {
            Log.d(TAG, "getCachedFile: key=$key, 索引中无记录")
            return null
        }

        val cachedFile = File(cacheDir, fileName)
        val okFile = okFileForMusic(fileName)
        // Same validity rule as isCachedAndValid.
        val isValid = cachedFile.exists() &&
                      okFile.exists() &&
                      cachedFile.length() >= MIN_FILE_SIZE &&
                      cachedFile.length() <= MAX_FILE_SIZE
        
        Log.d(TAG, "getCachedFile: key=$key, fileName=$fileName, exists=${cachedFile.exists()}, size=${cachedFile.length()}, ok=${okFile.exists()}")
        
        return if (isValid) {
            Log.i(TAG, "getCachedFile: 返回有效缓存文件 key=$key")
            cachedFile
        } else {
            Log.w(TAG, "getCachedFile: 文件无效 key=$key, exists=${cachedFile.exists()}, ok=${okFile.exists()}, size=${cachedFile.length()}, minSize=$MIN_FILE_SIZE")
            // Only the index entry is dropped; any files left on disk stay there.
            synchronized(indexLock) {
                cacheIndex.remove(key) // 清理无效索引
                saveIndexLocked()
            }
            null
        }
    }

    /**
     * Sums the byte sizes of valid files per prefix, following the same "cool"/"cloud" split as
     * getCachedCount.
     */
    fun getCachedSize(): Pair<Long, Long> {
        var coolSize = 0L
        var cloudSize = 0L
        
        cacheIndex.forEach { (key, fileName) ->
            if (isCachedAndValid(key)) {
                val file = File(cacheDir, fileName)
                if (file.exists()) {
                    val prefix = key.split(":", limit = 2).firstOrNull()?.lowercase()
                    when (prefix) {
                        "cool" -> coolSize += file.length()
                        "cloud" -> cloudSize += file.length()
                    }
                }
            }
        }
        
        return Pair(coolSize, cloudSize)
    }

    fun getCachedSizeFormatted(): Pair<String, String> {
        val (coolSize, cloudSize) = getCachedSize()
        return Pair(formatFileSize(coolSize), formatFileSize(cloudSize))
    }

    /**
     * Valid means the file and its ".ok" marker exist and the size is between MIN_FILE_SIZE and
     * MAX_FILE_SIZE; an invalid entry is removed from the index and the JSON is rewritten.
     */
    fun isCachedAndValid(key: String): Boolean {
        val fileName = cacheIndex[key] ?: run {
            Log.d(TAG, "isCachedAndValid: key=$key, 索引中无记录, 返回false")
            return false
        }
        val file = File(cacheDir, fileName)
        val okFile = okFileForMusic(fileName)
        val isValid = file.exists() &&
                      okFile.exists() &&
                      file.length() >= MIN_FILE_SIZE &&
                      file.length() <= MAX_FILE_SIZE
        
        Log.d(TAG, "isCachedAndValid: key=$key, fileName=$fileName, exists=${file.exists()}, ok=${okFile.exists()}, size=${file.length()}, valid=$isValid")
        if (!isValid) {
            synchronized(indexLock) {
                cacheIndex.remove(key)
                saveIndexLocked()
            }
        }
        return isValid
    }

    /**
     * If the whole cache is older than the setting, clears everything; otherwise deletes single
     * files whose modification time is past the limit and drops their index entries.
     */
    private fun checkAndCleanExpiredCache(context: Context) {
        try {
            val expireDays = SettingsManager.cacheExpireTime
            if (expireDays <= 0) return
            
            // For example, 7 days gives 604800000 ms.
            val expireTimeMs = expireDays * 24 * 60 * 60 * 1000L
            val currentTime = System.currentTimeMillis()
            val cacheStartTime = prefs.getLong(CACHE_START_TIME_KEY, 0L)
            
            // 0 means no start time has been recorded, which saveIndexLocked does the first time
            // it saves a non-empty index.
            if (cacheStartTime == 0L) return
            
            if (cacheStartTime + expireTimeMs < currentTime) {
                Log.d(TAG, "音乐缓存已过期，清理所有缓存")
                clearAllCache()
                // Removing the start time lets the next non-empty save begin a new period.
                prefs.edit().remove(CACHE_START_TIME_KEY).apply()
                return
            }
            
            val files = cacheDir.listFiles()
            var deletedCount = 0
            
            // Each old file is deleted together with its ".ok" marker name, and the index entry
            // that points to it is removed.
            files?.forEach { file ->
                if (file.isFile && file.lastModified() + expireTimeMs < currentTime) {
                    val deletedM = file.delete()
                    val deletedOk = okFileForMusic(file.name).delete()
                    if (deletedM || deletedOk) {
                        deletedCount++
                        val keyToRemove = cacheIndex.entries.find { it.value == file.name }?.key
                        if (keyToRemove != null) {
                            cacheIndex.remove(keyToRemove)
                        }
                    }
                }
            }
            
            if (indexFile.exists() && indexFile.lastModified() + expireTimeMs < currentTime) {
                if (indexFile.delete()) {
                    Log.d(TAG, "删除了过期的JSON索引文件")
                    cacheIndex.clear()
                }
            }
            
            // The JSON is rewritten only when something was deleted; after a cleared map this
            // writes an empty object.
            if (deletedCount > 0) {
                synchronized(indexLock) {
                    saveIndexLocked()
                }
                Log.d(TAG, "清理了 $deletedCount 个过期音乐缓存文件")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查过期音乐缓存时发生错误: ${e.message}", e)
        }
    }

    /**
     * Uses binary units; for example 1536 gives "1.5KB".
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> "%.1fKB".format(size / 1024.0)
            size < 1024 * 1024 * 1024 -> "%.1fMB".format(size / (1024.0 * 1024))
            else -> "%.1fGB".format(size / (1024.0 * 1024 * 1024))
        }
    }

    /**
     * Builds "<type>_<id>_<8 random chars>.<ext>" with non-word characters replaced, for example
     * "cool:123" becomes "cool_123_k3f9a0zq.m". A name is tried up to 20 times against the index
     * and the disk, then a timestamp is appended.
     */
    private fun generateFileNameForKey(key: String, ext: String): String {
        val parts = key.split(":", limit = 2)
        val type = parts.getOrNull(0) ?: "unknown"
        val id = parts.getOrNull(1) ?: "id"
        val safeType = type.replace(Regex("[^a-zA-Z0-9_]"), "_").lowercase()
        val safeId = id.replace(Regex("[^a-zA-Z0-9_]"), "_")
        val base = "${safeType}_${safeId}"
        var attempt = 0
        var rand8: String
        do {
            rand8 = (1..8).map { FILE_NAME_CHARS[Random.nextInt(FILE_NAME_CHARS.length)] }.joinToString("")
            val name = "${base}_$rand8.$ext"
            val inIndex: Boolean
            // The lock keeps this check from running while another thread is updating the index.
            synchronized(indexLock) {
                inIndex = cacheIndex.values.contains(name)
            }
            val existsOnDisk = File(cacheDir, name).exists()
            if (!inIndex && !existsOnDisk) return name
            attempt++
        } while (attempt < 20)
        return "${base}_${rand8}_${System.currentTimeMillis()}.$ext"
    }

    /**
     * Replaces a trailing ".m" with ".ok"; any other name just gets ".ok" appended.
     */
    private fun okFileForMusic(musicFileName: String): File {
        val base = when {
            musicFileName.endsWith(".m") -> musicFileName.substring(0, musicFileName.length - 2)
            else -> musicFileName
        }
        return File(cacheDir, "$base.ok")
    }

    /**
     * Runs asynchronously from init; getInstance waits for it before sharing the instance.
     * Entries from disk are merged into whatever is already in the map.
     */
    private suspend fun preloadIndex() = withContext(Dispatchers.IO) {
        // A missing or zero-length file leaves the map as it is.
        if (indexFile.exists() && indexFile.length() != 0L) {
            try {
                val content = indexFile.readText()
                if (content.isNotBlank()) {
                    // The parsed entries are added to the map, so anything already in it is kept
                    // unless the file has the same key.
                    val parsed = gson.fromJson<Map<String, String>>(content, mapType)
                    cacheIndex.putAll(parsed)
                    Log.i(TAG, "预加载索引成功: 加载了 ${parsed.size} 条记录")
                }
            } catch (e: Exception) {
                Log.e(TAG, "预加载索引失败: ${e.message}", e)
            }
        } else {
            Log.d(TAG, "预加载索引: 索引文件不存在或为空")
        }
    }

    /**
     * Caller must hold indexLock. Rewrites the whole JSON from the map; failures are only logged,
     * so the map and the file can differ until the next save.
     */
    private fun saveIndexLocked() {
        try {
            // The start time is recorded only once, on the first save with entries, and stays
            // until the expiry check removes it.
            if (cacheIndex.isNotEmpty() && !prefs.contains(CACHE_START_TIME_KEY)) {
                prefs.edit().putLong(CACHE_START_TIME_KEY, System.currentTimeMillis()).apply()
                Log.d(TAG, "记录音乐缓存开始时间")
            }
            indexFile.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(gson.toJson(cacheIndex))
            }
            Log.d(TAG, "保存索引成功: 当前 ${cacheIndex.size} 条记录")
        } catch (e: Exception) {
            Log.e(TAG, "写入索引失败: ${e.message}", e)
        }
    }
}
