/*
 * Delivers a batch result to the callback on the main dispatcher and suspends the caller until the
 * callback returns.
 */
package com.jaltaria.rcloud.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyCacheBatchComplete(
    onComplete: (ImageDiskCache.CacheResult) -> Unit,
    result: ImageDiskCache.CacheResult
) {
    withContext(Dispatchers.Main) {
        onComplete(result)
    }
}
