package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Response to a create-playlist request.
 */
data class CreatePlaylistResponse(
    @SerializedName("playlist_id")
    val playlistId: String
)
