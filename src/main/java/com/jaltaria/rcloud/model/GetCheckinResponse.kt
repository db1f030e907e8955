package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * Response to a check-in query.
 */
data class GetCheckinResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("Zeit")
    val zeit: Long? = null,
    @SerializedName("daten")
    val data: GetCheckinData? = null
)
