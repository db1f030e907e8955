package com.jaltaria.rcloud.utils

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用更新安装包下载器
 * 用 OkHttp 把 APK 下载到外部私有目录 app_updates 下（MainActivity 在没有更新时清理该目录）。
 */
object AppUpdateDownloader {
    private const val TAG = "AppUpdateDownloader"
    private const val UPDATE_DIR = "app_updates"
    private const val BUFFER_SIZE = 8 * 1024

    /** Progress is reported at most this often (ms), and always at 100%. */
    private const val PROGRESS_INTERVAL_MS = 300L

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * @property progress percent 0..100, or 0 while the total size is unknown
     * @property speed bytes per second since the previous report
     */
    data class DownloadProgress(
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speed: Long
    )

    sealed class DownloadResult {
        data class Progress(val progress: DownloadProgress) : DownloadResult()
        data class Success(val file: File) : DownloadResult()
        data class Error(val message: String) : DownloadResult()
    }

    /**
     * Where the APK named fileName is (or will be) stored. The file may not exist.
     */
    fun getApkFile(context: Context, fileName: String): File {
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        return File(File(baseDir, UPDATE_DIR), fileName)
    }

    /**
     * Downloads url into getApkFile(context, fileName). The data goes to a ".tmp" file that is
     * renamed only when complete, so a finished APK at the final path is never partial.
     *
     * onProgress and the emitted Progress values carry the same numbers; the flow ends with one
     * Success or one Error. Runs on the IO dispatcher, so onProgress is called there.
     */
    fun downloadApk(
        context: Context,
        url: String,
        fileName: String,
        onProgress: (DownloadProgress) -> Unit
    ): Flow<DownloadResult> = channelFlow {
        val target = getApkFile(context, fileName)
        val temp = File(target.parentFile, "$fileName.tmp")
        try {
            target.parentFile?.mkdirs()
            val request = Request.Builder().url(url).get().build()
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    send(DownloadResult.Error("下载失败: ${response.code}"))
                    return@channelFlow
                }
                val total = body.contentLength()
                var downloaded = 0L
                var lastReportTime = SystemClock.elapsedRealtime()
                var lastReportBytes = 0L

                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read

                            val now = SystemClock.elapsedRealtime()
                            val elapsed = now - lastReportTime
                            val finished = total > 0 && downloaded >= total
                            if (elapsed >= PROGRESS_INTERVAL_MS || finished) {
                                val speed = if (elapsed > 0) (downloaded - lastReportBytes) * 1000 / elapsed else 0L
                                val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                                val progress = DownloadProgress(percent, downloaded, total, speed)
                                onProgress(progress)
                                send(DownloadResult.Progress(progress))
                                lastReportTime = now
                                lastReportBytes = downloaded
                            }
                        }
                    }
                }

                if (total > 0 && downloaded != total) {
                    temp.delete()
                    send(DownloadResult.Error("下载不完整"))
                    return@channelFlow
                }
            }
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                temp.delete()
                send(DownloadResult.Error("保存文件失败"))
                return@channelFlow
            }
            Log.d(TAG, "下载完成: ${target.absolutePath}")
            send(DownloadResult.Success(target))
        } catch (e: CancellationException) {
            // The collector went away (e.g. the panel's lifecycle ended): drop the partial file.
            temp.delete()
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "下载失败", e)
            temp.delete()
            send(DownloadResult.Error(e.message ?: "下载失败"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Formats a speed in bytes per second, e.g. "512 B/s", "1.5 KB/s", "2.3 MB/s".
     */
    fun formatSpeed(bytesPerSecond: Long): String {
        return when {
            bytesPerSecond >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0))
            bytesPerSecond >= 1024L -> String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0)
            else -> "$bytesPerSecond B/s"
        }
    }
}
