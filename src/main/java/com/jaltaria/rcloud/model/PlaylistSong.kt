/*
 * Turns one song entry from a playlist response into a UnifyItem. toUnifyItem picks the wrapper
 * from songRoute: "cool" gives a CoolmeMediaItem, "kugou" a CloudMediaItem, and "cloud" a
 * MediaItem built from a MusicSearchResult. Any other route, including null, goes through
 * toCoolmeMediaItem. Each field can arrive under two keys (song_name or name, song_artist or
 * FARTIST, song_id or musicattachinfoid). The song_* value wins when present, and missing values
 * become an empty string or 0L.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 歌单歌曲信息
data class PlaylistSong(
    @SerializedName("albumid")
    val albumId: String?,     // 专辑ID
    @SerializedName("FARTIST")
    val artist: String?,      // 艺术家
    @SerializedName("name")
    val name: String?,        // 歌曲名
    @SerializedName("musicattachinfoid")
    val musicAttachInfoId: String?,  // 音乐附加信息ID
    @SerializedName("song_id")
    val songId: String?,      // 歌曲ID
    @SerializedName("song_route")
    val songRoute: String?,   // 歌曲路由
    @SerializedName("song_name")
    val songName: String?,    // 歌曲名称
    @SerializedName("song_artist")
    val songArtist: String?,  // 歌曲艺术家
    @SerializedName("play_count")
    val playCount: Int? = 0   // 播放次数（默认为0）
) {
    // 使用musicAttachInfoId、name和artist转换为CoolmeMediaItem
    fun toCoolmeMediaItem(): UnifyItem.CoolmeMediaItem {
        // Reads only name, artist and musicAttachInfoId and ignores the song_* fields. An id of
        // "123" becomes 123L, while null or "abc" becomes 0L, so a bad id turns into 0 without any
        // error.
        val coolmeItem = CoolmeMusicItem(
            DC_TARGETID = musicAttachInfoId?.toLongOrNull() ?: 0L,
            NAME = name ?: "",
            ARTIST = artist ?: "",
            web_albumpic_short = "",
            playCount = playCount
        )
        return UnifyItem.CoolmeMediaItem(coolmeItem)
    }
    
    // 根据路由类型转换为对应的UnifyItem
    fun toUnifyItem(): UnifyItem {
        // Matching is exact and case-sensitive, so a route of "Cool" or "" falls to the else
        // branch.
        return when (songRoute) {
            "cool" -> {
                // 优先使用 songId，如果没有则使用 musicAttachInfoId
                val coolmeItem = CoolmeMusicItem(
                    DC_TARGETID = songId?.toLongOrNull() ?: musicAttachInfoId?.toLongOrNull() ?: 0L,
                    NAME = songName ?: name ?: "",
                    ARTIST = songArtist ?: artist ?: "",
                    web_albumpic_short = "",
                    playCount = playCount
                )
                UnifyItem.CoolmeMediaItem(coolmeItem)
            }
            "kugou" -> {
                // Uses the same fallback chain as the "cool" branch. For example, songId "x1" with
                // musicAttachInfoId "55" gives 55L, because "x1" does not parse.
                val cloudItem = CloudMusicItem(
                    // 优先使用 songId，如果没有则使用 musicAttachInfoId
                    DC_TARGETID = songId?.toLongOrNull() ?: musicAttachInfoId?.toLongOrNull() ?: 0L,
                    NAME = songName ?: name ?: "",
                    ARTIST = songArtist ?: artist ?: "",
                    web_albumpic_short = "",
                    playCount = playCount
                )
                UnifyItem.CloudMediaItem(cloudItem)
            }
            "cloud" -> {
                // The song id stays a string, with no numeric parsing and no musicAttachInfoId
                // fallback.
                val musicSearchResult = MusicSearchResult(
                    songId = songId ?: "",
                    songName = songName ?: name ?: "",
                    artistName = songArtist ?: artist ?: "",
                    pic = null,
                    albumName = null,
                    url = null,
                    duration = null,
                    playCount = playCount,
                    route = "cloud"
                )
                // Picture, album, URL and duration are left null here, and route is fixed to
                // "cloud" whatever songRoute held.
                UnifyItem.MediaItem(musicSearchResult)
            }
            else -> toCoolmeMediaItem()
        }
    }
    
    override fun toString(): String {
        return "PlaylistSong(albumId=$albumId, artist=$artist, name=$name, musicAttachInfoId=$musicAttachInfoId, songId=$songId, songRoute=$songRoute, songName=$songName, songArtist=$songArtist, playCount=$playCount)"
    }
}
