package com.jaltaria.rcloud.manager

/**
 * One image cache entry as kept in memory and written to the journal as
 * "type fileName id size". type is already upper-cased; size is the stored file's byte count.
 */
data class CacheIndex(
    val type: String,
    val fileName: String,
    val id: String,
    val size: Long
)
