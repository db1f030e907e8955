/*
 * Opens a right-side overlay panel with a weekly listening-time ranking list and the signed-in
 * user's own weekly duration, rank and percentile. openPanel builds the panel, fills the
 * total-duration fields from its arguments, then takes one of two paths. If a response under five
 * minutes old is cached, loadCachedData redraws from it at once. Otherwise it shows a loading
 * overlay and calls loadRankData, which fetches, caches the response and updates views on the main
 * thread. The cache fields live on the object and are shared across every opening, and the status
 * bar icon colour is switched on open and reverted on dismiss.
 */
package com.jaltaria.rcloud.container.chart

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.manager.DurationManager
import com.jaltaria.rcloud.model.GetWeeklyTop10Response
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 音乐图表面板
 * 用于显示周使用排行榜和用户统计信息
 */
object MusicChartPanel {
    
    // 数据缓存相关变量
    private var cachedResponse: GetWeeklyTop10Response? = null
    /**
     * Wall-clock milliseconds when cachedResponse was last stored; it stays 0 until the first
     * successful fetch. Only loadRankData writes either cache field, and only on success.
     */
    private var cacheTime: Long = 0L
    /**
     * 5 × 60 × 1000 = 300,000 ms. openPanel compares the age with a strict less-than, so a cache
     * exactly 300,000 ms old is fetched again.
     */
    private val CACHE_DURATION = 5 * 60 * 1000L
    
    /**
     * 加载缓存数据并更新 UI
     */
    private fun loadCachedData(
        adapter: WeeklyRankAdapter,
        userManager: UserManager,
        tvWeeklyHours: TextView?,
        tvWeeklyMinutes: TextView?,
        weeklyRankLayout: LinearLayout?,
        tvWeeklyRankPrefix: TextView?,
        tvWeeklyRankNumber: TextView?,
        tvWeeklyRankSuffix: TextView?,
        tvPercent: TextView?
    ) {
        // Does nothing when no response is cached. It is called from openPanel's view callback on
        // the UI thread, so it touches views directly without switching dispatcher.
        cachedResponse?.let { response ->
            Log.d("MusicChartPanel", "使用缓存数据")
            
            // 更新列表数据
            response.data?.let { data ->
                adapter.submitList(data.users)
                
                // 更新当前用户排名信息
                data.currentUser?.let { currentUser ->
                    // 根据 userId 从用户列表中获取实际的 weeklyDuration（毫秒）
                    val currentUserInList = data.users.find { it.userId == userManager.getUserId() }
                    // The duration comes from the matching entry in the users list, not from
                    // currentUser. If the signed-in user is not among the listed users, 0 minutes
                    // is shown even when a rank exists. Example: 7,530,000 ms / 1000 = 7530 s, /
                    // 60 = 125 minutes.
                    val durationMinutes = if (currentUserInList != null) {
                        // 将毫秒转换为分钟
                        (currentUserInList.weeklyDuration / 1000 / 60).toInt()
                    } else {
                        // The integer divisions truncate, so anything under 60,000 ms shows as 0
                        // minutes.
                        0
                    }
                    
                    // 计算小时和分钟
                    val hours = durationMinutes / 60
                    // Continuing the example, 125 minutes gives hours 2 and minutes 5. At 59
                    // minutes, hours is 0 and the else branch hides the hours part.
                    val minutes = durationMinutes % 60
                    
                    // 如果小时数大于0，显示小时部分，否则隐藏
                    if (hours > 0) {
                        // The hours view is both set and made visible here because an earlier
                        // hours-0 pass may have hidden it.
                        tvWeeklyHours?.text = hours.toString()
                        tvWeeklyHours?.visibility = View.VISIBLE
                        // 显示布局中的第二个子视图
                        if ((weeklyRankLayout?.childCount ?: 0) > 1) {
                            // Child index 1 of the layout is shown or hidden together with the
                            // hours view. The childCount guard leaves a layout with fewer than two
                            // children untouched.
                            weeklyRankLayout?.getChildAt(1)?.visibility = View.VISIBLE
                        }
                        // 显示分钟部分
                        tvWeeklyMinutes?.text = minutes.toString()
                    } else {
                        // 隐藏小时部分
                        tvWeeklyHours?.visibility = View.GONE
                        // 隐藏布局中的第二个子视图
                        if ((weeklyRankLayout?.childCount ?: 0) > 1) {
                            weeklyRankLayout?.getChildAt(1)?.visibility = View.GONE
                        }
                        // 显示剩余的分钟
                        tvWeeklyMinutes?.text = minutes.toString()
                    }
                    
                    // 只有当排名大于0时才显示排名，否则隐藏前缀、编号和后缀
                    if (currentUser.rank > 0) {
                        // The three rank views are shown only for a rank of 1 or more; a rank of 0
                        // or below hides all of them.
                        tvWeeklyRankPrefix?.visibility = View.VISIBLE
                        tvWeeklyRankNumber?.visibility = View.VISIBLE
                        tvWeeklyRankSuffix?.visibility = View.VISIBLE
                        tvWeeklyRankNumber?.text = currentUser.rank.toString()
                    } else {
                        // 隐藏排名显示
                        tvWeeklyRankPrefix?.visibility = View.GONE
                        tvWeeklyRankNumber?.visibility = View.GONE
                        tvWeeklyRankSuffix?.visibility = View.GONE
                    }
                    // The percentile is formatted with one decimal, so 87.34 becomes 87.3.
                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    tvPercent?.text = "听歌总时长，超过全国${String.format("%.1f", currentUser.percent)}%的融云用户"
                } ?: run {
                    // If data has no currentUser, the list is still submitted, but the figures
                    // reset to zero and the rank is hidden. If response.data itself is null,
                    // neither the list nor any field is updated.
                    tvWeeklyHours?.text = "0"
                    tvWeeklyMinutes?.text = "0"
                    // 隐藏排名显示
                    tvWeeklyRankPrefix?.visibility = View.GONE
                    tvWeeklyRankNumber?.visibility = View.GONE
                    tvWeeklyRankSuffix?.visibility = View.GONE
                    tvPercent?.text = "听歌总时长，超过全国0.0%的融云用户"
                }
            }
        }
    }
    
