/*
 * Wraps a reply: status code, message, a Zeit value and a LyricData payload.
 */
package com.jaltaria.rcloud.data

data class LyricResponse(
    val status: Int,
    val message: String,
    val Zeit: Long,
    val daten: LyricData
)
