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
private suspend fun checkSongInFavoritePlaylist(
    context: Context,
    favoritePlaylistId: String,
    userManage: UserManager,
    songIdentifier: SongIdentifier,
    favoriteButton: ImageView
) {
    try {
        val playlistManager = PlaylistManager(context)
        val result = playlistManager.checkSongsInPlaylist(
            playlistId = favoritePlaylistId,
            userId = userManage.getUserId(),
            songIdentifiers = listOf(songIdentifier),
            token = userManage.getUserToken()
        )

        withContext(Dispatchers.Main) {
            // A failed result leaves the button unchanged. Only a thrown exception reaches
            // showFavoriteError.
            if (result.isSuccess) {
                val checkData = result.getOrNull()
                // A null result or an empty list counts as not in favorites, so the button still
                // gets a definite state.
                val isInFavorite = checkData?.firstOrNull()?.contained ?: false
                showFavoriteState(isInFavorite, favoriteButton)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showFavoriteError(favoriteButton)
        }
    }
}
