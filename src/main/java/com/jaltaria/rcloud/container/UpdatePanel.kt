/*
 * Shows a full-screen panel that slides in from the right, fetches the latest "android" version,
 * shows the version change and release notes, and downloads or installs the APK. Loading runs
 * openPanel → loadUpdateContent → applyLatestVersion, which stores the URL and version, then posts
 * showLatestVersionInfo to the UI thread, which runs checkDownloadedFile. A download-button click
 * installs when downloadedFile is set, otherwise it calls startDownload. Because this is a
 * singleton object, its four fields are shared by every panel opening and keep their values
 * between openings until overwritten.
 */
package com.jaltaria.rcloud.container

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.manager.AppUpdateManager
import com.jaltaria.rcloud.model.AppVersion
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.utils.AppUpdateDownloader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.launch
import java.io.File

/**
 * 更新面板类
 * 用于显示应用更新信息并管理下载过程
 * @property isDownloading 标记是否正在下载
 * @property downloadUrl 存储下载链接
 * @property newVersion 存储新版本号
 * @property downloadedFile 存储已下载的文件
 */
object UpdatePanel {
    /**
     * Set before a download is launched and cleared on success, on error and in the coroutine's
     * finally block; while it is true, startDownload returns at once, so repeated clicks start
     * only one download.
     */
    private var isDownloading = false
    /**
     * Taken from the fetched AppVersion; until a version has loaded, startDownload refuses to run
     * because this is null or empty.
     */
    private var downloadUrl: String? = null
    /**
     * Forms the APK file name "<app label>_<newVersion>.apk"; checkDownloadedFile returns early
     * while it is null.
     */
    private var newVersion: String? = null
    /**
     * When non-null, the next download-button click installs this file instead of downloading;
     * checkDownloadedFile sets or clears it each time version info loads.
     */
    private var downloadedFile: File? = null

