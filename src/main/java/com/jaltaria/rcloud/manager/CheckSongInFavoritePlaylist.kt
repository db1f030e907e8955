/*
 * Asks PlaylistManager whether one song is in the favorite playlist, using the user's id and
 * token. The result is then passed to handleFavoriteCheckResult on the main thread. If anything
 * throws, the stack trace is printed and showFavoriteError runs on the main thread instead.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.profile.local.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检查当前歌曲是否在最爱歌单中
 */
internal suspend fun checkSongInFavoritePlaylistTask(
    context: Context,
    favoritePlaylistId: String,
    userManage: UserManager,
    songIdentifier: SongIdentifier,
    favoriteButton: ImageView?
) {
    try {
        val playlistManager = PlaylistManager(context)
        // The song is wrapped in a one-element list, so the result covers only this song.
        val result = playlistManager.checkSongsInPlaylist(
            playlistId = favoritePlaylistId,
            userId = userManage.getUserId(),
            songIdentifiers = listOf(songIdentifier),
            token = userManage.getUserToken()
        )

        // Button updates are switched to Main because this function runs on whatever dispatcher
        // its caller used.
        withContext(Dispatchers.Main) {
            handleFavoriteCheckResult(result, favoriteButton)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showFavoriteError(favoriteButton)
        }
    }
}
