package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 添加歌曲请求
data class AddSongRequest(
    @SerializedName("song_id") val songId: String,
    @SerializedName("song_route") val songRoute: String,
    @SerializedName("song_name") val songName: String,
    @SerializedName("song_artist") val songArtist: String
)
