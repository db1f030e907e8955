package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 签到结果
data class CheckinResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long? = null,
    @SerializedName("daten") val data: CheckinData? = null
)
