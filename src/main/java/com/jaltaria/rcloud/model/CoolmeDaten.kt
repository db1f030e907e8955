/*
 * HIT, HITMODE, TOTAL, PN and RN are Strings, not numbers; abslist may be null.
 */
package com.jaltaria.rcloud.model

data class CoolmeDaten(
    val HIT: String,
    val HITMODE: String,
    val TOTAL: String,
    val PN: String,
    val RN: String,
    val abslist: List<CoolmeMusicItem>? = null
)
