/*
 * Request body for changing a playlist; name and status are both optional and null by default.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class UpdatePlaylistRequest(
    @SerializedName("playlist_name")
    val playlistName: String? = null,
    @SerializedName("status")
    val status: Int? = null
)
