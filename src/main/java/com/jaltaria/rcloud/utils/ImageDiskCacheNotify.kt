/*
 * Forwards the set of updated cache keys to one listener.
 */
package com.jaltaria.rcloud.utils

/**
 * 通知监听器
 */
internal fun notifyListener(listener: ImageDiskCache.DiskCacheListener, keys: Set<String>) {
    listener.onCacheUpdated(keys)
}
