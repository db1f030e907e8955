/*
 * Moves playback to the next or previous song in the queue. The public playNext and playPrevious
 * read the current audio, then on an IO coroutine reload the queue from the local file into
 * QueueManager's memory. Only if that queue isn't empty do they switch to the main thread and run
 * the matching internal method. That method picks the neighbouring song by the queue's play mode
 * and saves it as the current audio. It then emits a song-changed event on IO, and on main it
 * resets the progress bar, refreshes MusicInfoManager and starts playback.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.util.Log
import com.jaltaria.rcloud.event.PlaybackEventBus
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.utils.AudioDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 播放导航器
 */
object PlaybackNavigator {

    private const val TAG = "PlaybackNavigator"

    /**
     * 播放下一首（核心逻辑）
     */
    internal fun playNextInternal(context: Context, currentAudio: com.jaltaria.rcloud.utils.AudioDataManager.AudioData): Boolean {
        try {
            val queueManager = QueueManager.getInstance(context)

            // 获取下一首歌曲
            val nextSong = queueManager.getNextSongByMode(currentAudio.localId)
            // A null result means the queue gives no neighbour for this localId, so the method
            // returns false before any saved state changes.
            if (nextSong == null) {
                return false
            }

            // The new song is saved before either coroutine is launched, so both launched blocks
            // start only after it is stored.
            Log.d("PlayController", "切歌到下一首: ${nextSong.songName} (ID: ${nextSong.songId})")

            // 立即更新播放状态
            AudioDataManager.saveCurrentAudio(
                context,
                nextSong.localId,
                nextSong.songId,
                nextSong.songName,
                nextSong.route,
                nextSong.songArtist
            )

            // 发送切歌事件到事件总线
            CoroutineScope(Dispatchers.IO).launch {
                // The event runs in its own fire-and-forget scope, so it may run before or after
                // the main-thread block below.
                PlaybackEventBus.emitSongChanged(nextSong.songId, nextSong.route, nextSong.songName)

            }

            // These three steps run in order: reset the progress bar, refresh the music info, then
            // start playback.
            CoroutineScope(Dispatchers.Main).launch {
                PlayerViewController.resetProgressBar()
                updateMusicInfoManager(context)
                MusicInfoManager.playCurrentMusic(context)

            }
            // True means the switch was started; any failure inside the launched coroutines is not
            // caught by this try.
            return true

        } catch (e: Exception) {
            // This catch only covers the queue lookup and the save done on the calling thread.
            Log.e("PlaybackNavigator", "playNextInternal失败", e)
            return false
        }
    }

    /**
     * 播放上一首（核心逻辑）
     */
    internal fun playPreviousInternal(context: Context, currentAudio: com.jaltaria.rcloud.utils.AudioDataManager.AudioData): Boolean {
        try {
            val queueManager = QueueManager.getInstance(context)

            // 获取上一首歌曲
            val previousSong = queueManager.getPreviousSongByMode(currentAudio.localId)
            // Same as playNextInternal, but asks the queue for the previous song by mode.
            if (previousSong == null) {
                return false
            }

            Log.d("PlayController", "切歌到上一首: ${previousSong.songName} (ID: ${previousSong.songId})")

            // 立即更新播放状态
            AudioDataManager.saveCurrentAudio(
                context,
                previousSong.localId,
                previousSong.songId,
                previousSong.songName,
                previousSong.route,
                previousSong.songArtist
            )

            // 发送切歌事件到事件总线
            CoroutineScope(Dispatchers.IO).launch {
                PlaybackEventBus.emitSongChanged(previousSong.songId, previousSong.route, previousSong.songName)
            }

            // Same order as in playNextInternal: progress reset, info refresh, then playback.
            CoroutineScope(Dispatchers.Main).launch {
                PlayerViewController.resetProgressBar()
                updateMusicInfoManager(context)
                MusicInfoManager.playCurrentMusic(context)
            }



            return true

        } catch (e: Exception) {
            Log.e("PlaybackNavigator", "playPreviousInternal失败", e)
            return false
        }
    }

