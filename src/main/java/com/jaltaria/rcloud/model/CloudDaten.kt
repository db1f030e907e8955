/*
 * Body of a cloud search: a code, a count and the song items.
 */
package com.jaltaria.rcloud.model

data class CloudDaten(
    val code: Int,
    val count: Int,
    val abslist: List<CloudMusicItem>
)
