package com.jaltaria.rcloud.utils

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 图片磁盘缓存
 *
 * Keeps an index from normalized key to a file name in its cache directory, saved as JSON beside
 * the files, plus an in-memory copy of small images (up to 512000 bytes) in a 20 MB LRU.
 */
class ImageDiskCache private constructor(context: Context) {

    companion object {
        private const val INDEX_FILE_NAME = "image_disk_cache_index.json"
        private const val MEMORY_CACHE_MAX_FILE_SIZE = 512000L

        @Volatile
        private var instance: ImageDiskCache? = null

        fun getInstance(context: Context): ImageDiskCache {
            return instance ?: synchronized(this) {
                instance ?: ImageDiskCache(context.applicationContext).also { instance = it }
            }
        }
    }

    sealed class CacheResult {
        /**
         * cachedImages maps each original key to its file name in the cache directory.
         * skippedKeys are keys served from disk without downloading; the counts describe a batch.
         */
        data class Success(
            val cachedImages: Map<String, String>,
            val skippedKeys: Set<String> = emptySet(),
            val totalProcessed: Int = 0,
            val skippedCount: Int = 0,
            val fromDiskCache: Int = 0,
            val fromMemory: Boolean = false
        ) : CacheResult()

        data class Error(val message: String) : CacheResult()
    }

    sealed class DownloadState {
        object Idle : DownloadState()
        data class Started(val total: Int) : DownloadState()
        data class Progress(val completed: Int, val total: Int) : DownloadState()
        object Completed : DownloadState()
        data class Error(val message: String) : DownloadState()
    }

    interface DiskCacheListener {
        fun onCacheUpdated(keys: Set<String>)
    }

    internal val cacheDir = File(context.cacheDir, "image_disk_cache")
    private val indexFile = File(cacheDir, INDEX_FILE_NAME)
    private val gson = Gson()
    private val indexMutex = Mutex()

    internal val cacheIndex = ConcurrentHashMap<String, String>()
    internal val memoryCache = ByteArrayLruCache()
    internal val skippedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val downloadingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val taskCounter = AtomicInteger(0)
    internal val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)

    /**
     * SupervisorJob keeps one failed background write or load from cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val listeners = CopyOnWriteArrayList<DiskCacheListener>()

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        scope.launch { loadIndexFile() }
    }

    fun addListener(listener: DiskCacheListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: DiskCacheListener) {
        listeners.remove(listener)
    }

    /**
     * Keys are compared without surrounding blanks and case, so "Cover:1" and " cover:1" share
     * one entry.
     */
    internal fun normalizeKey(key: String): String = key.trim().lowercase()

    /**
     * True when the index has the key and its file is still there and not empty.
     */
    internal fun isCachedAndValid(normalizedKey: String): Boolean {
        val fileName = cacheIndex[normalizedKey] ?: return false
        val file = File(cacheDir, fileName)
        return file.exists() && file.length() > 0L
    }

    /**
     * Reads a cached file into the memory cache if it is not there yet and is small enough.
     */
    internal suspend fun loadToMemoryCache(normalizedKey: String, fileName: String) =
        withContext(Dispatchers.IO) {
            if (memoryCache.get(normalizedKey) != null) return@withContext
            try {
                val file = File(cacheDir, fileName)
                if (file.exists() && file.length() in 1L..MEMORY_CACHE_MAX_FILE_SIZE) {
                    memoryCache.put(normalizedKey, file.readBytes())
                }
            } catch (_: Exception) {
            }
        }

    /**
     * Downloads url into the cache directory and returns the file name. The bytes go to a ".tmp"
     * file first and are renamed only when complete, so a failed download never leaves a file
     * that looks cached. The index is not touched here; callers record the name afterwards.
     */
    internal suspend fun cacheImage(normalizedKey: String, url: String): String =
        withContext(Dispatchers.IO) {
            val fileName = fileNameForKey(normalizedKey)
            val outputFile = File(cacheDir, fileName)
            val tmpFile = File(cacheDir, "$fileName.tmp")
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code}: ${response.message}")
                }
                val body = response.body ?: throw IOException("空响应体")
                tmpFile.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            if (tmpFile.length() == 0L) {
                tmpFile.delete()
                throw IOException("图片数据为空")
            }
            if (outputFile.exists()) outputFile.delete()
            if (!tmpFile.renameTo(outputFile)) {
                tmpFile.delete()
                throw IOException("重命名图片缓存文件失败")
            }
            fileName
        }

    internal suspend fun cacheImageWithTimeout(normalizedKey: String, url: String, timeout: Long): String =
        cacheImageTimed(normalizedKey, url, timeout)

    /**
     * Records key → fileName and writes the whole index to disk. Writes are serialized, so the
     * file always holds a complete JSON map.
     */
    internal suspend fun updateIndexFile(normalizedKey: String, fileName: String) {
        cacheIndex[normalizedKey] = fileName
        indexMutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    indexFile.writeText(gson.toJson(HashMap(cacheIndex)), Charsets.UTF_8)
                } catch (_: Exception) {
                }
            }
        }
    }

    internal fun notifyCacheUpdated(keys: Set<String>) {
        if (keys.isEmpty()) return
        listeners.forEach { listener -> notifyListener(listener, keys) }
    }

    /**
     * Entries read from disk are merged into whatever is already in memory; entries added since
     * start-up win.
     */
    private suspend fun loadIndexFile() {
        indexMutex.withLock {
            try {
                if (indexFile.exists() && indexFile.length() > 0L) {
                    val parsed: Map<String, String>? =
                        gson.fromJson(indexFile.readText(Charsets.UTF_8), ImageDiskCacheMapType().type)
                    parsed?.forEach { (key, fileName) -> cacheIndex.putIfAbsent(key, fileName) }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * SHA-256 of the normalized key in hex, so the name never contains a path separator and the
     * same key always maps to the same file.
     */
    private fun fileNameForKey(normalizedKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(normalizedKey.toByteArray())
        return digest.joinToString("") { "%02x".format(it) } + ".img"
    }
}

/**
 * Lets the memory cache be written as memoryCache[key] = bytes, like its get.
 */
internal operator fun ByteArrayLruCache.set(key: String, value: ByteArray) {
    put(key, value)
}
