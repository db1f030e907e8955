/*
 * Holds the total check-in day count carried inside TotalCheckinResponse.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class TotalCheckinData(
    @SerializedName("total_checkin_days") val totalCheckinDays: Int
)
