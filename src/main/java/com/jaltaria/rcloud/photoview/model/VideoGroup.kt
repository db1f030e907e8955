package com.jaltaria.rcloud.photoview.model

/**
 * 按日期分组的视频数据
 */
data class VideoGroup(
    val date: String,
    val videos: List<Video>
)
