/*
 * Holds image bytes in memory by key, sizing each entry by its byte count so the 20 MB limit
 * counts bytes rather than entries.
 */
package com.jaltaria.rcloud.utils

import androidx.collection.LruCache

/**
 * 字节数组LRU缓存内部实现
 * 
 * 使用 [LruCache] 实现的字节数组内存缓存
 */
internal class ByteArrayLruCache : LruCache<String, ByteArray>(20 * 1024 * 1024) { // 20MB缓存
    override fun sizeOf(key: String, value: ByteArray): Int = value.size
    override fun entryRemoved(evicted: Boolean, key: String, oldValue: ByteArray, newValue: ByteArray?) {
    }
}
