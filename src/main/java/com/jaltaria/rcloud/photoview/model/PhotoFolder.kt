package com.jaltaria.rcloud.photoview.model

import android.net.Uri

/**
 * coverPhoto is null when no cover is given, and isSelected defaults to false.
 */
data class PhotoFolder(
    val name: String,           // 文件夹名称
    val path: String,           // 相对路径
    val photoCount: Int,        // 照片数量
    val coverPhoto: Uri? = null, // 封面照片 URI
    val isSelected: Boolean = false  // 是否被选中显示
)
