/*
 * Constant ordinals double as the home list's row view types.
 */
package com.jaltaria.rcloud.fragment.home

/**
 * 首页分区类型，决定分区使用的布局与子列表
 */
enum class SectionType {
    DAILY_RECOMMEND,
    HEARTBEAT,
    RECOMMEND,
    TIKTOK,
    HOT
}
