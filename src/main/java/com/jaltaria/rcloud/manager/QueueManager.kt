/*
 * Keeps one app-wide song play queue in memory, fills it from cached media items or from a JSON
 * file in the app's files directory, and writes it back to that file on request. Next and previous
 * songs are chosen by the current play mode: wrap-around order, single loop, or a shuffle pool of
 * localIds. Every change to the queue in shuffle mode rebuilds that pool. The play mode is stored
 * in its own settings file and read once when the instance is created. Callers load or add items
 * first, then navigate, then call saveToLocalFile to persist.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.utils.JaltaRiaToast
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QueueManager private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: QueueManager? = null

        fun getInstance(context: Context): QueueManager {
            // Double-checked locking: the first read skips the lock, and the second read inside
            // the lock stops two racing threads from each creating an instance. @Volatile makes
            // the assignment visible to other threads. The application context is kept, not the
            // caller's context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: QueueManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    private val gson = Gson()
    /**
     * The ordered queue, also used as the lock object by the synchronized blocks. After
     * reassignLocalIds, each item's localId equals its index.
     */
    private val queueItems = mutableListOf<QueueItem>()
    private val queueDir = File(context.filesDir, ".RCLOUD_DATA/QUEUE")
    private val queueFile = File(queueDir, "music_data.json")
    private val settingsFile = File(queueDir, "queue_settings.json")

    private var currentPlayMode = PlayMode.SEQUENTIAL
    /**
     * Ids already picked in shuffle mode, capped at twice the queue size. shufflePool holds the
     * ids not yet picked in the current round.
     */
    private val shuffleHistory = mutableListOf<Int>()
    private val shufflePool = mutableListOf<Int>()

    init {
        // The directory must exist before loadPlayMode reads the settings file inside it.
        if (!queueDir.exists()) queueDir.mkdirs()
        loadPlayMode()
    }

    data class QueueItem(
        val localId: Int,
        val route: String,
        val songArtist: String,
        val songId: String,
        val songName: String,
    )

    // 播放模式
    enum class PlayMode {
        SEQUENTIAL,    // 顺序播放（播放到最后一首后回到第一首）
        SHUFFLE,       // 随机播放
        SINGLE_LOOP    // 单曲循环
    }

    // 保存播放模式到设置文件
    private fun savePlayMode() {
        try {
            // Recreates the directory in case it was removed after init.
            if (!queueDir.exists()) queueDir.mkdirs()

            val json = gson.toJson(mapOf("playMode" to currentPlayMode.name))
            settingsFile.writeText(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 按当前顺序重新分配localId
    private fun reassignLocalIds() {
        // Example: inserting at index 1 into ids [0,1,2] gives [0,new,1,2], which is renumbered to
        // [0,1,2,3].
        val reassignedItems = queueItems.mapIndexed { index, item ->
            item.copy(localId = index)
        }
        queueItems.clear()
        queueItems.addAll(reassignedItems)
    }

    // 随机播放逻辑
    private fun initializeShufflePool() {
        shufflePool.clear()
        shuffleHistory.clear()
        // The pool is built from the current localIds, so it must be rebuilt after any
        // renumbering, or it would point at stale ids.
        shufflePool.addAll(queueItems.map { it.localId })
        shufflePool.shuffle()
    }

    // 从随机池中取出一首（不含当前歌曲），池空时重新洗牌
    private fun getRandomSong(currentLocalId: Int): QueueItem? {
        if (queueItems.isEmpty()) return null
        // With one item, the result is that item only if currentLocalId matches it; otherwise it
        // is null.
        if (queueItems.size == 1) return getQueueItemByLocalId(currentLocalId)

        if (shufflePool.isEmpty()) {
            initializeShufflePool()
            if (shufflePool.isEmpty()) return getQueueItemByLocalId(currentLocalId)
        }

        // The current song is removed so it is not picked twice in a row.
        shufflePool.remove(currentLocalId)

        // Example: 3 items, the pool holds only [2], and 2 is current. Removing 2 empties the
        // pool, so it is reshuffled to all three ids minus 2, and the pick comes from 0 or 1.
        if (shufflePool.isEmpty()) {
            initializeShufflePool()
            shufflePool.remove(currentLocalId)
            if (shufflePool.isEmpty()) return getQueueItemByLocalId(currentLocalId)
        }

        val randomLocalId = shufflePool.random()
        val nextSong = getQueueItemByLocalId(randomLocalId)

        if (nextSong != null) {
            shufflePool.remove(randomLocalId)
            shuffleHistory.add(randomLocalId)

            // Example: with 5 items the history keeps at most 10 ids, and the oldest entry is
            // dropped first.
            if (shuffleHistory.size > queueItems.size * 2) {
                shuffleHistory.removeAt(0)
            }
        }

        // If the picked id no longer matches an item, the current song is returned instead of
        // null.
        return nextSong ?: getQueueItemByLocalId(currentLocalId)
    }

    // 获取播放模式
    fun getPlayMode(): PlayMode = currentPlayMode

    // 设置播放模式
    fun setPlayMode(mode: PlayMode) {
        val oldMode = currentPlayMode
        currentPlayMode = mode

        // The pool is rebuilt only when entering shuffle, so setting SHUFFLE again keeps the
        // current round.
        if (mode == PlayMode.SHUFFLE && oldMode != PlayMode.SHUFFLE) {
            initializeShufflePool()
        }

        savePlayMode()
    }

    // 切换播放模式
    fun togglePlayMode(): PlayMode {
        currentPlayMode = when (currentPlayMode) {
            PlayMode.SEQUENTIAL -> PlayMode.SHUFFLE
            PlayMode.SHUFFLE -> PlayMode.SINGLE_LOOP
            PlayMode.SINGLE_LOOP -> PlayMode.SEQUENTIAL
        }

        // Only reached from SEQUENTIAL in this cycle, so each toggle into shuffle starts a fresh
        // round.
        if (currentPlayMode == PlayMode.SHUFFLE) {
            initializeShufflePool()
        }

        savePlayMode()
        return currentPlayMode
    }

    // 加载播放模式
    private fun loadPlayMode() {
        try {
            if (settingsFile.exists()) {
                val json = settingsFile.readText()
                val typeToken = object : TypeToken<Map<String, String>>() {}.type
                val modeMap = gson.fromJson<Map<String, String>>(json, typeToken)
                // A missing key or an unknown mode name falls back to SEQUENTIAL. An unreadable or
                // malformed file is handled by the outer catch.
                val modeStr = modeMap["playMode"] ?: "SEQUENTIAL"

                currentPlayMode = try {
                    PlayMode.valueOf(modeStr)
                } catch (e: Exception) {
                    PlayMode.SEQUENTIAL
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            currentPlayMode = PlayMode.SEQUENTIAL
        }
    }

    // 将缓存中的数据转换并加入内存队列
    fun addToMemoryCache(cacheItems: List<UnifyItem>) {
        // Replaces the whole queue. Each localId is the item's position in cacheItems.
        queueItems.clear()
        cacheItems.forEachIndexed { index, mediaItem ->
            val queueItem = when (mediaItem) {
                is UnifyItem.MediaItem -> {
                    val musicResult = mediaItem.musicSearchResult
                    QueueItem(
                        localId = index,
                        route = musicResult.route.lowercase(),
                        songArtist = musicResult.artistName ?: "",
                        songId = musicResult.songId ?: "",
                        songName = musicResult.songName ?: ""
                    )
                }
                is UnifyItem.CloudMediaItem -> {
                    val cloudItem = (mediaItem as UnifyItem.CloudMediaItem).cloudMusicItem
                    QueueItem(
                        localId = index,
                        route = "cloud",
                        songArtist = cloudItem.ARTIST ?: "",
                        songId = cloudItem.DC_TARGETID.toString(),
                        songName = cloudItem.NAME ?: ""
                    )
                }
                is UnifyItem.CoolmeMediaItem -> {
                    val coolmeItem = mediaItem.coolmeMusicItem
                    QueueItem(
                        localId = index,
                        route = "cool",
                        songArtist = coolmeItem.ARTIST ?: "",
                        songId = coolmeItem.DC_TARGETID.toString(),
                        songName = coolmeItem.NAME ?: ""
                    )
                }
                else -> QueueItem(
                    localId = index,
                    route = "unknown",
                    songArtist = "",
                    songId = "",
                    songName = ""
                )
            }
            queueItems.add(queueItem)
        }

        if (currentPlayMode == PlayMode.SHUFFLE) {
            initializeShufflePool()
        }
    }

    // 从内存缓存中移除所有内容
    fun clearMemoryCache() {
        // Only the in-memory list is emptied. The queue file and the play mode stay as they are.
        queueItems.clear()
    }

    // 从本地队列列表文件中删除所有缓存信息
    suspend fun deleteLocalFile() = withContext(Dispatchers.IO) {
        try {
            // Only the queue file is deleted. The play mode settings file remains.
            if (queueFile.exists()) {
                queueFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 获取当前缓存中的项目数量
    fun getCacheSize(): Int {
        return queueItems.size
    }

    // 获取全部内存缓存中的项目
    fun getMemoryCache(): List<QueueItem> {
        // Returns a snapshot, so callers can iterate while the queue changes.
        synchronized(queueItems) {
            return queueItems.toList()
        }
    }

    // 获取指定集合ID的后一个项目
    fun getNextSong(localId: Int): QueueItem? {
        if (queueItems.isEmpty()) return null
        // Looks up by localId, not by index, then wraps around. Example: the last of 5 items is at
        // index 4, and (4+1)%5 = 0 returns the first.
        val currentIndex = queueItems.indexOfFirst { it.localId == localId }
        // An unknown localId restarts from the first item.
        if (currentIndex == -1) return queueItems.firstOrNull()
        val nextIndex = (currentIndex + 1) % queueItems.size
        return queueItems.getOrNull(nextIndex)
    }

    // 获取下一曲（根据播放模式）
    fun getNextSongByMode(currentLocalId: Int): QueueItem? = synchronized(queueItems) {
        // In shuffle mode, previous and next both draw from the same pool.
        if (queueItems.isEmpty()) return null

        return when (currentPlayMode) {
            PlayMode.SEQUENTIAL -> getNextSong(currentLocalId)
            PlayMode.SHUFFLE -> getRandomSong(currentLocalId)
            PlayMode.SINGLE_LOOP -> getQueueItemByLocalId(currentLocalId)
        }
    }

    // 获取指定集合ID的前一个项目
    fun getPreviousSong(localId: Int): QueueItem? {
        if (queueItems.isEmpty()) return null
        val currentIndex = queueItems.indexOfFirst { it.localId == localId }
        if (currentIndex == -1) return queueItems.lastOrNull()
        // Index 0 wraps around to the last item.
        val prevIndex = if (currentIndex == 0) queueItems.size - 1 else currentIndex - 1
        return queueItems.getOrNull(prevIndex)
    }

    // 获取上一曲（根据播放模式）
    fun getPreviousSongByMode(currentLocalId: Int): QueueItem? = synchronized(queueItems) {
        if (queueItems.isEmpty()) return null

        return when (currentPlayMode) {
            PlayMode.SEQUENTIAL -> getPreviousSong(currentLocalId)
            // Previous in shuffle draws a new random song rather than replaying shuffleHistory.
            PlayMode.SHUFFLE -> getRandomSong(currentLocalId)
            PlayMode.SINGLE_LOOP -> getQueueItemByLocalId(currentLocalId)
        }
    }

    // 获取指定集合ID的项目
    fun getQueueItemByLocalId(localId: Int): QueueItem? {
        return queueItems.firstOrNull { it.localId == localId }
    }

    // 在指定localId的后面插入一个新项目
    fun insertAfterLocalId(afterLocalId: Int?, newItem: QueueItem) {
        // A null id inserts at the front, and an unknown id appends at the end. Any localId
        // carried by newItem is then overwritten by the renumbering.
        if (afterLocalId != null) {
            val index = queueItems.indexOfFirst { it.localId == afterLocalId }
            if (index != -1) {
                queueItems.add(index + 1, newItem)
            } else {
                queueItems.add(newItem)
            }
        } else {
            queueItems.add(0, newItem)
        }

        reassignLocalIds()

        if (currentPlayMode == PlayMode.SHUFFLE) {
            initializeShufflePool()
        }
    }

    // 将歌曲插入本地队列文件中目标项目之后，并同步到内存队列
    fun insertAfterLocalIdAndSongId(context: Context, targetLocalId: Int, targetSongId: String, songId: String, songName: String, songArtist: String, route: String) {
        // Returns at once and does the work on an IO coroutine. The only feedback the caller gets
        // is the toast.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Works from the file rather than from memory. The result then replaces the
                // in-memory queue, so unsaved memory changes are lost.
                val existingList = if (queueFile.exists()) {
                    val json = queueFile.readText()
                    val typeToken = object : TypeToken<List<QueueItem>>() {}.type
                    gson.fromJson<List<QueueItem>>(json, typeToken) ?: emptyList()
                } else {
                    emptyList()
                }.filterNot { it.songId == songId && it.route == route }.toMutableList()  // 排除现有项目

                val newItem = QueueItem(
                    localId = -1,  // 临时ID，后续统一分配
                    route = route,
                    songArtist = songArtist,
                    songId = songId,
                    songName = songName
                )

                // The target is matched by both localId and songId, so a stale localId alone does
                // not pick the wrong row. If no match is found, the new song is appended.
                val targetIndex = existingList.indexOfFirst {
                    it.localId == targetLocalId && it.songId == targetSongId
                }

                if (targetIndex != -1) {
                    val insertIndex = targetIndex + 1
                    if (insertIndex <= existingList.size) {
                        existingList.add(insertIndex, newItem)
                    } else {
                        existingList.add(newItem)
                    }
                } else {
                    existingList.add(newItem)
                }

                // 分配正确的localId
                val finalList = existingList.mapIndexed { index, item ->
                    item.copy(localId = index)
                }

                // The file is written before memory is updated. If the write throws, the memory
                // queue stays unchanged and the failure toast is shown.
                val json = gson.toJson(finalList)
                queueFile.writeText(json)

                synchronized(queueItems) {
                    queueItems.clear()
                    queueItems.addAll(finalList)

                    if (currentPlayMode == PlayMode.SHUFFLE) {
                        initializeShufflePool()
                    }
                }

                // The toast is shown on the main dispatcher because it touches UI.
                CoroutineScope(Dispatchers.Main).launch {
                    JaltaRiaToast.show(context, "成功添加到下一首播放", position = JaltaRiaToast.ToastPosition.BOTTOM)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                CoroutineScope(Dispatchers.Main).launch {
                    JaltaRiaToast.show(context, "添加失败，请重试", position = JaltaRiaToast.ToastPosition.BOTTOM)
                }
            }
        }
    }

    // 获取队列是否为空
    fun isCacheEmpty(): Boolean {
        return queueItems.isEmpty()
    }

    // 从本地队列列表文件中加载所有内容
    suspend fun loadFromLocalFile(): List<QueueItem> = withContext(Dispatchers.IO) {
        // Reads only and never touches memory. Callers pass the result to loadQueueItemsToMemory.
        // Any read or parse error yields an empty list.
        try {
            if (queueFile.exists()) {
                val json = queueFile.readText()
                val typeToken = object : TypeToken<List<QueueItem>>() {}.type
                gson.fromJson<List<QueueItem>>(json, typeToken) ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    // 将指定的缓存项目添加到内存队列中
    fun loadQueueItemsToMemory(queueItems: List<QueueItem>) = synchronized(this.queueItems) {
        this.queueItems.clear()
        this.queueItems.addAll(queueItems)

        if (currentPlayMode == PlayMode.SHUFFLE) {
            initializeShufflePool()
        }
    }

    // 移动缓存中的项目
    fun moveItem(fromIndex: Int, toIndex: Int) {
        synchronized(queueItems) {
            // Out-of-range indices are ignored without error. Example: moving 0 to 2 in [A,B,C]
            // gives [B,C,A] with ids 0, 1, 2.
            if (fromIndex in queueItems.indices && toIndex in queueItems.indices) {
                val item = queueItems.removeAt(fromIndex)
                queueItems.add(toIndex, item)
                reassignLocalIds()
                if (currentPlayMode == PlayMode.SHUFFLE) {
                    initializeShufflePool()
                }
            }
        }
    }

    // 将当前内存队列中的项目同时也保存在本地队列文件中
    suspend fun saveToLocalFile() = withContext(Dispatchers.IO) {
        try {
            // A snapshot is taken under the lock, so JSON encoding and file IO run without holding
            // it. Only IOException is caught here.
            val itemsToSave = synchronized(queueItems) {
                queueItems.toList()
            }
            val json = gson.toJson(itemsToSave)
            queueFile.writeText(json)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
