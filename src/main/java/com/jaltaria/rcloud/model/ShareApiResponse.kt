package com.jaltaria.rcloud.model

// 分享接口响应数据类
data class ShareApiResponse<T>(
    val status: Int,
    val message: String,
    val Zeit: Long,
    val daten: T? = null
)
