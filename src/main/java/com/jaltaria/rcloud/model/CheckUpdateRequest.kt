package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 检查更新请求
 */
data class CheckUpdateRequest(
    @SerializedName("action") val action: String = "check",
    @SerializedName("platform") val platform: String,
    @SerializedName("current_version") val currentVersion: String
)
