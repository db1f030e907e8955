/*
 * Immutable photo record that stores its added time in seconds.
 */
package com.jaltaria.rcloud.photoview.model

import android.net.Uri
import java.util.Date

data class Photo(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val dateAdded: Long,  // Unix时间戳（秒）
    val size: Long,
    val mimeType: String,
    val width: Int = 0,
    val height: Int = 0
) {
    fun getDateAddedFormatted(): Date {
        // Seconds become milliseconds, so 1700000000 becomes 1700000000000.
        return Date(dateAdded * 1000)
    }
}
