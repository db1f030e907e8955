/*
 * Looks up the byte size of a song's download for a given route and quality, caching results in
 * MusicDownloader's shared fileSizeCache and cacheTimestamps maps under the key
 * songId_route_quality. On a cache miss it asks MiddleOut for the play URL and sends a HEAD
 * request through MusicDownloader's shared OkHttp client. If that yields no length, it falls back
 * to MusicDownloader.tryGetSizeWithGetRequest. Exceptions and non-success responses return 0 and
 * leave the cache untouched.
 */
package com.jaltaria.rcloud.utils

import com.jaltaria.rcloud.service.MiddleOut
import okhttp3.Request

/**
 * 计算文件大小
 *
 * 获取指定音乐文件的大小，使用缓存机制提高效率
 *
 * 流程：
 * 1. 检查缓存（30分钟有效期）
 * 2. 获取下载链接
 * 3. 发送HEAD请求获取文件大小，未获取到时改用GET请求
 * 4. 更新缓存并返回结果
 *
 * @param songId 歌曲ID
 * @param route 数据源
 * @param quality 音质质量
 * @return Long 文件大小（字节），失败返回0
 */
suspend fun calculateFileSize(songId: String, route: String, quality: String): Long {
    val cacheKey = "${songId}_${route}_${quality}"
    // The time is read before any network call, so a cached entry's age counts from when this
    // lookup started, not from when it finished.
    val currentTime = System.currentTimeMillis()

    Logger.d("MusicDownloader", "开始计算文件大小: songId=$songId, route=$route, quality=$quality")

    // 检查缓存是否有效
    val cacheTime = MusicDownloader.cacheTimestamps[cacheKey]
    // 1800000 ms is 30 minutes: an entry stored at t=0 is served until t=1799999 and recomputed
    // from t=1800000 onward.
    if (cacheTime != null && currentTime - cacheTime < 1800000L) {
        // A timestamp with no matching size entry is treated as a cached size of 0.
        val cachedSize = MusicDownloader.fileSizeCache[cacheKey] ?: 0L
        Logger.d("MusicDownloader", "使用缓存的文件大小: $songId ($route-$quality) = $cachedSize bytes")
        return cachedSize
    } else {
        Logger.d("MusicDownloader", "缓存未命中，开始重新计算文件大小")
    }

    return try {
        // 获取下载链接
        val downloadUrl = MiddleOut.playUrlLink(songId, quality, route)
        Logger.d("MusicDownloader", "获取到下载链接: $downloadUrl")

        // 发送HEAD请求获取文件大小
        val request = Request.Builder()
            .url(downloadUrl)
            .head()
            .build()

        Logger.d("MusicDownloader", "发送HEAD请求获取文件大小")

        MusicDownloader.okHttpClient.newCall(request).execute().use { response ->
            Logger.d("MusicDownloader", "收到响应: code=${response.code}, message=${response.message}")

            // 记录响应头信息
            response.headers.forEach { (name, value) ->
                Logger.d("MusicDownloader", "响应头: $name = $value")
            }

            if (!response.isSuccessful) {
                Logger.w("MusicDownloader", "获取文件大小失败: $songId ($route-$quality) - ${response.code} ${response.message}")
                // This returns from the whole function out of the use block, so the response is
                // still closed and nothing is written to the cache.
                return 0L
            }

            // 从Content-Length头获取文件大小
            var contentLength = response.body?.contentLength() ?: 0L
            // When the body reports 0, the raw Content-Length header is parsed instead, and a
            // missing or unparseable header leaves the value at 0.
            if (contentLength == 0L) {
                // 如果contentLength为0，尝试从header获取
                val contentLengthHeader = response.header("Content-Length")
                if (contentLengthHeader != null) {
                    contentLength = contentLengthHeader.toLongOrNull() ?: 0L
                    Logger.d("MusicDownloader", "从Content-Length头获取文件大小: $contentLength bytes")
                }
            }

            // 如果HEAD请求未获取到文件大小，尝试发送GET请求获取文件大小
            val fileSize = if (contentLength == 0L) {
                Logger.d("MusicDownloader", "HEAD请求未获取到文件大小，尝试GET请求")
                MusicDownloader.tryGetSizeWithGetRequest(downloadUrl)
            } else {
                contentLength
            }

            // 更新缓存
            MusicDownloader.fileSizeCache[cacheKey] = fileSize
            // The size and timestamp go into both maps under the same key, and a 0 returned by the
            // GET fallback is cached like any other value for the next 30 minutes.
            MusicDownloader.cacheTimestamps[cacheKey] = currentTime

            Logger.d("MusicDownloader", "计算并缓存文件大小: $songId ($route-$quality) = $fileSize bytes")
            fileSize
        }

    } catch (e: Exception) {
        Logger.e("MusicDownloader", "计算文件大小异常: $songId ($route-$quality) - ${e.message}", e)
        0L
    }
}
