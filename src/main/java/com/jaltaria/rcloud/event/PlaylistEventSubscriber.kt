/*
 * Relays playlist events from PlaylistEventBus to callbacks supplied by a fragment, hiding the
 * soft keyboard after each one. Each subscribe method suspends for as long as its flow is
 * collected, so each needs its own coroutine. In every handler the callback runs before the
 * keyboard is hidden.
 */
package com.jaltaria.rcloud.event

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

class PlaylistEventSubscriber(private val fragment: Fragment) {
    
    /**
     * Resolved on first use, so the fragment must be attached to a context by then, or
     * requireContext throws.
     */
    private val inputMethodManager: InputMethodManager by lazy {
        fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private fun hideInputMethod() {
        // A fragment without a view yields a null token here.
        val token = fragment.view?.windowToken
        inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    suspend fun subscribeToPlaylistCreated(onPlaylistCreated: (PlaylistCreatedEvent) -> Unit) {
        PlaylistEventBus.playlistCreatedEvent.collect { event ->
            onPlaylistCreated(event)
            hideInputMethod()
        }
    }

    suspend fun subscribeToSongAdded(onSongAdded: (SongAddedEvent) -> Unit) {
        PlaylistEventBus.songAddedEvent.collect { event ->
            onSongAdded(event)
            hideInputMethod()
        }
    }

    suspend fun subscribeToSongRemoved(onSongRemoved: (SongRemovedEvent) -> Unit) {
        PlaylistEventBus.songRemovedEvent.collect { event ->
            onSongRemoved(event)
            hideInputMethod()
        }
    }

    suspend fun subscribeToFavoriteChanged(onFavoriteChanged: (FavoriteChangedEvent) -> Unit) {
        PlaylistEventBus.favoriteChangedEvent.collect { event ->
            onFavoriteChanged(event)
            hideInputMethod()
        }
    }

    suspend fun subscribeToPanelDismissed(onPanelDismissed: () -> Unit) {
        PlaylistEventBus.panelDismissedEvent.collect {
            onPanelDismissed()
            hideInputMethod()
        }
    }
}
