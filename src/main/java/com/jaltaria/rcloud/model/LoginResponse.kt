package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 登录响应
 */
data class LoginResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("Zeit") val zeit: Long,
    @SerializedName("daten") val data: UserData? = null
)
