/*
 * Gson reads a status and message envelope whose payload sits under the JSON key daten and may be
 * absent, so data is nullable.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class GetDurationResponse(
    @SerializedName("status")
    val status: Int,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("Zeit")
    val zeit: Long,
    
    @SerializedName("daten")
    val data: DurationData?
) {
    /**
     * Pairs the records list with total_count, which the JSON sends as its own field.
     */
    data class DurationData(
        @SerializedName("records")
        val records: List<DurationRecord>,
        
        @SerializedName("total_count")
        val totalCount: Int
    )
}
