package com.jaltaria.rcloud.model

/**
 * 通用应用设置项数据模型
 */
data class SettingItem(
    val key: String = "",
    val title: String,
    val subtitle: String = "",
    val rightText: String? = null,
    val iconResId: Int? = null,
    val toggleChecked: Boolean = true,
    val isSwitch: Boolean = true,
    val displayMode: Int = 0
)
