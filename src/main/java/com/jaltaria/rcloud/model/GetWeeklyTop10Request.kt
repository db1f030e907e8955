package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Request model for the get_weekly_top10 API
 */
data class GetWeeklyTop10Request(
    @SerializedName("action")
    val action: String = "get_weekly_top10"
)