    /**
     * 更新音乐信息管理器
     */
    internal fun updateMusicInfoManager(context: Context) {
        MusicInfoManager.updateMusicInfo(context)
    }

    /**
     * 检查是否有下一首
     */
    fun hasNext(context: Context): Boolean {
        val queueManager = QueueManager.getInstance(context)
        return try {
            // 直接从本地文件加载检查
            val localQueue = runBlocking { queueManager.loadFromLocalFile() }
            // This is true whenever the local queue file holds any item, regardless of where the
            // current song sits. runBlocking holds the calling thread until the file is read.
            localQueue.isNotEmpty()
        } catch (e: Exception) {
            // A failed read is reported as having no next song.
            false
        }
    }

    /**
     * 检查是否有上一首
     */
    fun hasPrevious(context: Context): Boolean {
        val queueManager = QueueManager.getInstance(context)
        return try {
            // 直接从本地文件加载检查
            val localQueue = runBlocking { queueManager.loadFromLocalFile() }
            // This gives the same result as hasNext: it only checks that the stored queue is
            // non-empty.
            localQueue.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 切换到下一首
     */
    fun playNext(context: Context): Boolean {
        return try {
            val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
            // With no current audio there is no position to move from, so the queue is never
            // loaded.
            if (currentAudio == null) {
                Log.w("PlaybackNavigator", "没有当前播放的音频数据")
                return false
            }
            
            // 确保QueueManager内存中有数据
            val queueManager = QueueManager.getInstance(context)
            
            // 启动异步任务加载队列
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The queue is read from the file on every call, so the in-memory queue
                    // matches the stored one before the neighbour is chosen.
                    val localQueue = queueManager.loadFromLocalFile()
                    // For an empty queue nothing happens, yet the caller has already received
                    // true.
                    if (localQueue.isNotEmpty()) {
                        queueManager.loadQueueItemsToMemory(localQueue)
                        // 队列加载完成后，在主线程执行切歌操作
                        CoroutineScope(Dispatchers.Main).launch {
                            // This uses the current audio captured before the load, and its
                            // Boolean result is discarded.
                            playNextInternal(context, currentAudio)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PlaybackNavigator", "从本地文件加载队列失败", e)
                }
            }
            
            // 立即返回true，表示命令已接收，但不一定成功
            true
        } catch (e: Exception) {
            // This catch only covers the synchronous part, reading the current audio and getting
            // the QueueManager instance.
            Log.e("PlaybackNavigator", "切换下一首失败", e)
            false
        }
    }

    /**
     * 切换到上一首
     */
    fun playPrevious(context: Context): Boolean {
        return try {
            val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
            if (currentAudio == null) {
                Log.w("PlaybackNavigator", "没有当前播放的音频数据")
                return false
            }
            
            // 确保QueueManager内存中有数据
            val queueManager = QueueManager.getInstance(context)
            
            // 启动异步任务加载队列
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // This mirrors playNext: reload the queue, then on main move to the previous
                    // song.
                    val localQueue = queueManager.loadFromLocalFile()
                    if (localQueue.isNotEmpty()) {
                        queueManager.loadQueueItemsToMemory(localQueue)
                        // 队列加载完成后，在主线程执行切歌操作
                        CoroutineScope(Dispatchers.Main).launch {
                            playPreviousInternal(context, currentAudio)
                        }

                    }
                } catch (e: Exception) {
                    Log.e("PlaybackNavigator", "从本地文件加载队列失败", e)
                }
            }
            
            // 立即返回true，表示命令已接收，但不一定成功
            true
        } catch (e: Exception) {
            // As in playNext, errors inside the IO coroutine are logged there and never reach this
            // catch.
            Log.e("PlaybackNavigator", "切换上一首失败", e)
            false
        }
    }
}
