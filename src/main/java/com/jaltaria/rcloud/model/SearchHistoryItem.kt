/*
 * Holds one search-history keyword and its optional creation time, read from the keyword and
 * create_time keys.
 */
package com.jaltaria.rcloud.model

import com.google.gson.annotations.SerializedName

data class SearchHistoryItem(
    @SerializedName("keyword")
    val keyword: String,
    @SerializedName("create_time")
    val createTime: String? = null
)
