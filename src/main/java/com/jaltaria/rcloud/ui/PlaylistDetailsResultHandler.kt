/*
 * Applies a fetched playlist detail: on success it hides the loading layout and loads songs from
 * the response data, and a failure changes nothing.
 */
package com.jaltaria.rcloud.ui

import com.jaltaria.rcloud.model.PlaylistDetail
import com.jaltaria.rcloud.model.PlaylistResponse

internal suspend fun PlaylistDetails.applyPlaylistDetail(result: Result<PlaylistResponse<PlaylistDetail>>) {
    result.onSuccess { playlist ->
        binding?.loadingLayout?.visibility = android.view.View.GONE

        val plist = playlist.data

        loadPlaylistSongsFromDetail(plist)
    }
}
