package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 查询今日签到状态响应数据
 */
data class CheckTodayData(
    @SerializedName("has_checked_in") val hasCheckedIn: Boolean,
    @SerializedName("checkin_date") val checkinDate: String?
)
