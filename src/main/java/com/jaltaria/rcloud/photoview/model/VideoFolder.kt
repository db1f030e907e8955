package com.jaltaria.rcloud.photoview.model

import android.net.Uri

/**
 * 视频文件夹信息
 */
data class VideoFolder(
    val name: String,
    val path: String,
    val videoCount: Int,
    val coverVideo: Uri? = null,
    val isSelected: Boolean = false
)
