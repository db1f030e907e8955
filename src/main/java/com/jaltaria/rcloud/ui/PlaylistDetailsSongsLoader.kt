package com.jaltaria.rcloud.ui

import com.jaltaria.rcloud.manager.CoolManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistDetails.loadPlaylistSongsAsync(currentPlaylistId: String) {
    // Any exception other than cancellation, including one from the fetch, hides the loading layout.
    try {
        val result = CoolManager.getPlaylistSongs(500, 0, currentPlaylistId)
        
        // View changes run on the main thread; the fetch keeps the caller's dispatcher.
        withContext(Dispatchers.Main) {
            binding?.loadingLayout?.visibility = android.view.View.GONE
            
            loadPlaylistSongs(result.toString())
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Load failures are logged and the loading layout is hidden.
        android.util.Log.e("PlaylistDetails", "Failed to load playlist songs", e)
        withContext(Dispatchers.Main) {
            binding?.loadingLayout?.visibility = android.view.View.GONE
        }
    }
}
