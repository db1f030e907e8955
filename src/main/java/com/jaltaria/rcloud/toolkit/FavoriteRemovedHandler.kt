/*
 * Mirrors the add handler for removing a song from favorites. A failure is reported with a fixed
 * message, and any exception text is dropped. On success it shows a toast, clears the button state
 * and reports to the caller. It then caches the song's id, route and a false favorite state in
 * PlayerViewController, and emits a change event on a new IO coroutine.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 处理取消收藏结果 - 从「我喜欢的音乐」移除
 */
fun handleFavoriteRemoved(
    removeResult: Result<*>,
    context: Context,
    favoriteButton: ImageView?,
    onResult: (success: Boolean, message: String) -> Unit,
    currentAudio: AudioDataManager.AudioData
) {
    if (removeResult.isFailure) {
        // 取消收藏失败
        onResult(false, "取消收藏失败")
    } else {
        // 取消收藏成功
        JaltaRiaToast.show(
            context,
            "已从「我喜欢的音乐」移除",
            position = JaltaRiaToast.ToastPosition.BOTTOM
        )
        PlayerViewController.updateFavoriteButton(favoriteButton, false)
        onResult(true, "已取消收藏")

        // 更新缓存
        PlayerViewController.cachedSongId = currentAudio.song_id
        PlayerViewController.cachedSongRoute = currentAudio.song_route
        // The cache now says this song is not a favorite, matching the button just updated.
        PlayerViewController.cachedFavoriteState = false

        // 发送事件通知（取消收藏）
        CoroutineScope(Dispatchers.IO).launch {
            // The first flag is false here, where the add handler passes true.
            PlaylistEventBus.emitFavoriteChanged(currentAudio.song_name, false, true)
        }
    }
}
