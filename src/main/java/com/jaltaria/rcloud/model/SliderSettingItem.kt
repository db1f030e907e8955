package com.jaltaria.rcloud.model

/**
 * 滑块设置项数据类
 */
data class SliderSettingItem(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val minValue: Int,
    val maxValue: Int,
    val defaultValue: Int,
    val step: Int = 1
)
