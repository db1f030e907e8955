/*
 * Video record shaped like Photo, with an added duration field.
 */
package com.jaltaria.rcloud.photoview.model

import android.net.Uri
import java.util.Date

data class Video(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val dateAdded: Long,
    val size: Long,
    val mimeType: String,
    val duration: Long,
    val width: Int = 0,
    val height: Int = 0
) {
    fun getDateAddedFormatted(): Date {
        // dateAdded is multiplied by 1000 because Date takes milliseconds.
        return Date(dateAdded * 1000)
    }
}
