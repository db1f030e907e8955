/*
 * Holds check-in records keyed by string, the total count of check-in days, and a last check-in
 * date that may be null.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class GetCheckinData(
    @SerializedName("records")
    val records: Map<String, CheckinRecord>,
    @SerializedName("total_checkin_days")
    val totalCheckinDays: Int,
    @SerializedName("last_checkin_date")
    val lastCheckinDate: String?
)
