/*
 * Builds a right-side panel that shows how much storage the song cache, the cover cache and the
 * downloads use, and offers actions that clear them. openPanel inflates the layout, stores the
 * panel view in a shared field and fills two RecyclerViews. The usage list starts with placeholder
 * rows, which a background coroutine replaces with computed counts and sizes. The management list
 * runs each clear on an IO coroutine and then calls refreshCacheUsage, which rebuilds the usage
 * list only while the stored panel view is non-null; the close button resets it to null.
 */
package com.jaltaria.rcloud.container.site

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.model.SettingItem
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.JaltaRiaToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The singleton keeps a View in currentPanelView, which lint reports as a static field leak; this
 * annotation turns that check off for the whole object.
 */
@SuppressLint("StaticFieldLeak")
object DataAndCaching {

    /**
     * 缓存当前面板视图的引用，用于缓存状态刷新时无需重新打开面板
     */
    private var currentPanelView: View? = null

    /**
     * 格式化文件大小
     */
    private fun formatFileSize(bytes: Long): String {
        // Picks the largest unit that keeps the value at 1 or more and prints one decimal. For
        // example, 1023 gives "1023B", 1536 gives "1.5KB" and 5242880 gives "5.0MB".
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1fMB".format(bytes / (1024.0 * 1024))
            else -> "%.1fGB".format(bytes / (1024.0 * 1024 * 1024))
        }
    }

    /**
     * 格式化总大小（合并显示）
     */
    private fun formatTotalSize(coolSize: String, cloudSize: String): String {
        // Joins two sizes that are already formatted, with the cool size first. For example,
        // "1.2MB" and "300.0KB" give "1.2MB + 300.0KB".
        return "$coolSize + $cloudSize"
    }

    /**
     * Matches on the row's title text, so each branch fires only while these literals match the
     * titles built in initCacheUsageList and loadCacheUsageData exactly.
     */
    fun handleCacheItemClick(item: SettingItem, context: Context) {
        when (item.title) {
            "歌曲缓存用量" -> {

            }
            "下载用量" -> {

            }
        }
    }

    /**
     * Matches on the literal titles from initManagementList. Each clear starts a new
     * CoroutineScope that no lifecycle owns, so it finishes even if the panel closes first. In
     * that case the refresh after it finds no panel and does nothing.
     */
    private fun handleManagementClick(item: SettingItem, context: Context) {
        when (item.title) {
            "清理歌曲缓存" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val musicCache = MusicDiskCache.getInstance(context)
                        // Counts are read before clearing, so an empty cache shows the "nothing to
                        // clear" toast and skips both clearAllCache and the refresh.
                        val (coolCount, cloudCount) = musicCache.getCachedCount()
                        
                        if (coolCount == 0 && cloudCount == 0) {
                            withContext(Dispatchers.Main) {
                                JaltaRiaToast.show(context, "暂无缓存可清理", position = JaltaRiaToast.ToastPosition.BOTTOM)
                            }
                            return@launch
                        }
                        
                        // 清理所有缓存
                        musicCache.clearAllCache()
                        // The refresh and the toast both touch the UI, so they run on the main
                        // dispatcher after the IO work has finished.
                        withContext(Dispatchers.Main) {
                            // 刷新主面板缓存用量（无需重新打开面板）
                            refreshCacheUsage(context)
                            
                            JaltaRiaToast.show(context, "歌曲缓存已清理", position = JaltaRiaToast.ToastPosition.BOTTOM)
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            JaltaRiaToast.show(context, "清理失败", position = JaltaRiaToast.ToastPosition.BOTTOM)
                        }
                    }
                }
            }
            "清理封面缓存" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val imageCache = ImageCacheManager.getInstance(context)
                        // The cover cache is counted per type string, with "cool" and "cloud" as
                        // separate queries. The empty check below needs both of them to be zero.
                        val coolCount = imageCache.countByType("cool")
                        val cloudCount = imageCache.countByType("cloud")

                        if (coolCount == 0 && cloudCount == 0) {
                            withContext(Dispatchers.Main) {
                                JaltaRiaToast.show(context, "暂无缓存可清理", position = JaltaRiaToast.ToastPosition.BOTTOM)
                            }
                            return@launch
                        }

                        // 清理所有缓存
                        imageCache.clearAllCache()
                        withContext(Dispatchers.Main) {
                            // 刷新主面板缓存用量（无需重新打开面板）
                            refreshCacheUsage(context)

                            JaltaRiaToast.show(context, "封面缓存已清理", position = JaltaRiaToast.ToastPosition.BOTTOM)
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            JaltaRiaToast.show(context, "清理失败", position = JaltaRiaToast.ToastPosition.BOTTOM)
                        }
                    }
                }
            }
            "删除所有下载" -> {

            }
        }
    }

    /**
     * Called both when the panel opens and on every refresh. Each call installs a new adapter with
     * "正在计算..." placeholders, so during a refresh the rows briefly fall back to placeholders until
     * the loader finishes.
     */
    private fun initCacheUsageList(view: View, context: Context) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_view0)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val items = listOf(
            SettingItem(
                title = "歌曲缓存用量",
                subtitle = "正在计算...",
                rightText = null
            ),
            SettingItem(
                title = "封面缓存用量",
                subtitle = "正在计算...",
                rightText = null
            ),
            SettingItem(
                title = "下载用量",
                subtitle = "正在计算...",
                rightText = null
            )
        )

        // This adapter is passed to the loader, but the loader shows its results by setting a new
        // adapter on the same RecyclerView, not by updating this one.
        val adapter = CacheUsageAdapter(items) { item -> handleCacheItemClick(item, context) }
        recyclerView.adapter = adapter

        // 加载真实数据
        loadCacheUsageData(adapter, context, recyclerView)
    }

    /**
     * Builds the fixed action rows, all with displayMode 1. Nothing loads asynchronously here, so
     * the adapter is final as soon as it is set.
     */
    private fun initManagementList(view: View, context: Context) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list_view1)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val items = listOf(
            SettingItem(
                title = "清理歌曲缓存",
                subtitle = "请谨慎清理",
                rightText = null,
                displayMode = 1
            ),
            SettingItem(
                title = "清理封面缓存",
                subtitle = "请谨慎清理",
                rightText = null,
                displayMode = 1
            ),
            SettingItem(
                title = "删除所有下载",
                subtitle = "请谨慎清理",
                rightText = null,
                displayMode = 1
            )
        )

        recyclerView.adapter = CacheUsageAdapter(items) { item -> handleManagementClick(item, context) }
    }

    /**
     * 加载缓存用量数据
     * @param context 上下文
     * @param recyclerView RecyclerView实例，用于更新适配器
     */
    private fun loadCacheUsageData(adapter: CacheUsageAdapter, context: Context, recyclerView: RecyclerView) {
        // The cache and download records are read off the main thread. The three sections run one
        // after another in a single try, so they share one error path.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. 获取歌曲缓存数据
                val musicCache = MusicDiskCache.getInstance(context)
                val (coolCount, cloudCount) = musicCache.getCachedCount()
                // MusicDiskCache formats these sizes itself. Only the download sizes below pass
                // through formatFileSize.
                val (coolSize, cloudSize) = musicCache.getCachedSizeFormatted()
                val musicTotalCount = coolCount + cloudCount
                // Both counts are always shown, even when zero, for example "cool: 3, cloud: 0".
                val musicCountText = "cool: $coolCount, cloud: $cloudCount"
                // When both counts are zero, the joined sizes are replaced with "暂无缓存". The same
                // rule applies to covers below.
                val musicSizeText = if (coolCount <= 0 && cloudCount <= 0) {
                    "暂无缓存"
                } else {
                    formatTotalSize(coolSize, cloudSize)
                }

                // 2. 获取封面缓存数据
                val imageCache = ImageCacheManager.getInstance(context)
                val coverCoolCount = imageCache.countByType("cool")
                val coverCloudCount = imageCache.countByType("cloud")
                val coverCoolSize: String = imageCache.getSizeByType("cool")
                val coverCloudSize: String = imageCache.getSizeByType("cloud")
                val coverCountText = "cool: $coverCoolCount, cloud: $coverCloudCount"
                val coverSizeText = if (coverCoolCount <= 0 && coverCloudCount <= 0) {
                    "暂无缓存"
                } else {
                    formatTotalSize(coverCoolSize, coverCloudSize)
                }

                // 3. 获取下载数据
                val downloadRecords = MusicDownloader.getAllDownloadRecords(context)
                // Routes are matched without regard to case, so "Cool" counts as cool. A record
                // whose route is neither value is left out of every count and size.
                val coolDownloads = downloadRecords.filter { it.route.equals("cool", ignoreCase = true) }
                val cloudDownloads = downloadRecords.filter { it.route.equals("cloud", ignoreCase = true) }
                val coolDownloadCount: Int = coolDownloads.size
                val cloudDownloadCount: Int = cloudDownloads.size
                // 计算真实存在的下载的总大小
                val coolDownloadSize = coolDownloads.filter { it.fileExists }.sumOf { it.fileSize }
                val cloudDownloadSize = cloudDownloads.filter { it.fileExists }.sumOf { it.fileSize }
                val downloadTotalCount = coolDownloadCount + cloudDownloadCount
                // When no download records exist, the count text and the size text each get their
                // own placeholder instead of zero values.
                val downloadCountText = if (downloadTotalCount > 0) {
                    "cool: $coolDownloadCount, cloud: $cloudDownloadCount"
                } else {
                    "暂无下载歌曲"
                }
                val downloadSizeText = if (downloadTotalCount > 0) {
                    formatTotalSize(
                        formatFileSize(coolDownloadSize),
                        formatFileSize(cloudDownloadSize)
                    )
                } else {
                    "暂无下载"
                }

                // 4. 更新UI
                val items = listOf(
                    SettingItem(
                        title = "歌曲缓存用量",
                        subtitle = musicCountText,
                        rightText = musicSizeText,
                        displayMode = 2
                    ),
                    SettingItem(
                        title = "封面缓存用量",
                        subtitle = coverCountText,
                        rightText = coverSizeText,
                        displayMode = 2
                    ),
                    SettingItem(
                        title = "下载用量",
                        subtitle = downloadCountText,
                        rightText = downloadSizeText,
                        displayMode = 2
                    )
                )

                // The adapter is swapped on the main thread on the captured RecyclerView. If the
                // panel has closed in the meantime, this updates a view that is no longer shown.
                withContext(Dispatchers.Main) {
                    recyclerView.adapter = CacheUsageAdapter(items) { item -> handleCacheItemClick(item, context) }
                }

            } catch (e: Exception) {
                // 异常时显示错误信息
                withContext(Dispatchers.Main) {
                    // A failure in any of the three sections throws away every result, so all
                    // three rows show the failure text even if only one source failed.
                    val errorItems = listOf(
                        SettingItem(
                            title = "歌曲缓存用量",
                            subtitle = "数据加载失败",
                            rightText = null
                        ),
                        SettingItem(
                            title = "封面缓存用量",
                            subtitle = "数据加载失败",
                            rightText = null
                        ),
                        SettingItem(
                            title = "下载用量",
                            subtitle = "数据加载失败",
                            rightText = null
                        )
                    )
                    recyclerView.adapter = CacheUsageAdapter(errorItems) { item -> handleCacheItemClick(item, context) }
                }
            }
        }
    }

    /**
     * Shows the layout as a right-side tips dialog with a transparent card, no stroke and zero
     * margins. The callback runs with the inflated view and wires up the close button and both
     * lists.
     */
    fun openPanel(context: Context) {
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.data_and_caching) { panelView ->
                // 缓存当前面板视图引用，供 refreshCacheUsage() 刷新时使用
                currentPanelView = panelView

                // The close button is optional in the layout; without it, nothing here sets up a
                // way to close the panel.
                val endClose = panelView.findViewById<View>(R.id.end_close)
                if (endClose != null) {
                    endClose.setOnClickListener {
                        HapticFeedbackHelper.performKeyboardTap(endClose)
                        // 清除缓存的面板视图引用
                        currentPanelView = null
                        // The view reference is cleared before the dismiss, so a cache clear that
                        // finishes later does not rebuild lists on the closed panel.
                        TipsOverlayManager.dismiss()
                    }
                }
                InsetsApplyUtil.applyStatusBarInsetsToMarginTop(panelView.findViewById(R.id.top_content))
                // Both lists look up their RecyclerViews in panelView, so they can only be set up
                // inside this callback, after inflation.
                initCacheUsageList(panelView, context)
                initManagementList(panelView, context)
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }

    /**
     * 刷新缓存用量面板
     * 当缓存状态发生变化时（如清理缓存后），调用此方法刷新缓存用量显示
     * 
     * @param context 上下文
     */
    fun refreshCacheUsage(context: Context) {
        // 如果面板已打开，则重新初始化缓存用量列表
        currentPanelView?.let { panelView ->
            initCacheUsageList(panelView, context)
        }
    }
}
