/*
 * Works like the add handler, but for removing a song from favorites. A failure only reaches the
 * callback. A success shows a toast, clears the button, calls back and posts a favorite-changed
 * event.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.widget.ImageView
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 处理取消收藏歌曲结果 */
internal fun updateFavoriteAfterRemove(removeResult: Result<Any?>, context: Context, favoriteButton: ImageView?, onResult: (Boolean, String) -> Unit, songInfo: SongOperateManager.SongInfo) {
    when {
        removeResult.isFailure -> {
            // The exception's message is discarded, so callers always get this fixed text.
            onResult(false, "取消收藏失败")
        }

        else -> {
            JaltaRiaToast.show(
                context = context,
                message = "已从「我喜欢的音乐」移除",
                position = JaltaRiaToast.ToastPosition.BOTTOM
            )
            SongOperateManager.updateFavoriteButton(favoriteButton, false)
            onResult(true, "已取消收藏")

            // 发送歌单变更事件通知所有页面
            CoroutineScope(Dispatchers.IO).launch {
                // Sent on IO in a scope nobody waits on, so the event may arrive after onResult.
                PlaylistEventBus.emitFavoriteChanged(
                    songName = songInfo.songName,
                    isFavorite = false,
                    shouldRefresh = true
                )
            }
        }
    }
}
