package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 添加时长请求
data class AddDurationRequest(
    @SerializedName("action") val action: String = "add",
    @SerializedName("token") val token: String,
    @SerializedName("song_id") val songId: String,
    @SerializedName("route") val route: String,
    @SerializedName("total_duration") val totalDuration: Long,
    @SerializedName("this_time") val thisTime: Long
)
