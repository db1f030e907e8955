/*
 * After a song removal it refetches the current playlist through BatchManager and refreshes the
 * cover, stored list, adapter and count text, for RCLOUD and IMPORT playlists only.
 */
package com.jaltaria.rcloud.ui

import com.jaltaria.rcloud.event.SongRemovedEvent
import com.jaltaria.rcloud.manager.BatchManager

import kotlinx.coroutines.flow.FlowCollector

class PlaylistDetailsSongRemovedCollector(
    private val details: PlaylistDetails
) : FlowCollector<SongRemovedEvent> {

    override suspend fun emit(value: SongRemovedEvent) {
        if (details.action != PlaylistDetails.PlaylistAction.RCLOUD &&
            details.action != PlaylistDetails.PlaylistAction.IMPORT
        ) {
            return
        }

        // A null or empty id stops here, before any fetch.
        val currentId = details.getCurrentPlaylistId() ?: return
        if (currentId.isEmpty()) return

        val freshList = BatchManager.getUpdatedSongs(
            fragment = details.fragment,
            playlistId = currentId
        )

        // The cover follows the first remaining song, and an emptied playlist gets the default
        // cover.
        if (freshList.isNotEmpty()) {
            details.updateCoverWithSong(freshList.first(), currentId)
        } else {
            details.setDefaultCover()
        }

        details.currentSongList = freshList.toMutableList()

        details.songAdapter?.updateItems(freshList)
        // The label and originalPlayAllText both take the new count.
        details.binding?.tvPlaylistCount?.text = "播放全部${freshList.size}首"
        details.originalPlayAllText = "播放全部${freshList.size}首"
        details.updateGpsVisibility()
    }
}