    /**
     * 加载榜单数据并更新 UI
     */
    private suspend fun loadRankData(
        userToken: String?,
        adapter: WeeklyRankAdapter,
        userManager: UserManager,
        tvWeeklyHours: TextView?,
        tvWeeklyMinutes: TextView?,
        weeklyRankLayout: LinearLayout?,
        tvWeeklyRankPrefix: TextView?,
        tvWeeklyRankNumber: TextView?,
        tvWeeklyRankSuffix: TextView?,
        tvPercent: TextView?,
        loadingOverlay: View?
    ) {
        // 获取周使用时长前10名用户信息
        val weeklyDurationResponse = DurationManager.getWeeklyTop10(userToken)
        
        // The cache and its timestamp are set before any view work. A later opening within five
        // minutes reuses this response even if the views that requested it are gone.
        weeklyDurationResponse.onSuccess { response ->
            // 更新缓存
            cachedResponse = response
            // This is set when the response arrives, so the five-minute window counts from the
            // fetch, not from when the panel was opened.
            cacheTime = System.currentTimeMillis()
            
            // 在 UI 线程更新
            response.data?.let { data ->
                withContext(Dispatchers.Main) {
                    // Only the list submission runs on Main here. The user lookup and the minute
                    // arithmetic below run on the calling background thread.
                    adapter.submitList(data.users)
                }
                
                // 更新当前用户排名信息
                data.currentUser?.let { currentUser ->
                    // 根据 userId 从用户列表中获取实际的 weeklyDuration（毫秒）
                    val currentUserInList = data.users.find { it.userId == userManager.getUserId() }
                    val durationMinutes = if (currentUserInList != null) {
                        // 将毫秒转换为分钟
                        (currentUserInList.weeklyDuration / 1000 / 60).toInt()
                    } else {
                        0
                    }
                    
                    // 计算小时和分钟
                    val hours = durationMinutes / 60
                    val minutes = durationMinutes % 60
                    
                    // All the summary view changes go into one switch to the main thread. The
                    // logic mirrors loadCachedData, so a change to one should be made to the
                    // other.
                    withContext(Dispatchers.Main) {
                        // 如果小时数大于0，显示小时部分，否则隐藏
                        if (hours > 0) {
                            tvWeeklyHours?.text = hours.toString()
                            tvWeeklyHours?.visibility = View.VISIBLE
                            // 显示布局中的第二个子视图
                            if ((weeklyRankLayout?.childCount ?: 0) > 1) {
                                weeklyRankLayout?.getChildAt(1)?.visibility = View.VISIBLE
                            }
                            // 显示分钟部分
                            tvWeeklyMinutes?.text = minutes.toString()
                        } else {
                            // 隐藏小时部分
                            tvWeeklyHours?.visibility = View.GONE
                            // 隐藏布局中的第二个子视图
                            if ((weeklyRankLayout?.childCount ?: 0) > 1) {
                                weeklyRankLayout?.getChildAt(1)?.visibility = View.GONE
                            }
                            // 显示剩余的分钟
                            tvWeeklyMinutes?.text = minutes.toString()
                        }
                        
                        // 只有当排名大于0时才显示排名，否则隐藏前缀、编号和后缀
                        if (currentUser.rank > 0) {
                            tvWeeklyRankPrefix?.visibility = View.VISIBLE
                            tvWeeklyRankNumber?.visibility = View.VISIBLE
                            tvWeeklyRankSuffix?.visibility = View.VISIBLE
                            tvWeeklyRankNumber?.text = currentUser.rank.toString()
                        } else {
                            // 隐藏排名显示
                            tvWeeklyRankPrefix?.visibility = View.GONE
                            tvWeeklyRankNumber?.visibility = View.GONE
                            tvWeeklyRankSuffix?.visibility = View.GONE
                        }
                        tvPercent?.text = "听歌总时长，超过全国${String.format("%.1f", currentUser.percent)}%的融云用户"
                    }
                } ?: run {
                    withContext(Dispatchers.Main) {
                        tvWeeklyHours?.text = "0"
                        tvWeeklyMinutes?.text = "0"
                        // 隐藏排名显示
                        tvWeeklyRankPrefix?.visibility = View.GONE
                        tvWeeklyRankNumber?.visibility = View.GONE
                        tvWeeklyRankSuffix?.visibility = View.GONE
                        tvPercent?.text = "听歌总时长，超过全国0.0%的融云用户"
                    }
                }
            }
        }.onFailure {
            // 加载失败也隐藏排名显示
            withContext(Dispatchers.Main) {
                // On failure only the rank views are hidden. The list, hours, minutes and percent
                // keep whatever the layout or openPanel put there, and the cache stays untouched,
                // so the next opening fetches again.
                tvWeeklyRankPrefix?.visibility = View.GONE
                tvWeeklyRankNumber?.visibility = View.GONE
                tvWeeklyRankSuffix?.visibility = View.GONE
            }
        }
        
        // 加载完成后隐藏加载布局
        withContext(Dispatchers.Main) {
            // Runs after both the success and the failure branches, so the loading overlay is
            // hidden whatever the outcome.
            loadingOverlay?.visibility = View.GONE
        }
    }
    
