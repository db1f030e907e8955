package com.jaltaria.rcloud.fragment.home

/**
 * 日常推荐数据模型
 */
data class DailyRecommendItem(
    val cover1: String?,
    val cover2: String?,
    val cover3: String?,
    val artist1: String?,
    val artist2: String?,
    val artist3: String?,
    val title: String?,
    val json1: String?,
    val json2: String?,
    val json3: String?,
    val allJsons: String?
)
