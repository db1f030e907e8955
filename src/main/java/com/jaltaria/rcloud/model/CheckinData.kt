/*
 * Check-in payload parsed with Gson, mapping snake_case JSON keys to camelCase properties.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class CheckinData(
    @SerializedName("reward") val reward: Int,
    @SerializedName("checkin_date") val checkinDate: String,
    @SerializedName("checkin_time") val checkinTime: String
)
