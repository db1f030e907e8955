package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 登录请求
 */
data class LoginRequest(
    @SerializedName("action") val action: String,
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String? = null,
    @SerializedName("password") val password: String? = null
)
