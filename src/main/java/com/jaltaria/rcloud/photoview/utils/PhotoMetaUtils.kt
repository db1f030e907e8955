/*
 * Reads a content Uri's bytes as Latin-1 text to find XMP metadata and motion-photo markers, so it
 * can decide whether a photo carries an embedded video, locate that video's byte range, or dump
 * diagnostic metadata to logcat. readXmpSnippet is the shared reader. extractMotionVideoSegment
 * and logDetailedMetadata both scan its result, and extractMotionVideoSegment then combines an
 * item length from the Container directory with getFileSize to place the video at the end of the
 * file. isMotionPhoto reads the stream on its own with a short sliding window. Each entry point
 * opens its own stream, keeps no state between calls, and turns failures into null, false or a
 * warning log.
 */
package com.jaltaria.rcloud.photoview.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.BufferedInputStream

object PhotoMetaUtils {
    /**
     * Byte range of an embedded video: offset counts from the start of the file, and length is the
     * byte count.
     */
    data class VideoSegment(val offset: Long, val length: Long)
    /**
     * Case-sensitive substrings; any one of them in the scanned text marks a motion photo. They
     * are also reused as probe terms in the XMP log.
     */
    private val MOTION_MARKERS = listOf(
        "GCamera:MotionPhoto",
        "GCamera:MicroVideo",
        "GContainer:Item",
        "MotionPhoto",
        "MicroVideo"
    )

    private fun containsMarker(s: String): Boolean = MOTION_MARKERS.any { s.contains(it, ignoreCase = false) }

    /**
     * Returns the provider's size column, or 0 when the query gives no cursor or no row, or
     * throws. The only caller treats 0 as unknown.
     */
    private fun getFileSize(context: Context, uri: Uri): Long {
        return runCatching {
            val cursor: Cursor? = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null
            )
            cursor?.use {
                if (it.moveToFirst()) {
                    it.getLong(0)
                } else 0L
            } ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Reads at most maxLength bytes, stopping early once any XMP closing token has appeared, then
     * trims the text to the XMP packet. ISO_8859_1 maps each byte to one char, so binary JPEG data
     * always decodes and string lengths equal byte counts. Returns an empty string if the stream
     * can't be opened or anything throws.
     */
    private fun readXmpSnippet(context: Context, uri: Uri, maxLength: Int): String {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { raw ->
                val buf = ByteArray(65536)
                val out = StringBuilder()
                BufferedInputStream(raw).use { input ->
                    var readTotal = 0
                    while (readTotal < maxLength) {
                        val r = input.read(buf)
                        if (r <= 0) break
                        // Clips the last chunk to the budget: with maxLength 1,048,576, readTotal
                        // 1,040,000 and r 65,536, only 8,576 bytes are kept.
                        val toCopy = if (readTotal + r > maxLength) maxLength - readTotal else r
                        out.append(String(buf, 0, toCopy, Charsets.ISO_8859_1))
                        readTotal += toCopy
                        // The whole accumulated text is searched on each pass, so a closing token
                        // split across two reads is still found.
                        if (out.contains("xpacket end") || out.contains("</x:xmpmeta>") || out.contains("</xmpmeta>")) {
                            break
                        }
                    }
                }
                val s = out.toString()
                // Start is the first of the listed openers that occurs, tried in list order rather
                // than by position; it is -1 when none is present.
                val start = listOf("<?xpacket begin", "<x:xmpmeta", "<xmpmeta").map { s.indexOf(it) }.filter { it >= 0 }.firstOrNull() ?: -1
                val endCandidates = listOf("xpacket end", "</x:xmpmeta>", "</xmpmeta>").map { s.indexOf(it) }.filter { it >= 0 }
                val end = endCandidates.firstOrNull() ?: -1
                if (start >= 0) {
                    // With start 100 and end 3,000 the slice ends at 3,040, the extra 40 chars
                    // taking in the rest of the closing token. With no end after start it takes
                    // 5,000 chars. Both are capped at the text length.
                    val safeEnd = when {
                        end > start -> end + 40
                        else -> start + 5000
                    }.coerceAtMost(s.length)
                    s.substring(start, safeEnd)
                } else {
                    // 未找到起始标记时保留前 8000 个字符
                    s.substring(0, s.length.coerceAtMost(8000))
                }
            } ?: ""
        }.getOrDefault("")
    }

