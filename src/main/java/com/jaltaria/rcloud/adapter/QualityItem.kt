package com.jaltaria.rcloud.adapter

/**
 * 音质项数据类
 */
data class QualityItem(
    val code: String,        // 音质代码
    val name: String,        // 显示名称
    val fileSize: Long = 0L, // 文件大小（字节）
    val isSelected: Boolean = false
)
