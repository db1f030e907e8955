/*
 * One song's check outcome, keyed by id, route or both.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * exists arrives as an Int, and songId or songRoute may be null when absent.
 */
data class SongCheckResult(
    @SerializedName("song_id") val songId: String? = null,
    @SerializedName("song_route") val songRoute: String? = null,
    @SerializedName("exists") val exists: Int
)