    /**
     * 打开更新面板
     * @param context 上下文
     * @param isPermanent 是否为常驻面板
     * 配置面板布局、事件监听和UI元素
     */
    fun openPanel(context: Context, isPermanent: Boolean = false) {
        // With isPermanent true, the panel cannot be cancelled, right-swipe dismiss is off, and
        // the close button is hidden and ignores clicks, so none of these controls can close it.
        TipsDialogBuilder(context).apply {
            setTipsStrokeWidth(0)
            setIgnoreSystemBarsInsets(true)
            setControlStatusBar(true)
            setRightTranslateOnlyEnabled(true)
            setTipsCardBackgroundColor(android.R.color.transparent)  // 透明背景
            setTipsStrokeColor(android.R.color.transparent)  // 透明边框
            setLayoutMargin(0, 0, 0, 0)  // 无边距
            setCancelable(!isPermanent)
            setRightSwipeDismissDisabled(isPermanent)
            
            // 设置布局和事件
            setView(R.layout.panel_update) { contentView ->
                
                // 标题关闭：关闭弹窗（常驻面板点击不关闭）
                contentView.findViewById<View>(R.id.end_close)?.setOnClickListener {
                    // The guard also covers the click path, in addition to hiding the button
                    // below, so a permanent panel never dismisses from this button.
                    if (!isPermanent) {
                        HapticFeedbackHelper.performKeyboardTap(it)
                        TipsOverlayManager.dismiss()
                    }
                }
                
                // 常驻面板时隐藏关闭按钮
                contentView.findViewById<View>(R.id.end_close)?.visibility = if (isPermanent) View.GONE else View.VISIBLE

                // 应用状态栏高度
                val topContent: View = contentView.findViewById(R.id.top_content)
                InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topContent)
                
                // 获取最新版本信息
                loadUpdateContent(
                    context,
                    contentView.findViewById(R.id.tv_update_content),
                    contentView.findViewById(R.id.tv_download_text),
                    contentView.findViewById(R.id.tv_download_progress)
                )
                
                // 下载按钮点击事件
                contentView.findViewById<View>(R.id.btn_download)?.setOnClickListener { view ->
                    handleDownloadClick(view, context, contentView)
                }
            }
            
            // 从右边滑入
            setPosition(TipsDialogPosition.RIGHT)
            // Version info loads asynchronously from inside the view callback, so the panel may
            // show before the release notes and button text are filled in.
            show()
        }
    }

    /**
     * 处理下载按钮点击
     * @param v 点击视图
     * @param context 上下文
     * @param contentView 内容视图
     * 根据下载状态进行不同的操作：
     * 1. 如果已下载文件存在，则安装APK
     * 2. 如果正在下载，则忽略点击
     * 3. 其他情况开始下载
     */
    @JvmStatic fun handleDownloadClick(v: View, context: Context, contentView: View) {
        // There is no isDownloading check here; startDownload holds that guard and returns on a
        // click made mid-download.
        HapticFeedbackHelper.performKeyboardTap(v)
        val downloadProgress = contentView.findViewById<TextView>(R.id.tv_download_progress)
        val downloadText = contentView.findViewById<TextView>(R.id.tv_download_text)
        
        // A file found by checkDownloadedFile or stored by a successful download goes straight to
        // installation without downloading again.
        if (downloadedFile != null) {
            // 文件已下载，安装
            installApk(context, downloadedFile!!)
        } else {
            // 开始下载
            startDownload(context, v, downloadProgress, downloadText)
        }
    }

    /**
     * 将版本信息展示到 UI
     */
    private fun applyLatestVersion(
        currentVersion: String,
        context: Context,
        tvUpdateContent: TextView?,
        downloadText: TextView?,
        downloadProgress: TextView?,
        version: AppVersion
    ) {
        // The fields are stored before posting to the UI thread, so they are set even when the
        // context is not an Activity and the UI update is skipped.
        downloadUrl = version.downloadUrl
        newVersion = version.versionName
        // For example, current "1.2.0" and fetched "1.3.0" give "1.2.0 -> 1.3.0", a blank line,
        // then the release notes.
        val updateContentText = "$currentVersion -> ${version.versionName}\n\n${version.updateContent}"
        (context as? Activity)?.runOnUiThread {
            showLatestVersionInfo(tvUpdateContent, updateContentText, context, downloadText, downloadProgress)
        }
    }

    /**
     * 展示最新版本信息并回调检查文件
     */
    private fun showLatestVersionInfo(
        tvUpdateContent: TextView?,
        updateContentText: String,
        context: Context,
        downloadText: TextView?,
        downloadProgress: TextView?
    ) {
        tvUpdateContent?.text = updateContentText
        // Runs only after newVersion has been set in applyLatestVersion, so the expected APK file
        // name can be built.
        checkDownloadedFile(context, downloadText, downloadProgress)
    }

    /**
     * 展示获取更新内容失败
     */
    private fun showUpdateLoadFailed(tvUpdateContent: TextView?) {
        tvUpdateContent?.text = "获取更新内容失败"
    }

    /**
     * 处理获取版本信息失败
     */
    private fun onUpdateLoadError(context: Context, tvUpdateContent: TextView?, error: String) {
        // Only the message text changes; downloadUrl and newVersion keep whatever values they held
        // before, possibly from an earlier opening.
        Log.e("UpdatePanel", "获取更新内容失败: $error")
        (context as? Activity)?.runOnUiThread {
            showUpdateLoadFailed(tvUpdateContent)
        }
    }

    /**
     * 加载更新内容
     * @param context 上下文
     * @param tvUpdateContent 显示更新内容的TextView
     * 获取最新版本信息并显示
     */
    private fun loadUpdateContent(
        context: Context,
        tvUpdateContent: TextView?,
        downloadText: TextView?,
        downloadProgress: TextView?
    ) {
        val updateManager = AppUpdateManager.getInstance(context)
        val currentVersion = getCurrentVersion(context)
        
        // Both callbacks do their view work through runOnUiThread on an Activity context; with any
        // other context, only the fields and the log are updated.
        updateManager.getLatestVersion(
            "android",
            { version -> applyLatestVersion(currentVersion, context, tvUpdateContent, downloadText, downloadProgress, version) },
            { error -> onUpdateLoadError(context, tvUpdateContent, error) }
        )
    }

    /**
     * 检查已下载的文件
     * @param context 上下文
     * @param tvDownloadText 显示下载按钮文本的TextView
     * @param tvDownloadProgress 显示下载进度的TextView
     * 检查是否存在已下载的APK文件，如果存在则更新UI状态
     */
    private fun checkDownloadedFile(context: Context, tvDownloadText: TextView?, tvDownloadProgress: TextView?) {
        // Without a fetched version the file name cannot be built, so downloadedFile is left
        // unchanged.
        if (newVersion == null) return
        
        val appName = getAppName(context)
        // For example, the label "MyApp" and version "2.1.0" give "MyApp_2.1.0.apk", the same name
        // startDownload uses, so a finished download is found on the next opening.
        val fileName = "${appName}_${newVersion}.apk"
        val file = AppUpdateDownloader.getApkFile(context, fileName)
        
        if (file.exists()) {
            downloadedFile = file
            tvDownloadText?.text = "点击安装"
            tvDownloadProgress?.visibility = View.GONE
            Log.d("UpdatePanel", "发现已下载的文件: ${file.absolutePath}")
        } else {
            // Clearing here drops a file remembered from an earlier version check whose file no
            // longer exists.
            downloadedFile = null
            tvDownloadText?.text = "现在下载"
            Log.d("UpdatePanel", "未发现已下载的文件")
        }
    }

    /**
     * 开始下载APK文件
     * @param context 上下文
     * @param downloadButton 下载按钮
     * @param tvDownloadProgress 显示下载进度的TextView
     * @param tvDownloadText 显示下载按钮文本的TextView
     * 开始下载APK文件，并处理下载过程中的UI更新
     */
    private fun startDownload(context: Context, downloadButton: View, tvDownloadProgress: TextView, tvDownloadText: TextView) {
        // Ignores clicks while a download runs and does nothing until a URL has been fetched.
        if (isDownloading) return
        if (downloadUrl.isNullOrEmpty()) {
            Log.e("UpdatePanel", "下载链接为空")
            return
        }
        
        // A non-Activity context returns without any UI change or log.
        val activity = context as? Activity ?: return
        val lifecycleOwner = activity as LifecycleOwner
        // The flag is set and the button is disabled before the coroutine starts, so a second
        // click cannot launch a second download.
        isDownloading = true
        val appName = getAppName(context)
        val fileName = "${appName}_${newVersion}.apk"
        tvDownloadText.text = "下载中..."
        downloadButton.isEnabled = false
        tvDownloadProgress.visibility = View.VISIBLE
        
        // The download runs in the activity's lifecycleScope, so it is cancelled with the
        // activity; the finally block then resets isDownloading.
        lifecycleOwner.lifecycleScope.launch {
            try {
            // downloadUrl was checked as non-empty at the start of this method.
            AppUpdateDownloader.downloadApk(context, downloadUrl!!, fileName) { progress ->
                activity.runOnUiThread {
                    val speedText = AppUpdateDownloader.formatSpeed(progress.speed)
                    // Produces text such as "下载进度: 42% - " followed by the speed string from
                    // AppUpdateDownloader.formatSpeed.
                    tvDownloadProgress.text = "下载进度: ${progress.progress}% - $speedText"
                }
            }.collect { result ->
                activity.runOnUiThread {
                    // Progress results need no handling because the onProgress lambda above
                    // already updates the text.
                    when (result) {
                        is AppUpdateDownloader.DownloadResult.Progress -> {
                            // 进度已在onProgress回调中更新
                        }
                        is AppUpdateDownloader.DownloadResult.Success -> {
                            // Storing the file makes the next click call installApk instead of
                            // downloading again.
                            downloadedFile = result.file
                            tvDownloadText.text = "点击安装"
                            tvDownloadProgress.visibility = View.GONE
                            isDownloading = false
                            downloadButton.isEnabled = true
                            Log.d("UpdatePanel", "下载成功: ${result.file.absolutePath}")
                        }
                        is AppUpdateDownloader.DownloadResult.Error -> {
                            // The progress line stays visible to show the error message, and the
                            // button is re-enabled so the user can retry.
                            tvDownloadText.text = "现在下载"
                            tvDownloadProgress.text = "下载失败: ${result.message}"
                            tvDownloadProgress.visibility = View.VISIBLE
                            isDownloading = false
                            downloadButton.isEnabled = true
                            Log.e("UpdatePanel", "下载失败: ${result.message}")
                        }
                    }
                }
            }
            } finally {
                // Also runs when the flow throws or the scope is cancelled, so a later click can
                // start a new download.
                isDownloading = false
            }
        }
    }

    /**
     * 获取应用名称
     * @param context 上下文
     * @return 应用名称
     */
    private fun getAppName(context: Context): String {
        // Any lookup failure falls back to "app", giving file names such as "app_2.1.0.apk".
        return try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            "app"
        }
    }

    /**
     * 安装APK
     * @param context 上下文
     * @param file APK文件
     * 对APK文件进行安装
     */
    private fun installApk(context: Context, file: File) {
        try {
            Log.d("UpdatePanel", "开始安装APK: ${file.absolutePath}, 文件存在: ${file.exists()}")
            // A non-Activity context is logged and nothing is installed.
            val activity = context as? Activity
            if (activity == null) {
                Log.e("UpdatePanel", "context不是Activity")
                return
            }
            
            // 检查安装权限
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            Log.d("UpdatePanel", "Android 8.0+, 可以安装: $canInstall")
            
            // Without install permission, this opens this package's unknown-sources setting and
            // returns; downloadedFile stays set, so tapping again after granting it retries the
            // install.
            if (!canInstall) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${(context as android.app.Activity).packageName}")
                }
                activity.startActivity(intent)
                Log.d("UpdatePanel", "需要开启安装权限，已跳转到设置")
                return
            }
            
            // The authority "<package>.fileprovider" must match a FileProvider declared for this
            // app; otherwise getUriForFile throws and the catch below only logs the error.
            val uri = FileProvider.getUriForFile(
                context,
                "${(context as Activity).packageName}.fileprovider",
                file
            )
            Log.d("UpdatePanel", "APK URI: $uri")
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // FLAG_GRANT_READ_URI_PERMISSION lets the package installer read the content URI
                // that FileProvider returns.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            
            Log.d("UpdatePanel", "启动安装Intent")
            activity.startActivity(intent)
            Log.d("UpdatePanel", "安装APK成功启动")
        } catch (e: Exception) {
            // Every failure here is only logged; the panel shows the user nothing.
            Log.e("UpdatePanel", "安装APK失败: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * 获取当前应用版本号
     * @param context 上下文
     * @return 当前版本号字符串
     */
    private fun getCurrentVersion(context: Context): String {
        // A null versionName or a failed lookup gives "1.0.0", which then appears on the left of
        // "current -> new".
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
}
