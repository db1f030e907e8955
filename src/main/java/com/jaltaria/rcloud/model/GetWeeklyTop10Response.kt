/*
 * The envelope matches the duration response: status, message and Zeit, with a nullable payload
 * under daten that nests a user list and an optional current_user entry.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Response model for the get_weekly_top10 API
 */
data class GetWeeklyTop10Response(
    @SerializedName("status")
    val status: Int,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("Zeit")
    val zeit: Long,
    
    @SerializedName("daten")
    val data: WeeklyData?
) {
    /**
     * currentUser stays null when the JSON omits current_user or sends it as null.
     */
    data class WeeklyData(
        @SerializedName("users")
        val users: List<WeeklyUser>,
        
        @SerializedName("current_user")
        val currentUser: CurrentUser?,
        
        @SerializedName("total_users")
        val totalUsers: Int
    )

    /**
     * Combines an integer rank with a Double percent.
     */
    data class CurrentUser(
        @SerializedName("rank")
        val rank: Int,
        
        @SerializedName("percent")
        val percent: Double
    )
}
