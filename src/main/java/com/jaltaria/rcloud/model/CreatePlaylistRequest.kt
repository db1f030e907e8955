package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Request to create a playlist.
 */
data class CreatePlaylistRequest(
    @SerializedName("playlist_name")
    val playlistName: String,
    @SerializedName("status")
    val status: Int = 1
)