    /**
     * 打开音乐图表面板
     * @param context 上下文
     * @param hours 总时长小时数
     * @param minutes 总时长分钟数
     */
    fun openPanel(context: Context, hours: Int = 0, minutes: Int = 0) {
        // A context that is not an Activity gives null here, which makes shouldRestoreStatusBar
        // false, so no status bar change happens.
        val activity = context as? Activity
        
        // 检查当前是否为 ProfileFragment 且非暗黑主题
        val shouldRestoreStatusBar = activity?.let {
            // True only while MainActivity is on the profile fragment and the configured theme is
            // neither DARK nor DARKER.
            if (it is MainActivity && it.isCurrentFragmentProfile()) {
                val theme = TraceColorManager.getConfiguredTheme(context)
                val isDarkTheme = theme == TraceColorManager.OmTheme.DARK || theme == TraceColorManager.OmTheme.DARKER
                !isDarkTheme
            } else false
        } ?: false
        
        // 如果需要恢复，设置为深色图标
        if (shouldRestoreStatusBar) {
            // Passes true here and false in the dismiss listener, so the change is applied and
            // reverted as a pair, only when the condition held.
            TraceStatusBarManager.setStatusBarIconColor(activity, true)
        }
        
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.music_chart) { view ->
                // 关闭按钮
                view.findViewById<View?>(R.id.end_close)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                }
                
