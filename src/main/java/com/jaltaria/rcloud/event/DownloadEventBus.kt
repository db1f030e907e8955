/*
 * Routes download lifecycle notifications from producers to collectors through one process-wide
 * singleton. Each emit method wraps its arguments in the matching event data class and pushes it
 * into a private MutableSharedFlow. Collectors subscribe through the read-only SharedFlow view of
 * that stream. The four streams are independent, so nothing orders a progress event against the
 * completion event for the same song. No replay is configured, so collectors see only events
 * emitted after they start collecting.
 */
package com.jaltaria.rcloud.event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object DownloadEventBus {
    // 下载完成事件
    private val _downloadCompletedEvent = MutableSharedFlow<DownloadCompletedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Each stream buffers up to 8 undelivered events for a lagging collector; with DROP_OLDEST, a
     * collector that falls 10 events behind loses the 2 oldest and still receives the newest 8.
     */
    val downloadCompletedEvent: SharedFlow<DownloadCompletedEvent> = _downloadCompletedEvent.asSharedFlow()

    // 下载失败事件
    private val _downloadFailedEvent = MutableSharedFlow<DownloadFailedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val downloadFailedEvent: SharedFlow<DownloadFailedEvent> = _downloadFailedEvent.asSharedFlow()

    // 下载进度事件
    private val _downloadProgressEvent = MutableSharedFlow<DownloadProgressEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val downloadProgressEvent: SharedFlow<DownloadProgressEvent> = _downloadProgressEvent.asSharedFlow()

    // 下载删除事件
    private val _downloadDeletedEvent = MutableSharedFlow<DownloadDeletedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val downloadDeletedEvent: SharedFlow<DownloadDeletedEvent> = _downloadDeletedEvent.asSharedFlow()

    // 发送下载完成事件
    suspend fun emitDownloadCompleted(
        songId: String,
        songName: String,
        artistName: String,
        quality: String,
        route: String,
        isSuccess: Boolean = true
    ) {
        // isSuccess defaults to true here and in emitDownloadDeleted, but to false in
        // emitDownloadFailed, so callers that rely on defaults get those outcomes.
        val event = DownloadCompletedEvent(
            songId = songId,
            songName = songName,
            artistName = artistName,
            quality = quality,
            route = route,
            isSuccess = isSuccess
        )

        // 尝试非阻塞发送，如果缓冲区满则挂起
        if (!_downloadCompletedEvent.tryEmit(event)) {
            withContext(Dispatchers.IO) {
                _downloadCompletedEvent.emit(event)
            }
        }
    }

    // 发送下载删除事件
    suspend fun emitDownloadDeleted(
        songId: String,
        songName: String,
        route: String,
        quality: String,
        isSuccess: Boolean = true
    ) {
        // Parameters take route before quality, the reverse of emitDownloadCompleted, so
        // positional calls must follow each signature's own order.
        val event = DownloadDeletedEvent(
            songId = songId,
            songName = songName,
            route = route,
            quality = quality,
            isSuccess = isSuccess
        )


        // With no active collector, tryEmit returns true and the event is discarded rather than
        // stored.
        if (!_downloadDeletedEvent.tryEmit(event)) {
            withContext(Dispatchers.IO) {
                _downloadDeletedEvent.emit(event)
            }
        }
    }

    // 发送下载失败事件
    suspend fun emitDownloadFailed(
        songId: String,
        songName: String,
        errorMessage: String,
        isSuccess: Boolean = false
    ) {
        val event = DownloadFailedEvent(
            songId = songId,
            songName = songName,
            errorMessage = errorMessage,
            isSuccess = isSuccess
        )

        if (!_downloadFailedEvent.tryEmit(event)) {
            withContext(Dispatchers.IO) {
                _downloadFailedEvent.emit(event)
            }
        }
    }

    // 发送下载进度事件
    suspend fun emitDownloadProgress(
        songId: String,
        progress: Int,
        bytesDownloaded: Long,
        totalBytes: Long
    ) {
        // bytesDownloaded is stored as currentBytes; progress is passed through as given and is
        // not derived from the byte counts.
        val event = DownloadProgressEvent(
            songId = songId,
            progress = progress,
            currentBytes = bytesDownloaded,
            totalBytes = totalBytes
        )

        if (!_downloadProgressEvent.tryEmit(event)) {
            withContext(Dispatchers.IO) {
                _downloadProgressEvent.emit(event)
            }
        }
    }
}
