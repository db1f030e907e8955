package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

/**
 * 播放次数更新结果
 */
data class PlayCountResult(
    // 成功更新的数量
    @SerializedName("updated_count") val updatedCount: Int,
    // 跳过的数量
    @SerializedName("skipped_count") val skippedCount: Int
)
