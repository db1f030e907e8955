/*
 * Groups a song's id, names, route and file name as one immutable value.
 */
package com.jaltaria.rcloud.data

data class LyricMetadata(
    val songId: String,
    val songName: String,
    val artistName: String,
    val songRoute: String,
    val fileName: String
)
