/*
 * Describes one duration record for a song and route, with Gson's SerializedName mapping each
 * property to its snake_case JSON key; both timestamps stay plain strings.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class DurationRecord(
    @SerializedName("song_id") val songId: String,
    @SerializedName("route") val route: String,
    @SerializedName("total_duration") val totalDuration: Long,
    @SerializedName("this_time") val thisTime: Long,
    @SerializedName("total_this_time") val totalThisTime: Long,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
