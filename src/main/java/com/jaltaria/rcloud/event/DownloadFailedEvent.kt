package com.jaltaria.rcloud.event

// 下载失败事件
data class DownloadFailedEvent(
    val songId: String,
    val songName: String,
    val errorMessage: String,
    val isSuccess: Boolean
)
