package com.jaltaria.rcloud.container

/**
 * 排序选项数据类
 */
data class SortOption(
    val key: String,
    val name: String
)
