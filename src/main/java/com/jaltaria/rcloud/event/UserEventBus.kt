package com.jaltaria.rcloud.event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

object UserEventBus {
    /**
     * These flows are typed Any, so collectors must check the event type themselves.
     */
    private val _userAvatarUpdatedEvent = MutableSharedFlow<Any>(
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val userAvatarUpdatedEvent: SharedFlow<Any> = _userAvatarUpdatedEvent.asSharedFlow()

    private val _userBackgroundUpdatedEvent = MutableSharedFlow<Any>(
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val userBackgroundUpdatedEvent: SharedFlow<Any> = _userBackgroundUpdatedEvent.asSharedFlow()

    private val _listenDurationUpdatedEvent = MutableSharedFlow<Any>(
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val listenDurationUpdatedEvent: SharedFlow<Any> = _listenDurationUpdatedEvent.asSharedFlow()

    // Tries a non-suspending emit first and falls back to a suspending emit on another dispatcher
    private suspend fun <T> MutableSharedFlow<T>.emitSafely(value: T) {
        // tryEmit returns false instead of suspending when the value cannot be delivered at once;
        // only then is the suspending path taken.
        val emittedImmediately = tryEmit(value)
        if (!emittedImmediately) {
            // The suspending fallback runs on Dispatchers.Default rather than in the caller's
            // context.
            withContext(Dispatchers.Default) {
                emit(value)
            }
        }
    }

    /**
     * isSuccess defaults to true, so callers must pass false explicitly to report a failure.
     */
    suspend fun emitAvatarUpdated(fileUrl: String, isSuccess: Boolean = true) {
        _userAvatarUpdatedEvent.emitSafely(UserAvatarUpdatedEvent(fileUrl, isSuccess))
    }

    suspend fun emitBackgroundUpdated(fileUrl: String, isSuccess: Boolean = true) {
        _userBackgroundUpdatedEvent.emitSafely(UserBackgroundUpdatedEvent(fileUrl, isSuccess))
    }

    suspend fun emitListenDurationUpdated(value: Boolean = true) {
        _listenDurationUpdatedEvent.emitSafely(ListenDurationUpdatedEvent(value))
    }
}
