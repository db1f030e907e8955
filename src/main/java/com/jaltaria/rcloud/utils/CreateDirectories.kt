package com.jaltaria.rcloud.utils

import android.content.Context

/**
 * 创建必要的存储目录
 *
 * 创建封面和下载所需的目录结构
 *
 * 创建的目录：
 * - 基础目录
 * - 封面目录
 * - 下载目录
 *
 * @param context 应用上下文
 * @return Boolean 目录创建是否成功
 */
suspend fun createDirectories(context: Context): Boolean {
    return try {
        val baseDir = MusicDownloader.getBaseDirectory(context)
        val coversDir = MusicDownloader.getCoverDirectory(context)
        val downloadsDir = MusicDownloader.getDownloadDirectory(context)

        // 递归创建目录，父目录不存在时自动创建
        baseDir.mkdirs()
        coversDir.mkdirs()
        downloadsDir.mkdirs()

        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
