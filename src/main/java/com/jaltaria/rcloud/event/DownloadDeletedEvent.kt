package com.jaltaria.rcloud.event

// 下载删除事件
data class DownloadDeletedEvent(
    val songId: String,
    val songName: String,
    val route: String,
    val quality: String,
    val isSuccess: Boolean
)
