/*
 * Estimates the byte length of a remote file by sending a GET for the first 1024 bytes through
 * MusicDownloader.okHttpClient on the IO dispatcher. The total is taken from the Content-Range
 * header when it can be parsed. Otherwise it comes from Content-Length under the conditions below.
 * A result of 0 means the size is unknown, which includes non-success codes and exceptions.
 */
package com.jaltaria.rcloud.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 使用GET请求尝试获取文件大小
 */
suspend fun tryGetSizeWithGetRequest(downloadUrl: String): Long = withContext(Dispatchers.IO) {
    try {
        Logger.d("MusicDownloader", "发送GET请求获取文件大小")
        val request = Request.Builder()
            .url(downloadUrl)
            .header("Range", "bytes=0-1023")
            .build()
        val response = MusicDownloader.okHttpClient.newCall(request).execute()
        response.use { resp ->
            Logger.d("MusicDownloader", "GET请求响应: code=${resp.code}, message=${resp.message}")
            if (resp.isSuccessful) {
                resp.header("Content-Range")?.let { rangeHeader ->
                    rangeHeader.split("/").takeIf { it.size >= 2 }?.getOrNull(1)?.toLongOrNull()?.takeIf { it > 0 }
                        ?.let { size ->
                            Logger.d(
                                "MusicDownloader",
                                "从Content-Range头获取文件大小: $size bytes"
                            )
                            return@withContext size
                        }
                }
                // Without a usable total in Content-Range, Content-Length is the full size only
                // if Range was ignored, or if a partial reply is shorter than the chunk asked for.
                val contentLength = resp.body?.contentLength() ?: 0L
                if (contentLength > 0 && resp.code != 206) {
                    Logger.d(
                        "MusicDownloader",
                        "从GET请求Content-Length获取文件大小: $contentLength bytes"
                    )
                    return@withContext contentLength
                }
                // This is true only for a 206 reply with a short body: for example, 300 bytes
                // against the 1024 requested means the whole file fit in the range.
                if (contentLength < 1024 && contentLength > 0) {
                    Logger.d(
                        "MusicDownloader",
                        "文件很小，实际大小: $contentLength bytes"
                    )
                    return@withContext contentLength
                }
                Logger.w("MusicDownloader", "GET请求也无法获取文件大小")
            } else {
                Logger.w("MusicDownloader", "GET请求失败: ${resp.code} ${resp.message}")
            }
        }
        // Reached after a failed response or a successful one with no usable size.
        0L
    } catch (e: Exception) {
        Logger.e("MusicDownloader", "GET请求获取文件大小异常: ${e.message}", e)
        0L
    }
}
