/*
 * Deletes the stored download record for one song, route and quality. On success it emits a
 * deleted event on DownloadEventBus and then shows a toast and calls onSuccess on the main thread.
 * A false result or an exception shows a toast and calls onError with the same message.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.widget.Toast
import com.jaltaria.rcloud.event.DownloadEventBus
import com.jaltaria.rcloud.utils.MusicDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 删除已下载的歌曲
 * @param onSuccess 删除成功回调
 * @param onError 删除失败回调
 */
internal suspend fun deleteDownloadTask(
    context: Context,
    songId: String,
    route: String,
    quality: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val success = MusicDownloader.deleteDownloadRecord(context, songId, route, quality)
        
        if (success) {
            // 发送删除下载事件到事件总线（歌曲名为空字符串）
            DownloadEventBus.emitDownloadDeleted(
                songId = songId,
                songName = "",
                route = route,
                quality = quality,
                isSuccess = true
            )
            
            // The toast and callback run in a new Main-scope coroutine rather than through
            // withContext, so this function returns without waiting for them to run.
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context, "删除下载成功", Toast.LENGTH_SHORT).show()
                onSuccess()
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context, "删除下载失败", Toast.LENGTH_SHORT).show()
                onError("删除下载失败")
            }
        }
    } catch (e: Exception) {
        CoroutineScope(Dispatchers.Main).launch {
            // A null exception message is inserted into the text as the literal word null.
            Toast.makeText(context, "删除下载异常: ${e.message}", Toast.LENGTH_SHORT).show()
            onError("删除下载异常: ${e.message}")
        }
    }
}
