/*
 * Reads the device's videos from MediaStore on the IO dispatcher and publishes them as date groups
 * and as a folder list through LiveData. currentFolder drives both queries: getLocalVideos filters
 * by its bucket name, and getVideoFolders marks the matching folder. switchFolder sets it and
 * reloads both; forceReloadVideos clears the groups and reloads them; init loads only the folders.
 * Video loads share videoLoadJob: starting one cancels the previous, and the isActive checks stop
 * a cancelled load from posting.
 */
package com.jaltaria.rcloud.photoview.viewmodel

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jaltaria.rcloud.photoview.model.Video
import com.jaltaria.rcloud.photoview.model.VideoFolder
import com.jaltaria.rcloud.photoview.model.VideoGroup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VideoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Written with postValue because the writes come from IO threads.
     */
    private val _videoGroups = MutableLiveData<List<VideoGroup>>()
    val videoGroups: LiveData<List<VideoGroup>> = _videoGroups

    private val _videoFolders = MutableLiveData<List<VideoFolder>>()
    val videoFolders: LiveData<List<VideoFolder>> = _videoFolders

    /**
     * This label selects all videos rather than a bucket. It matches R.string.recent_video and the
     * default selection of VideoFolderAdapter.
     */
    private var currentFolder = "最近视频"

    /**
     * The getter builds a new formatter on each access, so concurrent loads never share one. Its
     * zero-padded fields make newer dates sort higher as strings.
     */
    private val dateFormat get() = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

    /**
     * Only video loads are tracked here, so each new load can cancel the one before.
     */
    private var videoLoadJob: Job? = null

    init {
        // Only the folder list loads here; the video groups load on forceReloadVideos.
        loadVideoFolders()
    }

    /**
     * Formats today shifted back by dayOffset days the same way and compares. A match gives a
     * fixed label for offset 0 or 1; any other case returns the date unchanged.
     */
    private fun formatRelativeDate(date: String, dayOffset: Int): String {
        val targetDay = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -dayOffset) }
        val actualDay = dateFormat.format(targetDay.time)
        return if (date == actualDay) {
            when (dayOffset) {
                0 -> "今天"
                1 -> "昨天"
                else -> date
            }
        } else {
            date
        }
    }

    private fun getLocalVideos(): List<Video> {
        val videos = mutableListOf<Video>()
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
        )

        val selection: String?
        val selectionArgs: Array<String>?
        if (currentFolder == "最近视频") {
            selection = null
            selectionArgs = null
        } else if (currentFolder == "未知文件夹") {
            // Rows with no bucket name are listed under this label by getVideoFolders.
            selection = "(${MediaStore.Video.Media.BUCKET_DISPLAY_NAME} IS NULL OR ${MediaStore.Video.Media.BUCKET_DISPLAY_NAME} = ?)"
            // Matches rows with no bucket name and any bucket literally named this label, the same
            // rows getVideoFolders files under it.
            selectionArgs = arrayOf(currentFolder)
        } else {
            // The bucket name is bound to the placeholder rather than put into the SQL text.
            selection = "${MediaStore.Video.Media.BUCKET_DISPLAY_NAME} = ?"
            selectionArgs = arrayOf(currentFolder)
        }
        // Newest first, and this order carries into each date group.
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

        // A null cursor leaves the list empty.
        getApplication<Application>().contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                videos.add(
                    Video(
                        id = id,
                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                        displayName = cursor.getString(nameColumn) ?: "",
                        dateAdded = cursor.getLong(dateColumn),
                        size = cursor.getLong(sizeColumn),
                        mimeType = cursor.getString(mimeTypeColumn) ?: "",
                        duration = cursor.getLong(durationColumn),
                        width = cursor.getInt(widthColumn),
                        height = cursor.getInt(heightColumn)
                    )
                )
            }
        }
        return videos
    }

    private fun getVideoFolders(): List<VideoFolder> {
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )
        // Newest rows first, so the first key inserted is the bucket of the newest video.
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        // Insertion order is kept, and rows arrive newest first, so each list starts with that
        // bucket's newest video, used as its cover.
        val folderMap = mutableMapOf<String, MutableList<Uri>>()

        getApplication<Application>().contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // Rows without a bucket name are grouped under a fixed label, which getLocalVideos
                // filters for.
                val folderName = cursor.getString(bucketNameColumn) ?: "未知文件夹"
                val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                folderMap.getOrPut(folderName) { mutableListOf() }.add(videoUri)
            }
        }

        val folders = mutableListOf<VideoFolder>()
        // The all-videos entry counts every row, and its cover is the first URI of the first
        // bucket, which is the newest video overall.
        folders.add(
            VideoFolder(
                name = "最近视频",
                path = "",
                videoCount = folderMap.values.sumOf { it.size },
                coverVideo = folderMap.values.firstOrNull()?.firstOrNull(),
                isSelected = currentFolder == "最近视频"
            )
        )
        // For example, buckets A with 3 videos and B with 5 end up in the order all (8), B (5), A
        // (3) after the sort.
        folderMap.forEach { (folderName, uris) ->
            folders.add(
                VideoFolder(
                    name = folderName,
                    path = "",
                    videoCount = uris.size,
                    coverVideo = uris.firstOrNull(),
                    isSelected = currentFolder == folderName
                )
            )
        }
        // "最近视频" holds every video, so it stays first; the sort is stable on a tie.
        return folders.sortedByDescending { it.videoCount }
    }

    /**
     * Groups by formatted day in the order the videos arrive, then sorts the groups newest first
     * by their date string.
     */
    private fun groupVideosByDate(videos: List<Video>): List<VideoGroup> {
        val groupedMap = mutableMapOf<String, MutableList<Video>>()
        videos.forEach { video ->
            val dateStr = dateFormat.format(video.getDateAddedFormatted())
            groupedMap.getOrPut(dateStr) { mutableListOf() }.add(video)
        }
        return groupedMap
            .map { (date, list) -> VideoGroup(date, list) }
            .sortedByDescending { it.date }
            .mapIndexed { index, group ->
                val formattedDate = when (index) {
                    // The newest group gets the today label if it matches today, otherwise it
                    // tries the yesterday label. For example, groups for today, yesterday and
                    // older become today label, yesterday label, raw date; if the newest is from
                    // yesterday, it takes the yesterday label.
                    0 -> formatRelativeDate(group.date, 0).let { if (it == group.date) formatRelativeDate(group.date, 1) else it }
                    1 -> formatRelativeDate(group.date, 1)
                    else -> group.date
                }
                // The label replaces the date string, so group.date is no longer a plain date
                // after this step.
                VideoGroup(formattedDate, group.videos)
            }
    }

    /**
     * 强制重新加载视频（先清空当前列表）
     */
    fun forceReloadVideos() {
        // Cancelling cannot stop a query that is already running; the isActive checks below stop a
        // cancelled load from posting its results.
        videoLoadJob?.cancel()
        videoLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Clears the list first, so observers see an empty state before the new results
                // arrive.
                _videoGroups.postValue(emptyList())
                groupVideosByDate(getLocalVideos()).let { if (isActive) _videoGroups.postValue(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                if (isActive) _videoGroups.postValue(emptyList())
            }
        }
    }

    fun getCurrentFolderName(): String = currentFolder

    /**
     * Not tracked by a job, so each call posts its own result.
     */
    private fun loadVideoFolders() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _videoFolders.postValue(getVideoFolders())
            } catch (e: Exception) {
                e.printStackTrace()
                _videoFolders.postValue(emptyList())
            }
        }
    }

    private fun loadVideos() {
        videoLoadJob?.cancel()
        videoLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                groupVideosByDate(getLocalVideos()).let { if (isActive) _videoGroups.postValue(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                if (isActive) _videoGroups.postValue(emptyList())
            }
        }
    }

    fun switchFolder(folderName: String) {
        // Both loads read currentFolder, so it is set first; the folder list is reloaded to move
        // the selection mark.
        currentFolder = folderName
        // currentFolder is set before both loads because they read it on the IO thread; the folder
        // list is reloaded to move the selection mark.
        loadVideos()
        loadVideoFolders()
    }
}
