package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 用户数据模型
 */
data class UserData(
    @SerializedName("user_id")
    val userId: String,

    @SerializedName("user_token")
    val userToken: String,

    @SerializedName("nickname")
    val nickname: String,

    // role: 用户角色
    @SerializedName("role")
    val role: String,

    // avatar: 用户头像
    @SerializedName("avatar")
    val avatar: String? = null,

    // background: 用户背景
    @SerializedName("background")
    val background: String? = null
)
