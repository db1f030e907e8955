/*
 * Asks the server whether one song is in a playlist. On success it caches the answer for the
 * current track in PlayerViewController and updates the favorite button on the main thread. A
 * failed result or any thrown exception shows the button as not favorite and leaves the cache
 * untouched.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.utils.AudioDataManager

suspend fun checkFavoriteOnline(
    context: Context,
    playlistId: String,
    userId: String,
    songIdentifier: SongIdentifier,
    token: String,
    currentAudio: AudioDataManager.AudioData,
    favoriteButton: ImageView?
) {
    try {
        val playlistManager = PlaylistManager(context)

        val checkResult = playlistManager.checkSongsInPlaylist(
            playlistId,
            userId,
            listOf(songIdentifier),
            token
        )

        if (checkResult.isSuccess) {
            val response = checkResult.getOrNull()
            // The song counts as favorite only when the first result has exists equal to 1. A null
            // response, empty results or any other value gives false.
            val isFavorite = response?.data?.results?.firstOrNull()?.exists == 1

            PlayerViewController.cachedSongId = currentAudio.song_id
            PlayerViewController.cachedSongRoute = currentAudio.song_route
            PlayerViewController.cachedFavoriteState = isFavorite

            setFavoriteStateOnMain(favoriteButton, isFavorite)
        } else {
            resetFavoriteStateOnMain(favoriteButton)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        resetFavoriteStateAfterError(favoriteButton)
    }
}
