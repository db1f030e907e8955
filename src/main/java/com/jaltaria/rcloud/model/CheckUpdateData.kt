package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 检查更新响应数据
 */
data class CheckUpdateData(
    @SerializedName("has_update") val hasUpdate: Boolean,
    @SerializedName("force_update") val forceUpdate: Boolean,
    @SerializedName("version") val version: AppVersion? = null
)
