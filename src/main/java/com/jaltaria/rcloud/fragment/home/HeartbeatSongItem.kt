/*
 * Holds one song's display fields plus the optional songId and route that playback needs.
 */
package com.jaltaria.rcloud.fragment.home

data class HeartbeatSongItem(
    val albumid: String?,
    val songname: String?,
    val artist: String?,
    val img: String?,
    val songId: String? = null,
    val route: String? = null
)
