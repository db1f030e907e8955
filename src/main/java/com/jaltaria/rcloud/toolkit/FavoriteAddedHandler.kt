/*
 * Turns the result of an add-to-favorites call into feedback for the user and shared state. On
 * failure it only reports through onResult. On success it shows a toast, marks the button as
 * favorited and reports success. It then caches the song's favorite state in PlayerViewController
 * and emits a change event on an IO coroutine.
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
 * 处理添加收藏结果 - 添加到「我喜欢的音乐」
 */
fun handleFavoriteAdded(
    addResult: Result<*>,
    context: Context,
    favoriteButton: ImageView?,
    onResult: (success: Boolean, message: String) -> Unit,
    currentAudio: AudioDataManager.AudioData
) {
    if (addResult.isFailure) {
        // 添加收藏失败
        val error = addResult.exceptionOrNull()
        // A failed Result carries an exception, but its message may be null, so a fixed text
        // stands in.
        onResult(false, error?.message ?: "添加收藏失败")
    } else {
        // 添加收藏成功
        JaltaRiaToast.show(
            context,
            "已添加到「我喜欢的音乐」",
            position = JaltaRiaToast.ToastPosition.BOTTOM
        )
        PlayerViewController.updateFavoriteButton(favoriteButton, true)
        onResult(true, "已添加到收藏")

        // 更新缓存
        PlayerViewController.cachedSongId = currentAudio.song_id
        PlayerViewController.cachedSongRoute = currentAudio.song_route
        // The song id, route and state are written together, and only on success; a failure leaves
        // the previous cache untouched.
        PlayerViewController.cachedFavoriteState = true

        // 发送事件通知（添加收藏）
        CoroutineScope(Dispatchers.IO).launch {
            // The scope is created here and not tied to any lifecycle, so the event may be sent
            // after this function has returned.
            PlaylistEventBus.emitFavoriteChanged(currentAudio.song_name, true, true)
        }
    }
}
