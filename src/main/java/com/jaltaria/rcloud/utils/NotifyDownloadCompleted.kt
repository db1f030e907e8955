/*
 * Announces a finished download on DownloadEventBus with the song details, passing a fixed true as
 * the last argument.
 */
package com.jaltaria.rcloud.utils

import com.jaltaria.rcloud.event.DownloadEventBus

suspend fun notifyDownloadComplete(
    songId: String,
    songName: String,
    artistName: String,
    actualQuality: String,
    songRoute: String
) {
    DownloadEventBus.emitDownloadCompleted(
        songId,
        songName,
        artistName,
        actualQuality,
        songRoute,
        true
    )
}
