/*
 * Shows a web page in an overlay panel that slides in from the right. openWebView decides whether
 * to switch the status bar icons, shows the panel, and lets the setView callback run initPanelView
 * on the inflated layout. initPanelView wires up the title, close button, themed progress bar,
 * pull-to-refresh and both WebView clients. The clients reach the progress bar, title view and
 * refresh layout through closure capture. Dismissing the panel restores the icons using the same
 * flag openWebView computed.
 */
package com.jaltaria.rcloud.manager

import android.app.Activity
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout

object WebPanel {
    /**
     * 恢复状态栏图标原始样式
     *
     * 关闭WebView相关页面后调用，将状态栏图标颜色恢复成进入前的样式
     *
     * @param shouldRestore 只有打开Web页面时 shouldSetStatusBarIconColor 变量为true，才进行恢复
     * @param activity 用于设置状态栏图标颜色的 Activity
     */
    private fun restoreStatusBarIcons(shouldRestore: Boolean, activity: Activity?) {
        // Restoring is skipped unless the icons were changed on open, so icon colors the panel
        // never touched stay as they are; activity is null when the context is not an Activity.
        if (shouldRestore && activity != null) {
            // Passing false undoes the true passed in openWebView.
            TraceStatusBarManager.setStatusBarIconColor(activity, false)
        }
    }

    // 加载指定URL到WebView
    private fun loadUrl(webView: WebView, url: String) {
        webView.loadUrl(url)
    }

    // 关闭Overlay
    private fun dismissOverlay(view: View) {
        // The view argument is not used; the panel is closed through the overlay manager.
        TipsOverlayManager.dismiss()
    }

    // 重新加载页面
    private fun reloadPage(webView: WebView, refreshLayout: RefreshLayout) {
        // The refresh is not finished here; onPageFinished ends it once the reloaded page
        // completes.
        webView.reload()
    }

    /**
     * 处理面板 UI
     *
     * 配置面板的 WebView 属性
     * 1. 通过顶部栏的布局，处理面板的偏移
     * 2. 处理 WebView 标题文本 和关闭按钮
     * 3. 初始化 WebView 设置，启用网页加载进度条
     * 4. 延迟加载网页
     *
     * @param context 上下文对象，用于访问系统服务和资源
     * @param url 要加载的网页URL地址
     * @param view 包含WebView和相关UI组件的父视图
     */
    private fun initPanelView(
        context: Context,
        url: String,
        view: View
    ) {
        val topApplyInsets = view.findViewById<View>(R.id.top_content)
        InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topApplyInsets)

        val endLayout = view.findViewById<ImageView>(R.id.iv_end)
        val webTitle = view.findViewById<TextView>(R.id.web_title)
        val webView = view.findViewById<WebView>(R.id.web)
        val refreshLayout = view.findViewById<SmartRefreshLayout>(R.id.refreshLayoutPage)

        // 启用 WebView 进度显示
        val progress = view.findViewById<LinearProgressIndicator>(R.id.progress)
        // The bar starts hidden and determinate on a 0 to 100 scale, which matches the progress
        // values WebChromeClient reports.
        progress.visibility = View.GONE
        progress.isIndeterminate = false
        progress.max = 100

        // 使用主题色设置进度条颜色
        val currentColor = TraceColorManager.getColor(
            "colorPrimary", ContextCompat.getColor(context, R.color.black)
        )
        progress.setIndicatorColor(currentColor)
        progress.trackColor = currentColor

        // 获取 Web 的 Setting
        val webSettings = webView.settings
        // 启用js
        webSettings.javaScriptEnabled = true
        // 启动DOM存储
        webSettings.domStorageEnabled = true

        // 初始化刷新组件 启用下拉刷新和下拉弹性回弹动画
        refreshLayout.apply {
            setEnableLoadMore(false)
            setEnableOverScrollDrag(true)
            setEnableOverScrollBounce(true)
            setDisableContentWhenRefresh(false)
            setEnableHeaderTranslationContent(true)
            setEnablePureScrollMode(false)
            setEnableNestedScroll(true)
        }
        // 设置刷新组件头部
        refreshLayout.refreshHeader.let { materialHeader ->
            if (materialHeader is MaterialHeader) {
                val currentColor = TraceColorManager.getColor(
                    "colorPrimary", ContextCompat.getColor(context, R.color.black)
                )
                val backgroundColor = TraceColorManager.getColor("background_level3", 0)
                materialHeader.setColorSchemeColors(currentColor)
                materialHeader.setProgressBackgroundColorSchemeColor(backgroundColor)
            }
        }
        // Pull-to-refresh reloads whatever page is currently shown, which may differ from the url
        // first passed in.
        refreshLayout.setOnRefreshListener { reloadPage(webView, it) }

