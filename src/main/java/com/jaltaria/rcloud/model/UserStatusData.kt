package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 用户状态数据
 */
data class UserStatusData(
    @SerializedName("status")
    val userStatus: Int,

    @SerializedName("user_info")
    val userInfo: UserInfo
)
