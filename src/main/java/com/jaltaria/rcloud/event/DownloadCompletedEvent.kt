package com.jaltaria.rcloud.event

// 下载完成事件
data class DownloadCompletedEvent(
    val songId: String,
    val songName: String,
    val artistName: String,
    val quality: String,
    val route: String,
    val isSuccess: Boolean
)
