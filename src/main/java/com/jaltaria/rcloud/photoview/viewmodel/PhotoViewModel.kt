/*
 * Reads images from the device's MediaStore on IO coroutines and publishes them through LiveData
 * in two forms: per-folder summaries for a folder picker, and date-grouped photo lists for the
 * selected folder. currentFolder drives both the query filter in getLocalPhotos and the isSelected
 * flag in getPhotoFolders, so switchFolder sets it before relaunching both loads. Each photo load
 * takes a new generation number under the _photoGroups lock, and postPhotoGroupsIfLatest drops
 * results from any load that a later one has superseded. Construction only starts the folder load;
 * photo loading waits for loadPhotos, refreshPhotos, forceReloadPhotos or switchFolder.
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
import com.jaltaria.rcloud.photoview.model.Photo
import com.jaltaria.rcloud.photoview.model.PhotoFolder
import com.jaltaria.rcloud.photoview.model.PhotoGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PhotoViewModel(application: Application) : AndroidViewModel(application) {

    private val _photoGroups = MutableLiveData<List<PhotoGroup>>()
    val photoGroups: LiveData<List<PhotoGroup>> = _photoGroups

    private val _photoFolders = MutableLiveData<List<PhotoFolder>>()
    val photoFolders: LiveData<List<PhotoFolder>> = _photoFolders

    /**
     * Posted true when a photo load starts and false in its finally block, so it is reset even
     * when the query throws.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Holds "最近照片" for all non-SVG images, "未知文件夹" for rows without a bucket name, or a bucket
     * display name. It is written by switchFolder and read inside IO coroutines.
     */
    private var currentFolder = "最近照片"

    /**
     * Shared by formatRelativeDate and groupPhotosByDate, which can run on different IO threads at
     * once; SimpleDateFormat keeps mutable state, so every use locks on it. The fixed-width,
     * zero-padded fields make string order follow date order.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
    private val calendar = Calendar.getInstance()

    // Incremented for each loadPhotos or forceReloadPhotos call; guarded by _photoGroups.
    private var photoLoadGeneration = 0

    init {
        loadPhotoFolders()
    }

    /**
     * Returns "今天" or "昨天" only when dayOffset is 0 or 1 and date equals the formatted day that
     * lies dayOffset days before now; any other case returns date unchanged. For example,
     * dayOffset 1 with yesterday's string gives "昨天", and dayOffset 2 always gives date back.
     */
    private fun formatRelativeDate(date: String, dayOffset: Int): String {
        val today = Calendar.getInstance()
        val targetDay = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -dayOffset) }
        val actualDay = synchronized(dateFormat) { dateFormat.format(targetDay.time) }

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

    /**
     * Blocking MediaStore query for currentFolder, newest first, mapping each row to a Photo whose
     * URI is the images collection URI plus the row's _ID. A null cursor yields an empty list;
     * callers run it on Dispatchers.IO.
     */
    private fun getLocalPhotos(): List<Photo> {
        val photos = mutableListOf<Photo>()
        val context = getApplication<Application>()

        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME // 添加文件夹名称字段
        )

        // 构建查询条件：根据选中的文件夹过滤
        val selection: String
        val selectionArgs: Array<String>?

        if (currentFolder == "最近照片") {
            // 最近照片：加载所有照片，排除 SVG
            selection = "${MediaStore.Images.Media.MIME_TYPE} NOT LIKE 'image/svg%'"
            // The filter has no placeholder, so no arguments are bound.
            selectionArgs = null
        } else if (currentFolder == "未知文件夹") {
            // Rows with no bucket name are listed under this label by getPhotoFolders.
            selection = "(${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} IS NULL OR ${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?) AND ${MediaStore.Images.Media.MIME_TYPE} NOT LIKE 'image/svg%'"
            // The label is bound as the argument, so a bucket actually named "未知文件夹" is matched
            // along with null buckets.
            selectionArgs = arrayOf(currentFolder)
        } else {
            // 特定文件夹：只加载该文件夹的照片
            selection = "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ? AND ${MediaStore.Images.Media.MIME_TYPE} NOT LIKE 'image/svg%'"
            selectionArgs = arrayOf(currentFolder)
        }

        // Newest-first order carries through grouping, since groupPhotosByDate appends photos in
        // input order and keeps each group's list as built.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            // getColumnIndexOrThrow throws if a column is absent; the exception reaches the catch
            // in loadPhotos or forceReloadPhotos, which publishes an empty list.
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn)
                // MediaStore stores DATE_ADDED as seconds since the epoch.
                val date = cursor.getLong(dateColumn)
                val size = cursor.getLong(sizeColumn)
                val mimeType = cursor.getString(mimeTypeColumn)
                val width = cursor.getInt(widthColumn)
                val height = cursor.getInt(heightColumn)

                // 构建图片URI
                val photoUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )

                photos.add(
                    Photo(
                        id = id,
                        uri = photoUri,
                        displayName = name,
                        dateAdded = date,
                        size = size,
                        mimeType = mimeType,
                        width = width,
                        height = height
                    )
                )
            }
        }

        return photos
    }

    /**
     * Scans all non-SVG images once, groups their URIs by bucket name (null becomes "未知文件夹"), then
     * adds a "最近照片" entry whose count is the sum of all buckets. Sorting by count puts that entry
     * first: its total is never smaller than any bucket, and the stable sort keeps it ahead on a
     * tie. Example: buckets of 30 and 12 photos give entries of 42, 30, 12.
     */
    private fun getPhotoFolders(): List<PhotoFolder> {
        val folders = mutableListOf<PhotoFolder>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE
        )

        val selection = "${MediaStore.Images.Media.MIME_TYPE} NOT LIKE 'image/svg%'"
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        // mutableMapOf keeps insertion order, so buckets are ordered by their newest photo and
        // each URI list is newest first.
        val folderMap = mutableMapOf<String, MutableList<Uri>>()

        getApplication<Application>().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            null,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val folderName = cursor.getString(bucketNameColumn) ?: "未知文件夹"
                val photoUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )

                folderMap.getOrPut(folderName) { mutableListOf() }.add(photoUri)
            }
        }

        // 添加"最近照片"文件夹
        val totalPhotos = folderMap.values.sumOf { it.size }
        // The first URI of the first bucket is the newest image overall; null when there are no
        // images.
        val thumbnailUri = folderMap.values.firstOrNull()?.firstOrNull()
        folders.add(
            PhotoFolder(
                name = "最近照片",
                path = "",
                photoCount = totalPhotos,
                coverPhoto = thumbnailUri,
                isSelected = currentFolder == "最近照片"
            )
        )

        // 添加其他文件夹
        folderMap.forEach { (folderName, uris) ->
            val thumbnailUri = uris.firstOrNull()
            // isSelected reflects currentFolder at query time, which is why switchFolder reloads
            // the folders after changing it.
            folders.add(
                PhotoFolder(
                    name = folderName,
                    path = "",
                    photoCount = uris.size,
                    coverPhoto = thumbnailUri,
                    isSelected = currentFolder == folderName
                )
            )
        }

        return folders.sortedByDescending { it.photoCount }
    }

    /**
     * Keys each photo by its dateFormat string, sorts the groups by that string descending, and
     * then replaces the labels of the first two groups. After this step the original date string
     * of a relabelled group is no longer kept.
     */
    private fun groupPhotosByDate(photos: List<Photo>): List<PhotoGroup> {
        val groupedMap = mutableMapOf<String, MutableList<Photo>>()

        photos.forEach { photo ->
            val dateStr = synchronized(dateFormat) { dateFormat.format(photo.getDateAddedFormatted()) }
            groupedMap.getOrPut(dateStr) { mutableListOf() }.add(photo)
        }

        // 转换为PhotoGroup列表，按日期降序排列
        return groupedMap
            .map { (date, photosList) ->
                PhotoGroup(date, photosList)
            }
            .sortedByDescending { it.date }
            .mapIndexed { index, group ->
                // 格式化日期显示
                val formattedDate = when (index) {
                    // Only the first two groups are checked. Group 0 becomes "今天" if it is today's
                    // date, or "昨天" if it is yesterday's; group 1 becomes "昨天" only if it is
                    // yesterday's date; every other group keeps its date string.
                    0 -> formatRelativeDate(group.date, 0).let { if (it == group.date) formatRelativeDate(group.date, 1) else it }
                    1 -> formatRelativeDate(group.date, 1)
                    else -> group.date
                }
                // The rebuilt group keeps the same photo list object and only swaps the label.
                PhotoGroup(formattedDate, group.photos)
            }
    }

    /**
     * 强制重新加载图片（先清空当前列表）
     */
    fun forceReloadPhotos() {
        // The generation is taken on the calling thread before launch, so the order of calls, not
        // of coroutine start, decides which result wins.
        val generation = synchronized(_photoGroups) { ++photoLoadGeneration }
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                // Observers see an empty list for the whole reload; loadPhotos instead keeps the
                // old groups visible until the new ones arrive.
                _photoGroups.postValue(emptyList())

                val allPhotos = getLocalPhotos()
                val groupedPhotos = groupPhotosByDate(allPhotos)

                postPhotoGroupsIfLatest(generation, groupedPhotos)
            } catch (e: Exception) {
                e.printStackTrace()
                // Even the empty fallback goes through the generation check, so a failed stale
                // load cannot wipe a newer result.
                postPhotoGroupsIfLatest(generation, emptyList())
            } finally {
                _isLoading.postValue(false)
            }
        }
    }

    /**
     * 获取当前选中的文件夹名称
     */
    fun getCurrentFolderName(): String = currentFolder

    /**
     * Has no generation check: each call posts its own result or, on failure, an empty list.
     */
    fun loadPhotoFolders() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val folders = getPhotoFolders()
                _photoFolders.postValue(folders)
            } catch (e: Exception) {
                e.printStackTrace()
                _photoFolders.postValue(emptyList())
            }
        }
    }

    fun loadPhotos() {
        // Same generation scheme as forceReloadPhotos, but it does not clear the current groups
        // first.
        val generation = synchronized(_photoGroups) { ++photoLoadGeneration }
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                val allPhotos = getLocalPhotos()
                val groupedPhotos = groupPhotosByDate(allPhotos)
                postPhotoGroupsIfLatest(generation, groupedPhotos)
            } catch (e: Exception) {
                e.printStackTrace()
                postPhotoGroupsIfLatest(generation, emptyList())
            } finally {
                _isLoading.postValue(false)
            }
        }
    }

    /**
     * The comparison and post happen under the same lock as the increment. Example: loadPhotos
     * takes generation 3, then switchFolder takes 4; if load 3 finishes last, it sees 4 and its
     * groups are discarded.
     */
    private fun postPhotoGroupsIfLatest(generation: Int, groups: List<PhotoGroup>) {
        synchronized(_photoGroups) {
            if (generation == photoLoadGeneration) {
                _photoGroups.postValue(groups)
            }
        }
    }

    /**
     * Reruns the query for the current folder, picking up images added since the last load.
     */
    fun refreshPhotos() {
        loadPhotos()
    }

    /**
     * currentFolder must be set before both launches, because both coroutines read it when they
     * run. A name that matches no bucket gives an empty photo list.
     */
    fun switchFolder(folderName: String) {
        currentFolder = folderName
        // 切换文件夹时直接重新加载
        loadPhotos()

        // 更新文件夹列表的选中状态
        loadPhotoFolders()
    }
}
