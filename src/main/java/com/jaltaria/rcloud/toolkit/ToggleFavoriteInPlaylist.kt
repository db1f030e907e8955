/*
 * Toggles whether the current song is in a server-side playlist. Membership is checked first; the
 * song is then removed if it is present, or otherwise added using details from currentAudio.
 * Network calls run on the IO dispatcher, and every outcome goes to one of the handle functions on
 * the Main dispatcher, which receive onResult and the button.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.utils.AudioDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleFavoriteOnline(
    context: Context,
    playlistId: String,
    userId: String,
    songIdentifier: SongIdentifier,
    token: String,
    currentAudio: AudioDataManager.AudioData,
    favoriteButton: ImageView?,
    onResult: (isFavorited: Boolean, message: String) -> Unit
) {
    withContext(Dispatchers.IO) {
        try {
            // A new PlaylistManager is created from the given context on every call.
            val playlistManager = PlaylistManager(context)

            val checkResult = playlistManager.checkSongsInPlaylist(
                playlistId = playlistId, userId = userId,
                songIdentifiers = listOf(songIdentifier), token = token
            )

            // If the check fails, nothing is added or removed, because the song's membership is
            // unknown.
            if (checkResult.isFailure) {
                withContext(Dispatchers.Main) { handleFavoriteCheckFailed(onResult) }
                return@withContext
            }

            val checkData = checkResult.getOrNull()?.data
            // Only exists == 1 counts as favorited. Null data, an empty results list or any other
            // value (for example 0) leads to the add branch.
            val isFavorited = checkData?.results?.firstOrNull()?.exists == 1

            if (isFavorited) {
                val removeResult = playlistManager.removeSongsFromPlaylist(
                    token = token, playlistId = playlistId, songIdentifiers = listOf(songIdentifier)
                )
                // The handlers receive the ImageView, so they are called on the Main dispatcher
                // rather than on IO.
                withContext(Dispatchers.Main) {
                    handleFavoriteRemoved(removeResult, context, favoriteButton, onResult, currentAudio)
                }
            } else {
                // The added entry is built from currentAudio's fields, not from songIdentifier.
                val song = AddSongRequest(
                    songId = currentAudio.song_id, songRoute = currentAudio.song_route,
                    songName = currentAudio.song_name, songArtist = currentAudio.song_artist
                )
                val addResult = playlistManager.addSongToPlaylist(
                    token = token, playlistId = playlistId, song = song
                )
                withContext(Dispatchers.Main) {
                    handleFavoriteAdded(addResult, context, favoriteButton, onResult, currentAudio)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions thrown anywhere in the try, including inside the Main-dispatcher
            // handlers, are reported through this failure handler.
            withContext(Dispatchers.Main) { handleFavoriteOperationFailed(onResult, e) }
        }
    }
}
