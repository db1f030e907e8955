/*
 * Envelope for the total check-in reply: status, message, an optional Long and optional data.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys Zeit and daten map to zeit and data, and both may be null.
 */
data class TotalCheckinResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long? = null,
    @SerializedName("daten") val data: TotalCheckinData? = null
)
