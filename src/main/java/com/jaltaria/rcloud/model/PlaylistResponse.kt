package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 歌单基础响应包装类
data class PlaylistResponse<T>(
    @SerializedName("status")
    val status: Int,           // 状态码
    @SerializedName("message")
    val message: String,       // 消息
    @SerializedName("Zeit")
    val zeit: Long,           // 时间戳
    @SerializedName("daten")
    val data: T? = null       // 数据，默认为null
)
