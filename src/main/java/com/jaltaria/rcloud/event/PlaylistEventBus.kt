/*
 * Broadcasts playlist, song, favorite, history and panel-dismissal events to any number of
 * collectors, with one hot SharedFlow for each event type. A caller invokes a suspend emit
 * function, which wraps its arguments in an event object and hands it to the matching private
 * mutable flow. Collectors subscribe to the public read-only flow of the same type. The flows
 * share no state, so events of different types have no guaranteed order relative to each other.
 */
package com.jaltaria.rcloud.event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * 歌单业务事件总线。
 *
 * 每类事件对应一个 SharedFlow 进行广播。
 */
object PlaylistEventBus {

    /**
     * Replay is left at zero, so a collector sees only events emitted after it subscribes. Up to 8
     * events can wait ahead of the slowest collector, and a ninth drops the oldest; for example,
     * 10 quick emits against a busy collector lose the first two. Every flow below uses the same
     * settings.
     */
    private val _playlistCreatedEvent = MutableSharedFlow<PlaylistCreatedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Exposed read-only so that only this object can emit; each later public flow follows the same
     * pattern.
     */
    val playlistCreatedEvent = _playlistCreatedEvent.asSharedFlow()

    /**
     * Carries no payload, because Unit only signals that a dismissal happened.
     */
    private val _panelDismissedEvent = MutableSharedFlow<Unit>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val panelDismissedEvent = _panelDismissedEvent.asSharedFlow()

    private val _songAddedEvent = MutableSharedFlow<SongAddedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val songAddedEvent = _songAddedEvent.asSharedFlow()

    private val _songRemovedEvent = MutableSharedFlow<SongRemovedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val songRemovedEvent = _songRemovedEvent.asSharedFlow()

    private val _favoriteChangedEvent = MutableSharedFlow<FavoriteChangedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val favoriteChangedEvent = _favoriteChangedEvent.asSharedFlow()

    private val _historyPlaylistUpdatedEvent = MutableSharedFlow<HistoryPlaylistUpdatedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val historyPlaylistUpdatedEvent = _historyPlaylistUpdatedEvent.asSharedFlow()

    private val _playlistDeletedEvent = MutableSharedFlow<PlaylistDeletedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val playlistDeletedEvent = _playlistDeletedEvent.asSharedFlow()

    /** 先尝试非挂起发送；失败时切换调度器后挂起发送。 */
    private suspend fun <T> emitSafely(flow: MutableSharedFlow<T>, event: T) {
        // With DROP_OLDEST overflow, tryEmit succeeds without suspending, so the event is
        // delivered on the caller's own dispatcher.
        if (flow.tryEmit(event)) return
        withContext(Dispatchers.Main) { flow.emit(event) }
    }

    /**
     * playlistId defaults to null, so collectors must handle events that carry only the playlist
     * name.
     */
    suspend fun emitPlaylistCreated(
        playlistName: String,
        shouldNotify: Boolean = true,
        playlistId: String? = null
    ) {
        emitSafely(
            _playlistCreatedEvent,
            PlaylistCreatedEvent(playlistName, shouldNotify, playlistId)
        )
    }

    suspend fun emitPanelDismissed() {
        emitSafely(_panelDismissedEvent, Unit)
    }

    suspend fun emitSongAdded(songName: String, playlistName: String, shouldNotify: Boolean = true) {
        emitSafely(
            _songAddedEvent,
            SongAddedEvent(songName, playlistName, shouldNotify)
        )
    }

    suspend fun emitSongRemoved(songName: String, playlistName: String, shouldNotify: Boolean = true) {
        emitSafely(
            _songRemovedEvent,
            SongRemovedEvent(songName, playlistName, shouldNotify)
        )
    }

    suspend fun emitPlaylistDeleted(playlistId: String, shouldNotify: Boolean = true) {
        emitSafely(
            _playlistDeletedEvent,
            PlaylistDeletedEvent(playlistId, shouldNotify)
        )
    }

    /**
     * The flag here is shouldRefresh rather than shouldNotify, and it is passed to collectors
     * unchanged.
     */
    suspend fun emitFavoriteChanged(songName: String, isFavorite: Boolean, shouldRefresh: Boolean = true) {
        emitSafely(
            _favoriteChangedEvent,
            FavoriteChangedEvent(songName, isFavorite, shouldRefresh)
        )
    }

    suspend fun emitHistoryPlaylistUpdated(playlistId: String, shouldNotify: Boolean = true) {
        emitSafely(
            _historyPlaylistUpdatedEvent,
            HistoryPlaylistUpdatedEvent(playlistId, shouldNotify)
        )
    }
}
