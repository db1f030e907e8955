package com.jaltaria.rcloud.model

/**
 * 酷狗关键词数据项
 */
data class KugouKeywordItem(
    val keyword: String,
    val searchcount: Int,
    val songcount: Int
)
