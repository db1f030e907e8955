/*
 * Passes a cache result straight to the caller's completion callback.
 */
package com.jaltaria.rcloud.utils

/**
 * 处理结果
 */
internal fun deliverResult(onComplete: (ImageDiskCache.CacheResult) -> Unit, result: ImageDiskCache.CacheResult) {
    onComplete(result)
}
