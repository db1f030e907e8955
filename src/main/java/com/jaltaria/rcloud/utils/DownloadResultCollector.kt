/*
 * Delegates each emit to the wrapped collector, so its suspension and any exception it throws
 * reach the caller directly.
 */
package com.jaltaria.rcloud.utils

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow收集器包装类
 * 将下载结果原样转发给被包装的收集器
 */
class DownloadResultCollector(
    private val flowCollector: FlowCollector<MusicDownloader.DownloadResult>
) : FlowCollector<MusicDownloader.DownloadResult> {
    override suspend fun emit(value: MusicDownloader.DownloadResult) {
        flowCollector.emit(value)
    }
}
