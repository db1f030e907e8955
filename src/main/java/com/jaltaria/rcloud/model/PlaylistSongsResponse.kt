package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 歌单歌曲响应数据
data class PlaylistSongsResponse(
    @SerializedName("songs")
    val songs: List<PlaylistSong>?   // 歌单歌曲列表
)