                // 顶部标题容器上方边距（考虑状态栏）
                val topContent = view.findViewById<View>(R.id.top_content)
                InsetsApplyUtil.applyStatusBarInsetsToMarginTop(topContent)
                
                // 设置总时长
                val layoutData = view.findViewById<View?>(R.id.layout_data) as? LinearLayout
                // The hours and minutes arguments go into children 0 and 2 of layout_data, but
                // only when it has at least four children. A child that is not a TextView is
                // skipped. With the defaults, both show 0.
                if (layoutData != null && layoutData.childCount >= 4) {
                    (layoutData.getChildAt(0) as? TextView)?.text = hours.toString()
                    (layoutData.getChildAt(2) as? TextView)?.text = minutes.toString()
                }
                
                // 初始化RecyclerView
                val recyclerView = view.findViewById<RecyclerView>(R.id.rv_list)
                // A new adapter is created on each opening, so the list is empty until the cache
                // or the fetch fills it.
                val adapter = WeeklyRankAdapter()
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.adapter = adapter
                
                // 获取周使用时长布局中的TextView和LinearLayout
                val weeklyRankLayout = view.findViewById<View?>(R.id.layout_weekly_rank) as? LinearLayout
                val tvWeeklyHours = view.findViewById<TextView?>(R.id.tv_weekly_hours)
                val tvWeeklyMinutes = view.findViewById<TextView?>(R.id.tv_weekly_minutes)
                val tvWeeklyRankPrefix = view.findViewById<TextView?>(R.id.tv_weekly_rank_prefix)
                val tvWeeklyRankNumber = view.findViewById<TextView?>(R.id.tv_weekly_rank_number)
                val tvWeeklyRankSuffix = view.findViewById<TextView?>(R.id.tv_weekly_rank_suffix)
                val tvPercent = view.findViewById<TextView?>(R.id.tv_percent)
                
                // 获取加载布局
                val loadingOverlay = view.findViewById<View?>(R.id.loading_overlay)
                
                // 获取用户信息
                val userManager = UserManager.getInstance(context)
                // When no user is logged in, a null token is passed on to the fetch.
                val userToken = if (userManager.isLoggedIn()) userManager.getUserToken() else null
                
                // 检查是否有缓存数据且未过期
                val currentTime = System.currentTimeMillis()
                // For example, a response cached 240,000 ms ago is reused, while one cached
                // 360,000 ms ago triggers a new fetch.
                if (cachedResponse != null && (currentTime - cacheTime) < CACHE_DURATION) {
                    // 使用缓存数据
                    loadCachedData(
                        adapter, userManager,
                        tvWeeklyHours, tvWeeklyMinutes, weeklyRankLayout,
                        tvWeeklyRankPrefix, tvWeeklyRankNumber, tvWeeklyRankSuffix, tvPercent
                    )
                } else {
                    // 没有缓存或缓存过期，显示加载布局
                    loadingOverlay?.visibility = View.VISIBLE
                    
                    // 在后台线程加载数据，延迟300ms后再请求接口
                    GlobalScope.launch {
                        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default and
                        // is not tied to the panel. The fetch starts after the 300 ms wait, and
                        // loadRankData switches to Main for each view change.
                        delay(300) // 延迟300ms
                        
                        loadRankData(
                            userToken, adapter, userManager,
                            tvWeeklyHours, tvWeeklyMinutes, weeklyRankLayout,
                            tvWeeklyRankPrefix, tvWeeklyRankNumber, tvWeeklyRankSuffix, tvPercent,
                            loadingOverlay
                        )
                    }
                }
            }
            .setOnDismissListener {
                // 对话框关闭时，如果之前修改了状态栏图标颜色，恢复它
                if (shouldRestoreStatusBar && activity != null) {
                    // Undoes the change made at open, and only when that change was actually
                    // applied.
                    TraceStatusBarManager.setStatusBarIconColor(activity, false)
                }
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .show()
    }
}
