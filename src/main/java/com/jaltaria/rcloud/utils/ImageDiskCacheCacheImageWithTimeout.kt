/*
 * Runs cacheImage under withTimeout, so if it is still running after timeout milliseconds it is
 * cancelled and throws TimeoutCancellationException.
 */
package com.jaltaria.rcloud.utils

import kotlinx.coroutines.withTimeout

@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun ImageDiskCache.cacheImageTimed(normalizedKey: String, url: String, timeout: Long): String =
    withTimeout(timeout) {
        cacheImage(normalizedKey, url)
    }
