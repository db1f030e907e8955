package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 音乐搜索结果
 */
data class MusicSearchResult(
    @SerializedName("song_id") val songId: String,
    @SerializedName("song_name") val songName: String,
    @SerializedName("artist_name") val artistName: String,
    @SerializedName("album_name") val albumName: String? = null,
    @SerializedName("duration") val duration: Int? = null,
    @SerializedName("pic") val pic: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("play_count") val playCount: Int? = null,
    @SerializedName("route") val route: String = "CoolMe" // 路由标识
)
