/*
 * Streams the body of an HTTP GET into a local file through MusicDownloader's shared OkHttp
 * client, and returns true only once the whole body has been copied. An empty URL, a non-2xx
 * status, a missing body or any exception is logged and returned as false instead of being thrown.
 */
package com.jaltaria.rcloud.utils

import java.io.File
import java.io.FileOutputStream
import okhttp3.Request
import okhttp3.Response

/**
 * 下载文件
 */
suspend fun downloadFile(url: String, targetFile: File): Boolean {
    if (url.isEmpty()) {
        Logger.e("MusicDownloader", "下载URL为空")
        return false
    }
    
    val request = Request.Builder()
        .url(url)
        .build()
    var response: Response? = null
    try {
        response = MusicDownloader.okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            Logger.e("MusicDownloader", "下载失败: HTTP ${response.code}")
            return false
        }
        
        val responseBody = response.body
        if (responseBody == null) {
            Logger.e("MusicDownloader", "响应体为空")
            return false
        }
        
        responseBody.contentLength()
        
        responseBody.byteStream().use { inputStream ->
            FileOutputStream(targetFile).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int

                // Copies the body in 8 KB chunks until read returns -1 at the end of the stream,
                // and FileOutputStream replaces any existing content of targetFile.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
        }
        
        Logger.d("MusicDownloader", "文件下载完成: ${targetFile.name}")
        return true
        
    } catch (e: Exception) {
        Logger.e("MusicDownloader", "下载异常: ${e.message}", e)
        return false
    } finally {
        // Closing the response here releases it on every return path, including the early failure
        // returns.
        response?.close()
    }
}
