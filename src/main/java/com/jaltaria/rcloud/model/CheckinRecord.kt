/*
 * Check-in state from JSON; reward and time are nullable, so callers must handle them missing.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class CheckinRecord(
    @SerializedName("checked") val checked: Boolean,
    @SerializedName("reward") val reward: Int?,
    @SerializedName("checkin_time") val checkinTime: String?
)
