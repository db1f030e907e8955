/*
 * Holds a search reply's status, message, Zeit value and daten payload.
 */
package com.jaltaria.rcloud.model

data class CoolmeSearchResult(
    val status: Int,
    val message: String,
    val Zeit: Long,
    val daten: CoolmeDaten
)
