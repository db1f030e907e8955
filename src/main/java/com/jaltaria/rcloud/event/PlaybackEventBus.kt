/*
 * Publishes song change events on one process-wide shared flow: emitSongChanged builds the event
 * and passes it to emitSafely, while collectors subscribe through the read-only songChangedEvent
 * view.
 */
package com.jaltaria.rcloud.event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow

/**
 * 事件总线：用于跨模块事件通信
 * 保持解耦，支持事件数据传递
 */
object PlaybackEventBus {

    /**
     * Replay is zero, so only collectors already subscribed receive an event; up to 8 are buffered
     * for slow ones.
     */
    private val _songChangedEvent = MutableSharedFlow<SongChangedEvent>(
        extraBufferCapacity = 8,
        // 缓冲池满了时，丢掉最旧的事件
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val songChangedEvent: SharedFlow<SongChangedEvent> = _songChangedEvent.asSharedFlow()

    /**
     * 发送事件的辅助函数：先尝试非挂起发送，失败时在后台调度器中挂起发送
     */
    private suspend fun <T> emitSafely(flow: MutableSharedFlow<T>, event: T) {
        if (!flow.tryEmit(event)) {
            withContext(Dispatchers.Default) {
                flow.emit(event)
            }
        }
    }

    /**
     * 发送歌曲切换事件
     */
    suspend fun emitSongChanged(songId: String, route: String, songName: String) {
        emitSafely(_songChangedEvent, SongChangedEvent(songId, route, songName))
    }

}
