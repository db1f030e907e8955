package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 刷时长接口响应
 */
data class BaseDurationResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long,
)
