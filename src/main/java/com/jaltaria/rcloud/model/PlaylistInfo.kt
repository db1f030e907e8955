package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 歌单信息数据类
 */
data class PlaylistInfo(
    @SerializedName("playlist_id")
    val playlistId: String,
    
    @SerializedName("playlist_name")
    val playlistName: String,
    
    @SerializedName("playlist_status")
    val playlistStatus: Int,
    
    @SerializedName("like_count")
    val likeCount: Int,
    
    @SerializedName("song_count")
    val songCount: Int = 0,
    
    @SerializedName("comment_count")
    val commentCount: Int,
    
    @SerializedName("share_count")
    val shareCount: Int,
    
    @SerializedName("created_at")
    val createdAt: String,
    
    @SerializedName("updated_at")
    val updatedAt: String,
    
    @SerializedName("latest_song_id")
    val latestSongId: String? = null,
    
    @SerializedName("latest_song_route")
    val latestSongRoute: String? = null,
    
    @SerializedName("playlist_type")
    val playlistType: String? = null,
    
    @SerializedName("original_owner_id")
    val originalOwnerId: String? = null
)
