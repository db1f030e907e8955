package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 用户状态修改响应
 */
data class UserStatusResponse(
    // status: 响应状态码
    @SerializedName("status")
    val status: Int,

    // message: 返回消息
    @SerializedName("message")
    val message: String,

    // Zeit: 时间戳
    @SerializedName("Zeit")
    val zeit: Long,

    // daten: 用户状态数据（可选）
    @SerializedName("daten")
    val data: UserStatusData? = null
)
