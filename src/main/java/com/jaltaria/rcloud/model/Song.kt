/*
 * Describes a stored song whose snake_case JSON keys map through Gson, and converts it into a
 * UnifyItem variant chosen by its route string.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 歌曲信息
data class Song(
    @SerializedName("song_id") val songId: String,
    @SerializedName("song_route") val songRoute: String,
    @SerializedName("song_name") val songName: String,
    @SerializedName("song_artist") val songArtist: String,
    @SerializedName("play_count") val playCount: Int,
    @SerializedName("added_at") val addedAt: String,
    @SerializedName("last_played") val lastPlayed: String
) {
    /**
     * 转换为UnifyItem
     */
    fun toUnifyItem(): UnifyItem {
        // The route picks the wrapper: "cloud" keeps the string id, while the other branches parse
        // it as a Long.
        return when (songRoute) {
            "cloud" -> {
                // Album, duration, cover and url are left null, so only id, name, artist, play
                // count and route carry over.
                UnifyItem.MediaItem(
                    MusicSearchResult(
                        songId = songId,
                        songName = songName,
                        artistName = songArtist,
                        albumName = null,
                        duration = null,
                        pic = null,
                        url = null,
                        playCount = playCount,
                        route = "cloud"
                    )
                )
            }

            "kugou" -> {
                // A non-numeric id such as "abc" becomes 0L instead of throwing.
                UnifyItem.CloudMediaItem(
                    CloudMusicItem(
                        songId.toLongOrNull() ?: 0L,
                        NAME = songName,
                        ARTIST = songArtist,
                        web_albumpic_short = "",
                playCount = playCount
                    )
                )
            }

            "cool" -> {
                UnifyItem.CoolmeMediaItem(
                    CoolmeMusicItem(
                        songId.toLongOrNull() ?: 0L, songName, songArtist, "",
                        playCount
                    )
                )
            }

            else -> {
                // Any route other than "cloud", "kugou" or "cool" falls back to the same
                // CoolmeMediaItem built for "cool".
                UnifyItem.CoolmeMediaItem(
                    CoolmeMusicItem(
                        songId.toLongOrNull() ?: 0L, songName, songArtist, "",
                        playCount
                    )
                )
            }
        }
    }
}
