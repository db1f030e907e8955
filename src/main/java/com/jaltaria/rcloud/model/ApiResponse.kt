package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 通用API响应格式
data class ApiResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T? = null
)
