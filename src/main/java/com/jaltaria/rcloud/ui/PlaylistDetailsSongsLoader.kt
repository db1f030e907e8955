package com.jaltaria.rcloud.ui

import com.jaltaria.rcloud.manager.CoolManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistDetails.loadPlaylistSongsAsync(currentPlaylistId: String) {
    // Any exception, including one from the fetch, leaves the loading layout visible.
    try {
        val result = CoolManager.getPlaylistSongs(500, 0, currentPlaylistId)
        
        // View changes run on the main thread; the fetch keeps the caller's dispatcher.
        withContext(Dispatchers.Main) {
            binding?.loadingLayout?.visibility = android.view.View.GONE
            
            loadPlaylistSongs(result.toString())
        }
    } catch (e: Exception) {
        // Load failures are ignored.
    }
}
