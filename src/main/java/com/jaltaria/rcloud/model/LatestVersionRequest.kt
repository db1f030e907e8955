package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 获取最新版本请求
 */
data class LatestVersionRequest(
    @SerializedName("action")
    val action: String = "latest",
    @SerializedName("platform")
    val platform: String
)
