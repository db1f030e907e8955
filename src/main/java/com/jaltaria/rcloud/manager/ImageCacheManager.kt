/*
 * Downloads images, shrinks each to fit within 400×400, re-encodes it as JPEG and stores it in a
 * subdirectory of the app cache directory under a key built from the uppercased type and the id. A
 * ConcurrentHashMap is the live index that every lookup reads. A text journal mirrors it with one
 * "type fileName id size" line per entry: new entries are appended, and the whole file is
 * rewritten from memory after deletions or expiry cleanup. Construction replays the journal into
 * memory and then runs the expiry check. That check uses a start time kept in SharedPreferences
 * together with file modification times.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * @class ImageCacheManager
 * @desc 应用级别图片缓存管理器（内存索引优化版）
 * @details 特性：
 *          1. 内存索引，启动后直接使用内存数据，无需查询
 *          2. 索引文件作为日志，新增只追加，删除后从内存重写
 *          3. 使用强哈希文件名，杜绝路径遍历
 *          4. 自动检查缓存有效期，启动时失效清理
 */
class ImageCacheManager private constructor(
  private val context: Context
) {
  companion object {
    /**
     * Volatile lets the unlocked first read in getInstance see an instance that another thread has
     * fully built.
     */
    @Volatile
    private var instance: ImageCacheManager? = null
    /**
     * Preferences key for the epoch-millis time when the first image was cached; an absent value
     * reads as 0, which means no clock is running.
     */
    private const val CACHE_START_TIME_KEY = "cache_start_time"

    /**
     * Double-checked locking: the fast path reads without the lock, and the recheck inside the
     * lock ensures only one instance is built. The application context is kept, and the context
     * passed on later calls is ignored.
     */
    fun getInstance(context: Context): ImageCacheManager {
      return instance ?: synchronized(this) {
        instance ?: ImageCacheManager(context.applicationContext).also {
          instance = it
        }
      }
    }
  }

  private val cacheDir: File = File(context.cacheDir, "image_examplecorp_cache")
  /**
   * The journal sits in the same directory as the image files, so clearAllCache has to skip it by
   * name.
   */
  private val journalFile: File = File(cacheDir, "journal")
  private val httpClient = OkHttpClient.Builder().build()
  /**
   * Key is "TYPE_id" and value is that entry; after startup, lookups use only this map and never
   * scan the directory.
   */
  private val memoryIndex = ConcurrentHashMap<String, CacheIndex>()
  private val isInitializing = AtomicBoolean(false)
  /**
   * Marks keys whose download is in progress; only the presence of a key matters, not its value.
   */
  private val cachingTasks = ConcurrentHashMap<String, Boolean>()
  private val prefs = context.getSharedPreferences("image_cache_prefs", Context.MODE_PRIVATE)

  /**
   * Runs during construction, so the first getInstance call does disk I/O on the caller's thread.
   */
  init {
    initCache()
  }

  // ==================== 初始化与内存索引加载 ====================

  /**
   * @desc 初始化缓存，创建目录并加载索引到内存，检查过期
   */
  private fun initCache() {
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }
    // Loading has to come first, because the expiry check reads memoryIndex to decide whether to
    // start the clock and which files to delete.
    loadIndexToMemory()
    checkAndCleanExpiredCache()
  }

  /**
   * @desc 从journal文件加载索引到内存
   */
  private fun loadIndexToMemory() {
    // With no journal the index stays empty; a read error is swallowed, and lines parsed before it
    // stay in memory.
    if (journalFile.exists()) {
      try {
        // Lines are replayed in order, so a later line with the same key overwrites an earlier
        // one.
        journalFile.forEachLine { line ->
          parseJournalLine(line)
        }
      } catch (e: Exception) {
      }
    }
  }

  /**
   * @desc 解析journal单行数据，添加到内存
   */
  private fun parseJournalLine(line: String) {
    // Lines with fewer than four fields, such as a blank line, are skipped, and fields after the
    // fourth are ignored. Example: "AVATAR ab12 42 10240" gives key "AVATAR_42" with size 10240.
    val parts = line.split(" ", limit = 6)
    if (parts.size >= 4) {
      val type = parts[0]
      val fileName = parts[1]
      val id = parts[2]
      // A non-numeric size becomes 0 and the line is still kept.
      val size = parts[3].toLongOrNull() ?: 0L
      // Built the same way as in cacheImage, so journal entries match later lookups.
      val key = "${type}_${id}"
      memoryIndex[key] = CacheIndex(type, fileName, id, size)
    }
  }

  // ==================== 索引文件操作（只追加） ====================

  /**
   * @desc 追加新记录到索引文件
   */
  private fun appendToJournal(index: CacheIndex) {
    try {
      // Fields are written in the order that parseJournalLine reads them back.
      val line = "${index.type} ${index.fileName} ${index.id} ${index.size}\n"
      // If the append fails, the entry still exists in memory but is missing from the journal
      // until the next rewrite.
      journalFile.appendText(line)
    } catch (e: Exception) {
    }
  }

  /**
   * @desc 从内存重建journal文件（启动时或删除操作后）
   */
  private fun rewriteJournal() {
    try {
      // Truncates the file and then appends every entry; if an error happens partway, a partial
      // journal is left on disk.
      journalFile.writeText("")
      memoryIndex.values.forEach { index ->
        val line = "${index.type} ${index.fileName} ${index.id} ${index.size}\n"
        journalFile.appendText(line)
      }
    } catch (e: Exception) {
    }
  }

  // ==================== 工具方法 ====================

  /**
   * @desc 使用强哈希生成文件名
   */
  private fun generateHashFileName(url: String, type: String, id: String): String {
    // The hash covers the URL, type and id, so the same id with a different URL gets a different
    // file; the result is 64 lowercase hex characters with no path separators.
    val input = "$url|$type|$id"
    val digest = MessageDigest.getInstance("SHA-256")
    val hashBytes = digest.digest(input.toByteArray())
    return "" + hashBytes.joinToString("") { "%02x".format(it) } + ""
  }

  /**
   * @desc 规范化type为大写
   */
  private fun normalizeType(type: String): String {
    // Kotlin's uppercase() is locale-invariant, so "avatar" and "Avatar" map to the same key.
    return type.uppercase()
  }

  // ==================== 缓存有效期管理 ====================

  /**
   * @desc 检查网络连通性
   */
  private suspend fun checkNetwork(): Boolean = withContext(Dispatchers.IO) {
    // Sends a blocking HEAD request on the IO dispatcher; it returns true only for a 2xx response,
    // and any exception gives false.
    try {
      val request = Request.Builder()
        .url("https://www.google.com")
        .head()
        .build()
      val response = httpClient.newCall(request).execute()
      response.close()
      response.isSuccessful
    } catch (e: Exception) {
      false
    }
  }

  /**
   * @desc 检查并清理过期缓存（启动时调用，从内存读取，再改内存，最后重写journal）
   */
  private fun checkAndCleanExpiredCache() {
    try {
      // The setting is in days; 0 or less means entries never expire.
      val imageCacheDays = SettingsManager.cacheExpireTime

      // 如果设置为0，表示永久缓存，不检查过期
      if (imageCacheDays <= 0) {
        return
      }

      // Example: 7 days gives 7 × 86400 × 1000 = 604,800,000 ms.
      val imageCacheExpireTimeMillis = imageCacheDays * 86400 * 1000L
      val currentTime = System.currentTimeMillis()
      val cacheStartTime = prefs.getLong(CACHE_START_TIME_KEY, 0)

      // If no start time is stored, it is set to now when entries already exist; with an empty
      // index it stays unset until cacheImage stores the first image.
      if (cacheStartTime == 0L) {
        if (memoryIndex.isNotEmpty()) {
          prefs.edit().putLong(CACHE_START_TIME_KEY, currentTime).apply()
        }
        return
      }

      // Whole-cache expiry: with a 7-day period and a start on day 0, a launch on day 8 clears
      // everything, including the start key, so the clock restarts with the next image.
      if (cacheStartTime + imageCacheExpireTimeMillis < currentTime) {
        Log.d("ImageCache", "图片缓存已过期，清理所有缓存")
        clearAllCache()
        return
      }

      // 部分过期：从内存读取数据，循环，删除文件和内存记录
      var clearedCount = 0
      val keysToRemove = mutableListOf<String>()

      // Otherwise each file expires based on its lastModified time, which is set when it is
      // written. Entries whose file no longer exists stay in the index.
      memoryIndex.values.forEach { index ->
        val cacheFile = File(cacheDir, index.fileName)
        if (cacheFile.exists()) {
          val createTime = cacheFile.lastModified()
          if (createTime + imageCacheExpireTimeMillis < currentTime) {
            cacheFile.delete()
            keysToRemove.add("${index.type}_${index.id}")
            clearedCount++
          }
        }
      }

      // 循环后，从收集的对象里删除
      keysToRemove.forEach { memoryIndex.remove(it) }

      // 改完后重写journal文件
      if (keysToRemove.isNotEmpty()) {
        // The journal is rewritten only if something was removed.
        rewriteJournal()
        Log.d("ImageCache", "清理了 $clearedCount 个过期图片缓存文件")
      }
    } catch (e: Exception) {
      // Errors are logged and startup goes on with whatever state has been reached.
      Log.e("ImageCache", "检查过期图片缓存时发生错误: ${e.message}", e)
    }
  }

  // ==================== 核心功能 ====================

  /**
   * @desc 缓存图片
   * @param imageUrl 图片URL
   * @param type 图片类型（自动转大写）
   * @param id 图片ID
   * @param onProgress 进度回调
   * @return 缓存路径
   */
  suspend fun cacheImage(
    imageUrl: String,
    type: String,
    id: String,
    onProgress: ((Boolean) -> Unit)? = null
  ): Result<String> = withContext(Dispatchers.IO) {
    // 规范化type为大写
    val normalizedType = normalizeType(type)
    val key = "${normalizedType}_${id}"

    // A hit needs both the entry and its file; an entry with a missing file falls through to a
    // fresh download that replaces the entry. onProgress is not called on a hit.
    memoryIndex[key]?.let { index ->
      val cacheFile = File(cacheDir, index.fileName)
      if (cacheFile.exists()) {
        return@withContext Result.success(cacheFile.absolutePath)
      }
    }

    // putIfAbsent claims the key atomically, so a second concurrent call for the same key gets a
    // failure instead of waiting.
    if (cachingTasks.putIfAbsent(key, true) != null) {
      return@withContext Result.failure(IOException("正在缓存中"))
    }

    cachingTasks[key] = true

    // Every exit path removes the key from cachingTasks so that a later call can try again.
    try {
      val request = Request.Builder().url(imageUrl).build()
      val response = httpClient.newCall(request).execute()

      // Non-2xx responses fail without calling onProgress, and so does an empty body.
      if (!response.isSuccessful) {
        response.close()
        cachingTasks.remove(key)
        return@withContext Result.failure(IOException("下载失败"))
      }

      // The whole body is read into memory before it is compressed.
      val bytes = response.body?.bytes()
      response.close()

      if (bytes == null || bytes.isEmpty()) {
        cachingTasks.remove(key)
        return@withContext Result.failure(IOException("图片数据为空"))
      }

      val compressedBytes = compressImage(bytes)
      // The name depends only on URL, type and id, so caching the same triple again overwrites the
      // same file.
      val fileName = generateHashFileName(imageUrl, normalizedType, id)
      val file = File(cacheDir, fileName)

      FileOutputStream(file).use { fos ->
        fos.write(compressedBytes)
      }

      // The size stored is the compressed byte count, which getSizeByType adds up.
      val index = CacheIndex(normalizedType, fileName, id, compressedBytes.size.toLong())
      memoryIndex[key] = index
      appendToJournal(index)

      // 第一张图片缓存完成，记录缓存开始时间
      if (memoryIndex.size == 1) {
        prefs.edit().putLong(CACHE_START_TIME_KEY, System.currentTimeMillis()).apply()
      }

      cachingTasks.remove(key)
      onProgress?.invoke(true)
      Result.success(file.absolutePath)

    } catch (e: Exception) {
      cachingTasks.remove(key)
      onProgress?.invoke(false)
      Result.failure(e)
    }
  }

  /**
   * @desc 批量缓存图片
   * @param imageList 图片列表 (url, type, id)
   * @param onProgress 进度回调 (current, total)
   * @return Map<key, path>
   */
  suspend fun cacheImages(
    imageList: List<Triple<String, String, String>>,
    onProgress: ((Int, Int) -> Unit)? = null
  ): Result<Map<String, String>> = withContext(Dispatchers.IO) {
    val results = mutableMapOf<String, String>()
    // Keys already in the index are skipped even if their file is gone, and they do not appear in
    // the results.
    val toCache = imageList.filter { (_, type, id) ->
      val key = "${normalizeType(type)}_${id}"
      !memoryIndex.containsKey(key)
    }

    var completed = 0
    // total counts only the images that need downloading: 10 inputs with 4 already cached gives 6.
    val total = toCache.size

    // Downloads run one after another, since each cacheImage call finishes before the next starts.
    toCache.forEach { (url, type, id) ->
      cacheImage(url, type, id) { success ->
        completed++
        if (success) {
          val key = "${normalizeType(type)}_${id}"
          // On success the path is read back from the entry that cacheImage has just stored.
          memoryIndex[key]?.let { index ->
            results[key] = File(cacheDir, index.fileName).absolutePath
          }
        }
        onProgress?.invoke(completed, total)
      }
    }

    // Always succeeds; images that failed are simply missing from the map.
    Result.success(results)
  }

  // ==================== 删除操作 ====================

  /**
   * @desc 删除所有图片缓存
   */
  fun clearAllCache() {
    // Deletes every file except the journal, then clears memory, deletes the journal and removes
    // the start time, so the next image restarts the clock.
    cacheDir.listFiles()?.forEach { file ->
      if (file != journalFile) {
        file.delete()
      }
    }
    memoryIndex.clear()
    journalFile.delete()
    prefs.edit().remove(CACHE_START_TIME_KEY).apply()
  }

  /**
   * @desc 按type删除图片缓存
   * @param type 文件夹类型（自动转大写）
   * @return 删除数量
   */
  fun deleteByType(type: String): Int {
    val normalizedType = normalizeType(type)
    var count = 0
    // Takes a snapshot list first, so removing entries does not change the collection being looped
    // over.
    val keysToRemove = memoryIndex.values
      .filter { it.type == normalizedType }
      .toList()

    keysToRemove.forEach { index ->
      val file = File(cacheDir, index.fileName)
      if (file.exists()) {
        file.delete()
      }
      memoryIndex.remove("${index.type}_${index.id}")
      count++
    }

    // The journal is rewritten even when nothing matched.
    rewriteJournal()
    return count
  }

  /**
   * @desc 按type和id删除指定图片
   * @param type 文件夹类型（自动转大写）
   * @param id 图片ID
   * @return 是否成功
   */
  fun deleteByTypeAndId(type: String, id: String): Boolean {
    val normalizedType = normalizeType(type)
    val key = "${normalizedType}_${id}"
    // An unknown key returns false without touching the disk.
    val index = memoryIndex[key] ?: return false

    val file = File(cacheDir, index.fileName)
    if (file.exists()) {
      // Returns true even if the file was already gone.
      file.delete()
    }
    memoryIndex.remove(key)
    rewriteJournal()
    return true
  }

  // ==================== 查询操作 ====================

  /**
   * @desc 获取指定type的缓存大小
   * @param type 文件夹类型（自动转大写）
   */
  fun getSizeByType(type: String): String {
    val normalizedType = normalizeType(type)
    var totalSize = 0L
    // Adds up the sizes stored in the index, not the sizes on disk.
    memoryIndex.values
      .filter { it.type == normalizedType }
      .forEach { index ->
        totalSize += index.size
      }
    // Example: 1536 bytes gives "1.5KB".
    return formatFileSize(totalSize)
  }

  /**
   * @desc 获取指定type的缓存数量
   * @param type 文件夹类型（自动转大写）
   */
  fun countByType(type: String): Int {
    val normalizedType = normalizeType(type)
    return memoryIndex.values.count { it.type == normalizedType }
  }

  /**
   * @desc 获取缓存索引（通过type和id）
   * @param type 文件夹类型（自动转大写）
   * @param id 图片ID
   * @return 缓存索引，不存在返回null
   */
  fun getCacheIndex(type: String, id: String): CacheIndex? {
    val normalizedType = normalizeType(type)
    val key = "${normalizedType}_${id}"
    // An entry can exist while its file is missing; getCacheFilePath also checks the file.
    return memoryIndex[key]
  }

  /**
   * @desc 获取缓存文件路径（通过type和id）
   * @param type 文件夹类型（自动转大写）
   * @param id 图片ID
   * @return 缓存文件路径，不存在返回null
   */
  fun getCacheFilePath(type: String, id: String): String? {
    val index = getCacheIndex(type, id) ?: return null
    val file = File(cacheDir, index.fileName)
    // Null when either the entry or the file is missing.
    return if (file.exists()) file.absolutePath else null
  }

  // ==================== 工具方法 ====================

  private fun calculateSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
    // Doubles the power-of-two factor while both halves stay at or above the target. Example:
    // 3000×2000 with target 400 gives 1 → 2 → 4, then 375 < 400 stops it, so the image decodes at
    // 750×500.
    var inSampleSize = 1
    if (height > reqHeight || width > reqWidth) {
      val halfHeight = height / 2
      val halfWidth = width / 2
      while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
        inSampleSize *= 2
      }
    }
    return inSampleSize
  }

  private fun compressImage(bytes: ByteArray): ByteArray {
    val options = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }
    // With inJustDecodeBounds set, only the dimensions are read and no pixels are decoded.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

    val sampleSize = calculateSampleSize(
      width = options.outWidth,
      height = options.outHeight,
      reqWidth = 400,
      reqHeight = 400
    )

    options.inJustDecodeBounds = false
    options.inSampleSize = sampleSize

    // If the data cannot be decoded, the original bytes are stored unchanged.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return bytes

    val targetSize = 400
    // Keeps the aspect ratio: 750×500 gives scale min(0.533, 0.8) = 0.533, so the result is
    // 400×266.
    val finalBitmap = if (bitmap.width > targetSize || bitmap.height > targetSize) {
      val scale = minOf(
        targetSize.toFloat() / bitmap.width,
        targetSize.toFloat() / bitmap.height
      )
      val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
      scaledBitmap
    } else {
      bitmap
    }

    val result = compressToByteArray(finalBitmap)
    // Both bitmaps are recycled only after the bytes have been produced.
    bitmap.recycle()
    finalBitmap.recycle()
    return result
  }

  private fun compressToByteArray(bitmap: Bitmap): ByteArray {
    val stream = ByteArrayOutputStream()
    // Always JPEG at quality 85, and JPEG keeps no alpha channel.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
    return stream.toByteArray()
  }

  private fun formatFileSize(bytes: Long): String {
    return when {
      // Steps are powers of 1024; String.format uses the default locale, so the decimal separator
      // can vary.
      bytes < 1024 -> "${bytes}B"
      bytes < 1024 * 1024 -> String.format("%.1fKB", bytes / 1024.0)
      bytes < 1024 * 1024 * 1024 -> String.format("%.1fMB", bytes / (1024.0 * 1024.0))
      else -> String.format("%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0))
    }
  }
}
