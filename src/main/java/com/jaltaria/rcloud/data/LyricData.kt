/*
 * Holds the lyric text carried in a LyricResponse payload.
 */
package com.jaltaria.rcloud.data

data class LyricData(
    val lyric: String
)
