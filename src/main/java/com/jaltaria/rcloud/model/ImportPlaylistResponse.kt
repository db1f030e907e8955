/*
 * Gson maps snake_case keys to camelCase properties; songCount stays null when song_count is
 * missing.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class ImportPlaylistResponse(
    @SerializedName("playlist_id")
    val playlistId: String,
    @SerializedName("playlist_name")
    val playlistName: String,
    @SerializedName("song_count")
    val songCount: Int? = null
)
