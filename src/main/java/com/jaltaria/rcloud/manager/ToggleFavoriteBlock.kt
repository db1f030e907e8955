/*
 * Toggles a song's membership in the favorite playlist. It first asks the playlist manager whether
 * the song is already in the playlist, then removes it if found or adds it if not. Network calls
 * run in the caller's coroutine context, and every result is handed on after switching to
 * Dispatchers.Main.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.profile.local.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleFavoriteTask(
    context: Context,
    favoritePlaylistId: String,
    userManage: UserManager,
    songIdentifier: SongIdentifier,
    songInfo: SongOperateManager.SongInfo,
    favoriteButton: ImageView?,
    onResult: (success: Boolean, message: String) -> Unit
) {
    try {
        val playlistManager = PlaylistManager(context)

        // 检查歌曲是否已在收藏列表
        val checkResult = playlistManager.checkSongsInPlaylist(
            playlistId = favoritePlaylistId,
            userId = userManage.getUserId(),
            songIdentifiers = listOf(songIdentifier),
            token = userManage.getUserToken()
        )

        // A failed check stops here without adding or removing anything, so a check error never
        // changes the playlist.
        if (checkResult.isFailure) {
            withContext(Dispatchers.Main) {
                notifyFavoriteFailure(onResult)
            }
            return
        }

        val checkResponse = checkResult.getOrNull()
        val singCheckResponse = checkResponse?.data
        // The song counts as a favorite only when the first result's exists equals 1; a null
        // response, null data, an empty results list or any other value leads to the add branch.
        val isFavorite = singCheckResponse?.results?.firstOrNull()?.exists == 1

        if (isFavorite) {
            val result = playlistManager.removeSongsFromPlaylist(
                userManage.getUserToken(),
                favoritePlaylistId,
                listOf(songIdentifier)
            )
            withContext(Dispatchers.Main) {
                updateFavoriteAfterRemove(result, context, favoriteButton, onResult, songInfo)
            }

        } else {
            // The add request is built from songInfo rather than songIdentifier, so both must
            // describe the same song.
            val result = playlistManager.addSongToPlaylist(
                userManage.getUserToken(),
                favoritePlaylistId,
                AddSongRequest(
                    songId = songInfo.songId,
                    songRoute = songInfo.route,
                    songName = songInfo.songName,
                    songArtist = songInfo.songArtist,
                )
            )
            withContext(Dispatchers.Main) {
                updateFavoriteAfterAdd(result, context, favoriteButton, onResult, songInfo)
            }
        }

    } catch (e: Exception) {
        // Any exception from the check, remove or add is reported through onResult with success
        // false and the exception message appended.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            onResult(false, "操作失败: ${e.message}")
        }
    }
}
