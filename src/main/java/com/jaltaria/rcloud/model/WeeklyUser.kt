package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 周榜用户数据
 * 注意：这里的 weekly_duration 和 weekly_duration_hours 是一周的地平线时长
 */
data class WeeklyUser(
    @SerializedName("rank")
    val rank: Int,
    
    @SerializedName("user_id")
    val userId: String,
    
    @SerializedName("user_nickname")
    val userNickname: String,
    
    @SerializedName("user_avatar")
    val userAvatar: String,
    
    @SerializedName("weekly_duration")
    val weeklyDuration: Long,  // 一周地平线时长
    
    @SerializedName("weekly_duration_hours")
    val weeklyDurationHours: Double,  // 一周地平线时长（小时）
    
    @SerializedName("weekly_count")
    val weeklyCount: Int,  // 本周地平线次数
    
    @SerializedName("total_record_count")
    val totalRecordCount: Int,
    
    @SerializedName("last_date")
    val lastDate: String
)
