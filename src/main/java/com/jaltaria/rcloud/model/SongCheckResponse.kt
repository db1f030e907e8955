/*
 * Gson maps a song check reply: per-song results plus counts as sent by the server.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * The three counts are read as given; nothing here derives them from results.
 */
data class SongCheckResponse(
    @SerializedName("results") val results: List<SongCheckResult>,
    @SerializedName("exists_count") val existsCount: Int,
    @SerializedName("not_exists_count") val notExistsCount: Int,
    @SerializedName("total_count") val totalCount: Int
)
