/*
 * Keeps the currently playing song as a one-element JSON list in a file under the app's private
 * files directory, and reports each successful save to the server. saveCurrentAudio overwrites the
 * file, then calls increaseSongPlayCount; if a user token exists, that launches an IO coroutine to
 * raise the play count. Only when that call succeeds does addToHistoryPlaylist launch a second
 * coroutine, which adds the song to the default history playlist and emits an event with the
 * outcome. getCurrentAudio parses the file back, getCurrentPlayingAudio takes its first entry, and
 * hasCurrentAudio checks only that the file exists. Errors are caught and logged rather than
 * thrown to callers.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.model.AddSongRequest
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.profile.local.UserManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 当前播放音频管理工具类
 * 负责管理当前播放的音频数据，并同步播放状态到服务器
 */
object AudioDataManager {

    /**
     * Save builds the path as File(dataDir, CURRENT_AUDIO_FILE), while clear and read build it as
     * "$DATA_DIR_NAME/$CURRENT_AUDIO_FILE"; both forms must keep naming the same file.
     */
    private const val DATA_DIR_NAME = ".RCLOUD_DATA"
    private const val CURRENT_AUDIO_FILE = "current_audio.json"

    private val gson = Gson()
    /**
     * Timestamps use the device's default locale, so their digits and symbols follow that locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * 当前播放音频数据类
     */
    data class AudioData(
        val localId: Int,
        val song_id: String,
        val added_at: String,
        val song_name: String,
        val song_route: String,
        val last_played: String,
        val song_artist: String
    )

    /**
     * 保存当前播放的音频信息
     *
     * @param context 应用上下文
     * @param localId 本地播放ID
     * @param songId 音频唯一标识
     * @param songName 音频名称
     * @param songRoute 音频路由
     * @param songArtist 音频艺术家
     */
    fun saveCurrentAudio(
        context: Context,
        localId: Int,
        songId: String,
        songName: String,
        songRoute: String,
        songArtist: String
    ) {
        try {
            // One timestamp fills both added_at and last_played, so a freshly saved record always
            // has them equal.
            val currentTime = dateFormat.format(Date())

            // 创建新的音频数据对象
            val newAudioData = AudioData(
                localId = localId,
                song_id = songId,
                added_at = currentTime,
                song_name = songName,
                song_route = songRoute,
                last_played = currentTime,
                song_artist = songArtist
            )

            // 直接保存新的音频数据（覆盖之前的）
            val dataList = listOf(newAudioData)

            // 获取数据目录
            val dataDir = File(context.filesDir, DATA_DIR_NAME)
            // The directory is created on the first save; the result of mkdirs is not checked, so
            // a failure shows up as an exception from writeText and is caught below.
            if (!dataDir.exists()) {
                dataDir.mkdirs()
            }

            // 写入文件
            val audioFile = File(dataDir, CURRENT_AUDIO_FILE)
            val json = gson.toJson(dataList)
            // writeText replaces the whole file, so only the most recent song is ever stored.
            audioFile.writeText(json)

            // 在成功保存音频数据后，异步增加播放次数并添加到历史播放列表
            increaseSongPlayCount(context, songId, songName, songRoute, songArtist)

        } catch (e: Exception) {
            // A failure anywhere above skips increaseSongPlayCount, so no play is reported for a
            // song that could not be saved.
            e.printStackTrace()
        }
    }

