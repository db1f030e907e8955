/*
 * Loads indexed files into memory cache for each key, skipping keys missing from cacheIndex.
 */
package com.jaltaria.rcloud.utils

/**
 * 预加载图片到内存缓存
 */
internal suspend fun ImageDiskCache.preloadToMemory(keys: List<String>) {
    keys.forEach { key ->
        val normalizedKey = normalizeKey(key)
        cacheIndex[normalizedKey]?.let { fileName ->
            loadToMemoryCache(normalizedKey, fileName)
        }
    }
}
