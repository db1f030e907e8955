/*
 * Immutable record of one song's download progress, including current and total byte counts.
 */
package com.jaltaria.rcloud.event

data class DownloadProgressEvent(val songId: String, val progress: Int,
                                 val currentBytes: Long, val totalBytes: Long)
