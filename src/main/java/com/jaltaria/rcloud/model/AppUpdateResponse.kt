/*
 * Generic update response whose typed payload, read from the "daten" key, is null when absent.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class AppUpdateResponse<T>(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long,
    @SerializedName("daten") val daten: T? = null
)
