package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 版本列表查询请求。
 */
data class VersionListRequest(
    @SerializedName("action")
    val action: String = "list",
    @SerializedName("platform")
    val platform: String? = null,
    @SerializedName("limit")
    val limit: Int? = null,
    @SerializedName("offset")
    val offset: Int? = null
)
