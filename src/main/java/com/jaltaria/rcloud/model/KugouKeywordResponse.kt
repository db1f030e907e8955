package com.jaltaria.rcloud.model

/**
 * 酷狗关键词响应数据
 */
data class KugouKeywordResponse(
    val status: Int,
    val error: String?,
    val data: List<KugouKeywordItem>?
)
