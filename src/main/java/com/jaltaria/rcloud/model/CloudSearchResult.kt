/*
 * Search response wrapper holding status, message, the Zeit value and the daten body.
 */
package com.jaltaria.rcloud.model

data class CloudSearchResult(
    val status: Int,
    val message: String,
    val Zeit: Long,
    val daten: CloudDaten
)