    /**
     * 增加歌曲播放次数（异步调用）
     *
     * @param context 应用上下文
     * @param songId 歌曲ID
     * @param songName 歌曲名称
     * @param songRoute 歌曲路由
     * @param songArtist 歌曲艺术家
     */
    private fun increaseSongPlayCount(
        context: Context,
        songId: String,
        songName: String,
        songRoute: String,
        songArtist: String
    ) {
        try {
            // 获取用户Token
            val userManager = UserManager.getInstance(context)
            val token = userManager.getUserToken()

            // An empty token skips both server calls, so neither the play count nor the history
            // playlist changes.
            if (token.isNotEmpty()) {
                // 使用协程异步执行播放次数增加
                val playlistManager = PlaylistManager(context)
                val identifier = SongIdentifier(
                    songId = songId,
                    songRoute = songRoute
                )

                // A new scope is created on each call and nothing keeps the Job, so
                // saveCurrentAudio returns before the network call finishes.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // 调用播放次数增加接口
                        val result = playlistManager.increasePlayCount(token, identifier)

                        // The history add is chained on success only; a failed count update also
                        // leaves the history playlist untouched.
                        if (result.isSuccess) {
                            // 成功增加播放次数，接着将歌曲添加到历史播放列表
                            Log.d("AudioDataManager", "播放次数增加成功: $songId")
                            // The token already read is passed along instead of being fetched
                            // again.
                            addToHistoryPlaylist(context, token, songId, songName, songRoute, songArtist)
                        } else {
                            // 播放次数增加失败
                            val exception = result.exceptionOrNull()
                            Log.d("AudioDataManager", "播放次数增加失败: ${exception?.message}")
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown inside the coroutine are caught here and do not
                        // propagate out of the launched job.
                        Log.e("AudioDataManager", "播放次数增加异常", e)
                    }
                }
            } else {
                Log.d("AudioDataManager", "用户Token为空，跳过播放次数增加")
            }
        } catch (e: Exception) {
            // This outer catch covers only the synchronous setup before launch, not the work
            // inside the coroutine.
            Log.e("AudioDataManager", "播放次数增加调用异常", e)
        }
    }

    /**
     * 将歌曲添加到历史播放列表
     *
     * @param context 应用上下文
     * @param token 用户Token
     * @param songId 歌曲ID
     * @param songName 歌曲名称
     * @param songRoute 歌曲路由
     * @param songArtist 歌曲艺术家
     */
    private fun addToHistoryPlaylist(
        context: Context,
        token: String,
        songId: String,
        songName: String,
        songRoute: String,
        songArtist: String
    ) {
        try {
            // 从UserManager获取默认历史播放列表ID
            val userManager = UserManager.getInstance(context)
            val defaultHistoryPlaylistId = userManager.getDefaultHistoryPlaylist()

            // An empty playlist id skips the add without emitting any event, so listeners hear
            // nothing in that case.
            if (defaultHistoryPlaylistId.length > 0) {
                val playlistManager = PlaylistManager(context)
                val addSongRequest = AddSongRequest(
                    songId = songId,
                    songRoute = songRoute,
                    songName = songName,
                    songArtist = songArtist
                )

                // This second coroutine runs independently of the one that launched it.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // 添加到历史播放列表
                        val result = playlistManager.addSongToPlaylist(token, defaultHistoryPlaylistId, addSongRequest)

                        // Both outcomes emit an event carrying the song name, not its id, with a
                        // success flag.
                        if (result.isSuccess) {
                            Log.d("AudioDataManager", "歌曲添加到历史播放列表成功: $songName")
                            // 发送历史播放列表更新事件（成功）
                            PlaylistEventBus.emitHistoryPlaylistUpdated(songName, true)
                        } else {
                            val exception = result.exceptionOrNull()
                            Log.d("AudioDataManager", "歌曲添加到历史播放列表失败: ${exception?.message}")
                            // 发送历史播放列表更新事件（失败）
                            PlaylistEventBus.emitHistoryPlaylistUpdated(songName, false)
                        }
                    } catch (e: Exception) {
                        // A thrown exception is also reported to listeners as a failed update.
                        Log.e("AudioDataManager", "添加到历史播放列表异常", e)
                        // 发送历史播放列表更新事件（失败）
                        PlaylistEventBus.emitHistoryPlaylistUpdated(songName, false)
                    }
                }
            } else {
                Log.d("AudioDataManager", "历史播放列表ID为空，跳过添加")
            }
        } catch (e: Exception) {
            Log.e("AudioDataManager", "添加到历史播放列表调用异常", e)
        }
    }

    /**
     * 清空当前播放音频信息
     */
    fun clearCurrentAudio(context: Context) {
        try {
            val audioFile = File(context.filesDir, "$DATA_DIR_NAME/$CURRENT_AUDIO_FILE")
            // The delete result is ignored, and the .RCLOUD_DATA directory is left in place.
            if (audioFile.exists()) {
                // 直接删除文件
                audioFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取当前播放的音频
     *
     * @param context 应用上下文
     * @return 当前播放音频列表，读取失败或无记录时返回空列表
     */
    fun getCurrentAudio(context: Context): List<AudioData> {
        return try {
            val audioFile = File(context.filesDir, "$DATA_DIR_NAME/$CURRENT_AUDIO_FILE")

            // A missing file gives an empty list, the same result as a read failure.
            if (audioFile.exists()) {
                val json = audioFile.readText()
                // The anonymous TypeToken subclass captures List<AudioData>, so Gson builds
                // AudioData objects matched by field names such as song_id.
                val type = object : TypeToken<List<AudioData>>() {}.type
                // Gson returns null for empty content, which is turned into an empty list here.
                gson.fromJson(json, type) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Malformed JSON or an I/O error also gives an empty list, so callers cannot tell a
            // failure from having no record.
            emptyList()
        }
    }

    /**
     * 获取当前播放的音频信息
     *
     * @param context 应用上下文
     * @return 当前播放的音频信息，如果没有则返回null
     */
    fun getCurrentPlayingAudio(context: Context): AudioData? {
        val currentAudio = getCurrentAudio(context)
        // Save writes exactly one entry, so this is that entry, or null when the file is missing
        // or unreadable.
        return currentAudio.firstOrNull()
    }

    /**
     * 检查是否有当前播放的音频
     *
     * @param context 应用上下文
     * @return 如果当前播放音频文件存在返回true，否则返回false
     */
    fun hasCurrentAudio(context: Context): Boolean {
        // Only existence is checked, so this can be true while getCurrentPlayingAudio returns null
        // for a corrupt file.
        return File(context.filesDir, "$DATA_DIR_NAME/$CURRENT_AUDIO_FILE").exists()
    }
}
