/*
 * Turns the result of adding a song to favorites into UI feedback. A failure only reaches the
 * callback. A success shows a toast, marks the button as favorited, calls back, then posts a
 * favorite-changed event in the background.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 处理收藏歌曲结果 */
internal fun updateFavoriteAfterAdd(addResult: Result<Any?>, context: Context, favoriteButton: ImageView?, onResult: (Boolean, String) -> Unit, songInfo: SongOperateManager.SongInfo) {
    when {
        addResult.isFailure -> {
            // Falls back to a fixed message when there is no exception message.
            val errorMsg = addResult.exceptionOrNull()?.message ?: "添加收藏失败"
            onResult(false, errorMsg)
        }

        else -> {
            JaltaRiaToast.show(
                context = context,
                message = "已添加到「我喜欢的音乐」",
                position = JaltaRiaToast.ToastPosition.BOTTOM
            )
            SongOperateManager.updateFavoriteButton(favoriteButton, true)
            onResult(true, "已添加到")

            // 发送歌单变更事件通知所有页面
            CoroutineScope(Dispatchers.IO).launch {
                // Emitted on IO without waiting, so listeners may see it after onResult returns.
                PlaylistEventBus.emitFavoriteChanged(
                    songName = songInfo.songName,
                    isFavorite = true,
                    shouldRefresh = true
                )
            }
        }
    }
}
