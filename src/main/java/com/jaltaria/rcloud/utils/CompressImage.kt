/*
 * Rescales an image so that its longer side is 400 pixels, writes the result as a JPEG at quality
 * 85, and deletes the input only after the write succeeds. A decode failure or any exception
 * returns false and leaves the input file in place.
 */
package com.jaltaria.rcloud.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * 压缩图片
 *
 * 将图片最长边缩放到400像素，优化存储空间
 *
 * 流程：
 * 1. 解码图片
 * 2. 计算缩放比例（保持宽高比）
 * 3. 缩放图片
 * 4. 保存为JPG格式（质量85%）
 * 5. 删除原始文件
 *
 * @param inputFile 输入图片文件
 * @param outputFile 输出图片文件
 * @return Boolean 是否成功
 */
suspend fun compressImage(inputFile: File, outputFile: File): Boolean {
    return try {
        // 解码图片
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
        }

        val bitmap = BitmapFactory.decodeFile(inputFile.absolutePath, options)
            ?: run {
                Logger.e("MusicDownloader", "无法解码图片: ${inputFile.name}")
                // This returns false from compressImage itself; run only supplies the null branch
                // of the elvis operator.
                return false
            }

        // 计算缩放比例
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        val minDimension = 400f

        // 确保图片最长边等于目标尺寸
        val scaleWidth = minDimension / originalWidth
        val scaleHeight = minDimension / originalHeight
        // Taking the smaller ratio makes the longer side exactly 400. For 1200x800 the ratios are
        // 0.333 and 0.5, giving 400x266 after truncation. For 200x100 the scale is 2, so the image
        // is enlarged to 400x200.
        val scale = minOf(scaleWidth, scaleHeight)

        val newWidth = (originalWidth * scale).toInt()
        val newHeight = (originalHeight * scale).toInt()

        // 缩放图片
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)

        // 保存压缩后的图片
        FileOutputStream(outputFile).use { out ->
            val success = scaledBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                85,
                out
            )

            // Both bitmaps are released right after compress has written to the stream, before its
            // result is checked.
            bitmap.recycle()
            scaledBitmap.recycle()

            if (success) {
                Logger.d("MusicDownloader", "图片压缩完成: ${outputFile.name} (${newWidth}x${newHeight})")
                // 删除原始文件
                inputFile.delete()
            }

            success
        }
    } catch (e: Exception) {
        Logger.e("MusicDownloader", "图片压缩失败: ${e.message}", e)
        false
    }
}
