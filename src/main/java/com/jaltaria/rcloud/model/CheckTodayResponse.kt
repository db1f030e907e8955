package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 查询今日签到状态响应
 */
data class CheckTodayResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long? = null,
    @SerializedName("daten") val data: CheckTodayData? = null
)
