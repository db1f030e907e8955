package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 用户信息
 */
data class UserInfo(
    @SerializedName("nickname")
    val nickname: String,

    @SerializedName("level")
    val level: Int,

    @SerializedName("role")
    val role: String
)
