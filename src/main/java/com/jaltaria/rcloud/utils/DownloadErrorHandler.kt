/*
 * Logs the exception and emits an Error with an empty song ID, because no ID is passed in.
 */
package com.jaltaria.rcloud.utils

import kotlinx.coroutines.flow.FlowCollector

/**
 * 统一的错误处理
 */
internal suspend fun FlowCollector<MusicDownloader.DownloadResult>.handleDownloadError(e: Throwable) {
    Logger.e("MusicDownloader", "下载异常: ${e.message}", e)
    emit(MusicDownloader.DownloadResult.Error("", "下载失败: ${e.message}"))
}
