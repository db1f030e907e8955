/*
 * Caches a batch of images by sorting each key into a memory hit, a disk hit or a download, then
 * downloading the rest concurrently. Keys are normalized for lookups, but results are reported
 * under the first original key seen. Downloads run as async jobs in the caller's scope, while
 * memory loads and index writes are launched on the cache's own scope. Progress moves through
 * _downloadState from Started to Progress to Completed, or to Error.
 */
package com.jaltaria.rcloud.utils

import com.jaltaria.rcloud.utils.ImageDiskCache.CacheResult
import com.jaltaria.rcloud.utils.ImageDiskCache.DownloadState
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal suspend fun ImageDiskCache.runCacheBatch(
    imageMap: Map<String, String>,
    scope: CoroutineScope
): CacheResult {
    try {
        val result = mutableMapOf<String, String>()
        val memoryCacheHits = mutableMapOf<String, String>()
        val diskCacheHits = mutableMapOf<String, String>()
        val needDownload = mutableMapOf<String, String>()
        val keyMapping = mutableMapOf<String, String>()
        
        imageMap.forEach { (key, url) ->
            val normalizedKey = normalizeKey(key)
            // Only the first original key is kept, so duplicate keys that normalize alike share
            // one download.
            if (!keyMapping.containsKey(normalizedKey)) {
                keyMapping[normalizedKey] = key
            }
            
            when {
                memoryCache.get(normalizedKey) != null -> {
                    // Memory hits are recorded under the original key with the indexed path, or an
                    // empty string when the index has no entry.
                    memoryCacheHits[key] = cacheIndex[normalizedKey] ?: ""
                }
                isCachedAndValid(normalizedKey) -> {
                    val localPath = cacheIndex[normalizedKey]!!
                    // Disk bytes load into memory in the background, and the path is returned
                    // without waiting for that load.
                    this.scope.launch {
                        loadToMemoryCache(normalizedKey, localPath)
                    }
                    diskCacheHits[key] = localPath
                    skippedKeys.add(normalizedKey)
                }
                else -> {
                    needDownload[normalizedKey] = url
                }
            }
        }
        
        if (needDownload.isEmpty()) {
            val totalCachedResult = result.toMutableMap().apply {
                putAll(memoryCacheHits)
                putAll(diskCacheHits)
            }
            return CacheResult.Success(
                cachedImages = totalCachedResult,
                skippedCount = memoryCacheHits.size,
                fromDiskCache = diskCacheHits.size
            )
        }
        
        _downloadState.value = DownloadState.Started(needDownload.size)
        val completedCount = AtomicInteger(0)
        
        val downloadJobs = needDownload.map { (normalizedKey, url) ->
            scope.async {
                downloadKey(normalizedKey, url)
            }
        }
        
        // Jobs are awaited in list order, so progress counts rise in that order even if later
        // downloads finish first.
        downloadJobs.forEach { job ->
            val (normalizedKey, localPath) = job.await()
            completedCount.incrementAndGet()
            _downloadState.value = DownloadState.Progress(
                completedCount.get(), 
                needDownload.size
            )
            // Failed downloads are left out of the result.
            if (localPath != null) {
                val originalKey = keyMapping[normalizedKey] ?: normalizedKey
                result[originalKey] = localPath
            }
        }
        
        // Hits are merged last, so they override a downloaded entry under the same original key.
        val totalCachedResult = result.toMutableMap().apply {
            putAll(memoryCacheHits)
            putAll(diskCacheHits)
        }
        
        _downloadState.value = DownloadState.Completed
        notifyCacheUpdated(needDownload.keys)
        
        // totalProcessed counts only successful downloads; for example, 3 downloads with one
        // failure give 2.
        return CacheResult.Success(
            cachedImages = totalCachedResult,
            totalProcessed = result.size,
            skippedCount = memoryCacheHits.size,
            fromDiskCache = diskCacheHits.size
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so it propagates instead of being reported as a batch error.
        if (e is CancellationException) throw e
        _downloadState.value = DownloadState.Error(e.message ?: "批量下载失败")
        return CacheResult.Error(e.message ?: "批量下载失败")
    }
}

/**
 * Any failure yields a null path, so one bad URL does not fail the batch, and finally clears the
 * in-progress marks on both paths.
 */
private suspend fun ImageDiskCache.downloadKey(normalizedKey: String, url: String): Pair<String, String?> {
    return try {
        downloadingKeys.add(normalizedKey)
        taskCounter.incrementAndGet()
        val localPath = cacheImageWithTimeout(normalizedKey, url, 60000L)
        // The returned path is resolved against cacheDir.
        val file = File(cacheDir, localPath)
        // 只有不超过 512000 字节的非空文件才放入内存缓存
        if (file.exists() && file.length() in 1L..512000L) {
            val fileBytes = file.readBytes()
            memoryCache.put(normalizedKey, fileBytes)
        }
        scope.launch {
            updateIndexFile(normalizedKey, localPath)
        }
        Pair(normalizedKey, localPath)
    } catch (e: Exception) {
        Pair(normalizedKey, null)
    } finally {
        downloadingKeys.remove(normalizedKey)
        taskCounter.decrementAndGet()
    }
}
