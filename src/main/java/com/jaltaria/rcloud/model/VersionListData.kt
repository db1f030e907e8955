package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 版本列表响应数据。
 */
data class VersionListData(
    @SerializedName("versions")
    val versions: List<AppVersion>
)
