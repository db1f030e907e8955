/*
 * Same fields and types as CloudMusicItem, declared as a separate type.
 */
package com.jaltaria.rcloud.model

data class CoolmeMusicItem(
    val DC_TARGETID: Long,
    val NAME: String,
    val ARTIST: String,
    val web_albumpic_short: String,
    val playCount: Int? = null
)
