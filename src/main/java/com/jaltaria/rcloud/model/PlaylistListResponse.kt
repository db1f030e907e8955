package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 歌单列表响应数据类
 */
data class PlaylistListResponse(
    @SerializedName("status")
    val status: Int,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("Zeit")
    val zeit: Long,
    
    @SerializedName("daten")
    val data: List<PlaylistInfo>? = null
)