    /**
     * 尝试从JPEG中提取嵌入的MP4视频段
     */
    fun extractMotionVideoSegment(context: Context, uri: Uri): VideoSegment? {
        return try {
            val xmpContent = readXmpSnippet(context, uri, 1024 * 1024) // 读取1MB
            if (xmpContent.isEmpty()) return null
            
            // 查找 Container:Directory 信息
            val containerStart = xmpContent.indexOf("<Container:Directory>")
            val containerEnd = xmpContent.indexOf("</Container:Directory>")
            
            // Only the text between the directory tags is split into per-item chunks; the first
            // chunk is whatever comes before the first resource item.
            if (containerStart >= 0 && containerEnd >= 0) {
                val containerXml = xmpContent.substring(containerStart, containerEnd)
                val items = containerXml.split("<rdf:li rdf:parseType=\"Resource\">")
                
                for (item in items) {
                    // An item qualifies by MotionPhoto semantic or mp4 mime. The first qualifying
                    // item that has a Length and a known file size wins, and the loop returns it.
                    if (item.contains("Item:Semantic=\"MotionPhoto\"") || 
                        item.contains("Item:Mime=\"video/mp4\"")) {
                        
                        val lengthRegex = """Item:Length="(\d+)"""".toRegex()
                        val paddingRegex = """Item:Padding="(\d+)"""".toRegex()
                        
                        val lengthMatch = lengthRegex.find(item)
                        val paddingMatch = paddingRegex.find(item)
                        
                        if (lengthMatch != null) {
                            val length = lengthMatch.groupValues[1].toLong()
                            // A missing padding attribute counts as 0.
                            val padding = paddingMatch?.groupValues?.get(1)?.toLong() ?: 0L
                            
                            // 视频段位于文件末尾：offset = 文件大小 - 长度 - 填充
                            val fileSize = getFileSize(context, uri)
                            // An unknown size (0) skips this item and moves on to the next one
                            // instead of producing an offset.
                            if (fileSize > 0) {
                                // Example: file size 3,000,000, length 1,200,000 and padding 0
                                // give offset 1,800,000, so the video occupies the last 1,200,000
                                // bytes.
                                val endOffset = fileSize - length - padding
                                Log.d("PhotoMeta", "Found video segment: offset=$endOffset, length=$length, padding=$padding")
                                return VideoSegment(endOffset, length)
                            }
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            // Number parsing and stream errors end up here and yield null instead of propagating.
            Log.w("PhotoMeta", "Failed to extract video segment: ${e.message}")
            null
        }
    }

    /**
     * 检测给定 URI 是否为 Motion Photo。
     * 仅在前 512KB 中扫描特定标记。
     */
    fun isMotionPhoto(context: Context, uri: Uri): Boolean {
        // Checks the raw text for the marker list without locating an XMP packet, and answers true
        // on the first hit.
        return kotlin.runCatching {
            context.contentResolver.openInputStream(uri)?.use { raw ->
                val budget = 512 * 1024 // 扫描前 512KB
                var readTotal = 0
                val buf = ByteArray(65536)
                val window = StringBuilder()
                BufferedInputStream(raw).use { input ->
                    while (readTotal < budget) {
                        val r = input.read(buf)
                        if (r <= 0) break
                        val toAppend = if (readTotal + r > budget) budget - readTotal else r
                        // 简单滑窗，避免 StringBuilder 无限增长
                        val segment = String(buf, 0, toAppend, Charsets.ISO_8859_1)
                        window.append(segment)
                        // return@use leaves the stream's use block with true, which becomes the
                        // function result; the stream is closed either way.
                        if (containsMarker(window.toString())) return@use true
                        // 控制窗口大小（1KB），保留尾部片段以防跨块误判
                        if (window.length > 1024) {
                            val tail = window.substring(window.length - 1024)
                            window.setLength(0)
                            window.append(tail)
                        }
                        // Counted after the marker check; with 64 KB reads, the 524,288-byte
                        // budget is used up after eight full reads.
                        readTotal += toAppend
                    }
                    // No marker within the budget, or an early end of stream, gives false.
                    false
                }
            } ?: false
        }.getOrDefault(false)
    }

    /**
     * 将图片的详细元数据打印到 logcat，便于排查：
     * - MediaStore 基本信息（显示名、大小、MIME、宽高、路径等）
     * - Android EXIF 常见字段（Make/Model、拍摄日期、分辨率等）
     * - XMP 关键片段（检测 Motion Photo/Google GContainer 标记）
     *
     * 注意：不会下载整个文件，仅读取必要的EXIF头部与有限字节的XMP区域。
     */
    fun logDetailedMetadata(context: Context, uri: Uri, tag: String = "PhotoMeta") {
        // 1) MediaStore columns
        kotlin.runCatching {
            // These names are used only to look up columns by name; the query below asks for all
            // columns.
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                // 以下字段在部分机型/版本可能不存在，需做可缺省的读取
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.BUCKET_ID
            )
            // A null projection returns every column the provider exposes, so each field can be
            // looked up by name.
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // The first seven lookups throw if their column is absent, which aborts the
                    // whole MediaStore log and leads to the warning below.
                    val name = c.getString(c.getColumnIndexOrThrow(projection[0]))
                    val size = c.getLong(c.getColumnIndexOrThrow(projection[1]))
                    val mime = c.getString(c.getColumnIndexOrThrow(projection[2]))
                    val width = c.getInt(c.getColumnIndexOrThrow(projection[3]))
                    val height = c.getInt(c.getColumnIndexOrThrow(projection[4]))
                    val added = c.getLong(c.getColumnIndexOrThrow(projection[5]))
                    val modified = c.getLong(c.getColumnIndexOrThrow(projection[6]))
                    // Each optional column falls back to null on its own instead of aborting the
                    // log.
                    val relPath = runCatching { c.getString(c.getColumnIndexOrThrow(projection[7])) }.getOrNull()
                    val bucket = runCatching { c.getString(c.getColumnIndexOrThrow(projection[8])) }.getOrNull()
                    val bucketId = runCatching { c.getString(c.getColumnIndexOrThrow(projection[9])) }.getOrNull()
                    Log.d(
                        tag,
                        buildString {
                            append("MediaStore -> ")
                            append("name=").append(name)
                            append(", size=").append(size)
                            append(", mime=").append(mime)
                            append(", w*h=").append(width).append("x").append(height)
                            append(", added=").append(added)
                            append(", modified=").append(modified)
                            append(", relPath=").append(relPath)
                            append(", bucket=").append(bucket).append(" (").append(bucketId).append(")")
                        }
                    )
                }
            }
        }.onFailure { Log.w(tag, "MediaStore query error: ${it.message}") }

        // 2) Android EXIF (使用 openInputStream 兼容内容 Uri)
        kotlin.runCatching {
            // ExifInterface parses from the stream, so it works for content Uris that have no file
            // path.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val exif = ExifInterface(input)
                val keys = listOf(
                    ExifInterface.TAG_MAKE,
                    ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    ExifInterface.TAG_DATETIME,
                    ExifInterface.TAG_SOFTWARE,
                    ExifInterface.TAG_IMAGE_WIDTH,
                    ExifInterface.TAG_IMAGE_LENGTH,
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_EXPOSURE_TIME,
                    ExifInterface.TAG_F_NUMBER,
                    ExifInterface.TAG_ISO_SPEED_RATINGS,
                    ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_LENS_MODEL,
                    ExifInterface.TAG_WHITE_BALANCE
                )
                val sb = StringBuilder()
                sb.append("EXIF -> ")
                keys.forEach { k ->
                    val v = exif.getAttribute(k)
                    // Only tags with a non-empty value are logged, each as key=value followed by a
                    // semicolon.
                    if (!v.isNullOrEmpty()) {
                        sb.append(k).append('=').append(v).append(';')
                    }
                }
                Log.d(tag, sb.toString())
            }
        }.onFailure { Log.w(tag, "EXIF parse error: ${it.message}") }

        // 3) XMP snippet (最多读取 1MB)
        kotlin.runCatching {
            val xmp = readXmpSnippet(context, uri, 1024 * 1024)
            if (xmp.isNotEmpty()) {
                Log.d(tag, "XMP length=${xmp.length}")
                // 提取 Container:Directory 大段
                val cIdx = xmp.indexOf("<Container:Directory>")
                val end = xmp.indexOf("</Container:Directory>")
                if (cIdx >= 0 && end >= 0) {
                    // 22 is the length of the closing tag, so the logged segment includes it.
                    val seg = xmp.substring(cIdx, end + 22)
                    Log.d(tag, "Container:Directory -> $seg")
                }
                // 打印包含这些关键标记周边的小片段，便于确认是否存在 Motion Photo
                val probes = MOTION_MARKERS + listOf(
                    "MicroVideoOffset",
                    "MotionPhotoPresentationTimestampUs",
                    "Container",
                    "Item",
                    "Mime",
                    "Length",
                    "Padding",
                    "http://ns.google.com/photos/1.0/",
                    "http://ns.samsung.com/photoinfo/1.0/"
                )
                for (p in probes) {
                    val i = xmp.indexOf(p)
                    if (i >= 0) {
                        // Logs up to 120 chars on each side of the first occurrence of each probe,
                        // clamped to the text; for example, a hit at index 50 starts the slice at
                        // 0.
                        val s = (i - 120).coerceAtLeast(0)
                        val e = (i + p.length + 120).coerceAtMost(xmp.length)
                        Log.d(tag, "XMP ctx [$p]: ${xmp.substring(s, e)}")
                    }
                }
            } else {
                Log.d(tag, "XMP not found or empty")
            }
        }.onFailure { Log.w(tag, "XMP read error: ${it.message}") }
    }
}
