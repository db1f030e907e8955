/*
 * Process-wide singleton that broadcasts three kinds of user events to any number of collectors
 * through hot shared flows. Each flow is private and mutable, exposed only as a read-only
 * SharedFlow, so only this object can emit. The emit functions wrap their arguments in an event
 * object and push it through emitSafely. With no replay configured, a collector that subscribes
 * later never sees earlier events.
 */
package com.jaltaria.rcloud.event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

object UserEventBus {
    /**
     * Holds up to 8 undelivered events for slow collectors; once full, the oldest is discarded
     * instead of suspending the sender.
     */
    private val _userAvatarUpdatedEvent = MutableSharedFlow<UserAvatarUpdatedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val userAvatarUpdatedEvent: SharedFlow<UserAvatarUpdatedEvent> = _userAvatarUpdatedEvent.asSharedFlow()

    private val _userBackgroundUpdatedEvent = MutableSharedFlow<UserBackgroundUpdatedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val userBackgroundUpdatedEvent: SharedFlow<UserBackgroundUpdatedEvent> = _userBackgroundUpdatedEvent.asSharedFlow()

    private val _listenDurationUpdatedEvent = MutableSharedFlow<ListenDurationUpdatedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val listenDurationUpdatedEvent: SharedFlow<ListenDurationUpdatedEvent> = _listenDurationUpdatedEvent.asSharedFlow()

    // Tries a non-suspending emit first and falls back to a suspending emit on another dispatcher
    private suspend fun <T> MutableSharedFlow<T>.emitSafely(value: T) {
        val emittedImmediately = tryEmit(value)
        if (!emittedImmediately) {
            withContext(Dispatchers.Default) {
                emit(value)
            }
        }
    }

    /**
     * isSuccess defaults to true, so a failure is reported only when a caller passes false
     * explicitly.
     */
    suspend fun emitAvatarUpdated(fileUrl: String, isSuccess: Boolean = true) {
        _userAvatarUpdatedEvent.emitSafely(UserAvatarUpdatedEvent(fileUrl, isSuccess))
    }

    suspend fun emitBackgroundUpdated(fileUrl: String, isSuccess: Boolean = true) {
        _userBackgroundUpdatedEvent.emitSafely(UserBackgroundUpdatedEvent(fileUrl, isSuccess))
    }

    /**
     * Builds a ListenDurationUpdatedEvent from a single Boolean, which defaults to true.
     */
    suspend fun emitListenDurationUpdated(value: Boolean = true) {
        _listenDurationUpdatedEvent.emitSafely(ListenDurationUpdatedEvent(value))
    }
}
