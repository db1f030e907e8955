/*
 * Holds a playlist record that Gson maps from snake_case JSON keys, where the songs arrive as a
 * JSON string in song_data. The songs property parses that string again on every read and turns an
 * empty string or any parse exception into an empty list.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName
import unnamed.LogUtil

/**
 * 歌单详情数据类
 */
data class PlaylistDetail(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("user_id")
    val userId: String,
    
    @SerializedName("user_token")
    val userToken: String,
    
    @SerializedName("playlist_id")
    val playlistId: String,
    
    @SerializedName("playlist_name")
    val playlistName: String,
    
    @SerializedName("song_data")
    val songData: String, // JSON格式的歌曲列表
    
    @SerializedName("playlist_status")
    val playlistStatus: Int,
    
    @SerializedName("like_count")
    val likeCount: Int,
    
    @SerializedName("comment_count")
    val commentCount: Int,
    
    @SerializedName("share_count")
    val shareCount: Int,
    
    @SerializedName("created_at")
    val createdAt: String,
    
    @SerializedName("updated_at")
    val updatedAt: String,
    
    @SerializedName("user_nickname")
    val userNickname: String,
    
    @SerializedName("playlist_type")
    val playlistType: String? = null,
    
    @SerializedName("original_owner_id")
    val originalOwnerId: String? = null
) {
    /**
     * 获取解析后的歌曲列表
     */
    val songs: List<Song>
        get() = try {
            // An empty string skips Gson entirely and yields no songs.
            if (songData.isEmpty()) {
                emptyList()
            } else {
                val gson = com.google.gson.Gson()
                // The anonymous TypeToken subclass keeps the List<Song> element type that erasure
                // would otherwise drop.
                val listType = object : com.google.gson.reflect.TypeToken<List<Song>>() {}.type
                // A JSON null literal makes fromJson return null, so the elvis falls back to an
                // empty list.
                gson.fromJson<List<Song>>(songData, listType) ?: emptyList()
            }
        } catch (e: Exception) {
            // Malformed JSON is only logged here, so callers see a playlist with no songs rather
            // than an error.
            LogUtil.error("解析song_data失败: ", e.message, "PlaylistDetail")
            emptyList()
        }
}
