package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

// 操作结果
data class SongOperationResult(
    @SerializedName("added_count") val addedCount: Int? = null,
    @SerializedName("updated_count") val updatedCount: Int? = null,
    @SerializedName("removed_count") val removedCount: Int? = null,
    @SerializedName("not_found_count") val notFoundCount: Int? = null
)
