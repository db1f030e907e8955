package com.jaltaria.rcloud.model

/**
 * Song entry: target id, name, artist, album cover and optional play count.
 */
data class CloudMusicItem(
    val DC_TARGETID: Long,
    val NAME: String,
    val ARTIST: String,
    val web_albumpic_short: String,  // 专辑封面
    val playCount: Int? = null  // 播放次数（可选）
)
