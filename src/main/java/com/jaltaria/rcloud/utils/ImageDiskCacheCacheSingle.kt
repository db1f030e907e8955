/*
 * Resolves one image entry to a cached file name by trying the memory cache, then a valid disk
 * entry, then a download with a 45000 ms timeout. Lookups use the normalized key, but results map
 * back to the caller's original key. Before downloading, the key is claimed in downloadingKeys.
 * The finally block releases it and taskCounter, so concurrent calls for the same key get an
 * Error.
 */
package com.jaltaria.rcloud.utils

import com.jaltaria.rcloud.utils.ImageDiskCache.CacheResult
import java.io.File
import java.util.Collections
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 缓存单个图片
 */
internal suspend fun ImageDiskCache.cacheSingle(imageMap: Map<String, String>): CacheResult {
    return try {
        // An empty map makes first() throw, and the outer catch turns that into an Error.
        val entity = imageMap.entries.first()
        val originalKey = entity.key
        val normalizedKey = normalizeKey(originalKey)
        val value = entity.value

        if (downloadingKeys.contains(normalizedKey)) {
            return CacheResult.Error("图片正在下载中")
        }

        val cachedData = memoryCache[normalizedKey]
        if (cachedData != null) {
            // The file name comes from cacheIndex and falls back to an empty string if the index
            // lacks the key.
            return CacheResult.Success(Collections.singletonMap(originalKey, cacheIndex[normalizedKey] ?: ""), fromMemory = true)
        }

        if (isCachedAndValid(normalizedKey)) {
            val fileName = cacheIndex[normalizedKey]!!
            loadToMemoryCache(normalizedKey, fileName)
            skippedKeys.add(normalizedKey)
            return CacheResult.Success(Collections.singletonMap(originalKey, fileName), setOf(originalKey), fromMemory = false)
        }

        // add returns false when another call has claimed the key since the earlier contains
        // check.
        if (!downloadingKeys.add(normalizedKey)) {
            return CacheResult.Error("图片正在下载中")
        }
        taskCounter.incrementAndGet()

        try {
            val fileName = cacheImageWithTimeout(normalizedKey, value, 45000L)
            val cachedFile = File(cacheDir, fileName)
            // 只把不超过 512000 字节的非空文件放进内存缓存
            if (cachedFile.exists() && cachedFile.length() in 1L..512000L) {
                memoryCache[normalizedKey] = cachedFile.readBytes()
            }
            scope.launch { updateIndexFile(normalizedKey, fileName) }
            notifyCacheUpdated(setOf(normalizedKey))
            CacheResult.Success(Collections.singletonMap(originalKey, fileName), fromMemory = false)
        } finally {
            downloadingKeys.remove(normalizedKey)
            taskCounter.decrementAndGet()
        }

    } catch (e: Exception) {
        // Throws if the coroutine was cancelled, so cancellation is not reported as an Error.
        currentCoroutineContext().ensureActive()
        CacheResult.Error(e.message ?: "缓存失败")
    }
}
