package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 签到接口响应（没有 duration 字段）
 */
data class BaseCheckinResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long? = null
)