        // 页面加载进度监听器
        webView.webChromeClient = object : WebChromeClient() {
            // 跟踪上一次显示的进度
            var displayedProgress = 0

            // 跟踪加载是否完成
            var finished = false

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // finished is never reset, so once a load reaches 100, later progress events,
                // including those from refresh reloads, are ignored.
                if (finished) return

                // 忽略初始重置事件
                if (newProgress in 1..99) {
                    // 加载中的进度最多显示到 80
                    val target = newProgress.coerceAtMost(80)

                    // 只进行向上的进度更新
                    if (target > displayedProgress) {
                        // The bar is revealed only by the first real upward progress, so a reset
                        // event of 0 never flashes it.
                        if (progress.visibility != View.VISIBLE) {
                            progress.visibility = View.VISIBLE
                        }
                        displayedProgress = target
                        // 使用平滑的动画更新
                        progress.setProgressCompat(target, true)
                    }
                } else if (newProgress >= 100) {
                    // 加载完成 允许冲到完整的 100
                    finished = true
                    progress.visibility = View.VISIBLE
                    displayedProgress = 100
                    progress.setProgressCompat(100, true)
                    // Hiding is delayed by 400 ms so the animation to 100 can be seen before the
                    // bar disappears.
                    progress.postDelayed(
                        { progress.visibility = View.GONE },
                        400 // 动画延迟时间毫秒
                    )
                }
            }
        }

        // 设置 WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webPage: WebView?, pageUrl: String?) {
                super.onPageFinished(webPage, pageUrl)

                // 修改 WEBVIEW 标题 尝试获取页面标题，若为空则使用页面URL或传入的URL
                val pageTitle = webPage?.title
                // Title fallback order is page title, then pageUrl, then the url given to
                // openWebView. For example, an empty title with a null pageUrl shows the original
                // url.
                if (pageTitle.isNullOrEmpty()) {
                    webTitle.text = pageUrl ?: url
                } else {
                    webTitle.text = pageTitle
                }

                // 下拉刷新结束时完成刷新并提供振动反馈
                if (refreshLayout.isRefreshing) {
                    refreshLayout.finishRefresh()
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
            }

            // Only the bar is hidden here; finished stays false, so later progress events can show
            // it again.
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // 发生错误时隐藏进度条
                progress.visibility = View.GONE
            }
        }

        // 加载url
        webView.postDelayed({ loadUrl(webView, url) }, 300)

        // 为结束按钮添加点击事件监听器，点击时关闭Overlay
        endLayout.setOnClickListener { dismissOverlay(it) }
    }

    /** 打开 WebView 的外部方法
     * @param context 上下文对象
     * @param url 要加载的网页 URL
     */
    fun openWebView(context: Context, url: String) {
        // 主题判断是否处理状态栏
        val activity = context as? Activity
        // This is false when the context is not a MainActivity, including when activity is null.
        val isProfilePage = (activity is MainActivity) && activity.isCurrentFragmentProfile()
        val currentTheme = TraceColorManager.getConfiguredTheme(context)
        // For example, a profile page in a light theme gives true, while DARK or DARKER gives
        // false, so the icons are left as they are.
        val shouldSetStatusBarIconColor =
            isProfilePage && currentTheme !in listOf(
                TraceColorManager.OmTheme.DARK,
                TraceColorManager.OmTheme.DARKER
            )
        // 显示面板前设置好状态栏图标颜色
        if (shouldSetStatusBarIconColor) {
            // activity cannot be null here, because the flag requires it to be a MainActivity.
            TraceStatusBarManager.setStatusBarIconColor(activity, true)
        }

        // The dismiss listener captures the same shouldSetStatusBarIconColor computed above, so
        // the restore on close matches the change made on open.
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true) // 忽略系统栏 Insets
            .setControlStatusBar(true) // 设置是否控制状态栏
            .setRightTranslateOnlyEnabled(true) // 启用仅右侧滑动
            .setTipsCardBackgroundColor(android.R.color.transparent) // 设置面板背景色
            .setTipsStrokeColor(android.R.color.transparent) // 设置边框颜色
            .setLayoutMargin(0, 0, 0, 0) // 设置布局边距
            .setView(R.layout.panel_web) { v ->
                // 初始化 WebView 视图
                initPanelView(context, url, v)
            }
            .setOnDismissListener {
                // 恢复状态栏
                restoreStatusBarIcons(shouldSetStatusBarIconColor, activity)
            }
            .setPosition(TipsDialogPosition.RIGHT) // 设置面板位置
            .show() // 显示面板
    }
}
