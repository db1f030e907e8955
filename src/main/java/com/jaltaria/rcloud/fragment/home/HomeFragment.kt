/*
 * Runs the home screen, which is a vertical list of sections, each backed by its own child
 * adapter, and fills those sections from several network loads running at the same time.
 * loadHomeData sets the shared counter initialPendingApis to 5 and starts five section loaders.
 * onApiCompleted lowers that counter and, when it reaches zero, pushes the cached lists into the
 * adapters and shows the content or the error page. Pull-to-refresh repeats the loads silently
 * through the isRefresh flag. The data fields outlive the view, so a recreated view refills its
 * new adapters without a network call.
 */
package com.jaltaria.rcloud.fragment.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltaria.rcloud.adapter.RecentPlaylistAdapter
import com.jaltaria.rcloud.container.SettingPanel
import com.jaltaria.rcloud.container.UpdatePanel
import com.jaltaria.rcloud.databinding.FragmentHomeBinding
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.notify.NotifyPanel
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.recommend.RecommendApi
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.ui.FragmentTransitionAnimator
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.scwang.smart.refresh.header.MaterialHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.text.SimpleDateFormat

class HomeFragment : Fragment() {

    // 主页的viewbinding
    private var _binding: FragmentHomeBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, so asynchronous callbacks may
     * touch views only while the view exists.
     */
    internal val binding: FragmentHomeBinding
        get() = _binding!!

    // 音乐控制专用播放队列管理器
    private lateinit var queueManager: QueueManager

    // 首次进入首页时的入场动画控制
    private var hasPlayedAnimation = false

    // APP内是否有可用更新
    private var hasUpdate = false

    // 是不是强制更新
    private var forceUpdate = false

    // 强制更新的新版本号
    private var newVersion: String? = null

    // 全局防抖动的时间计时
    private var lastGlobalClickTime = 0L

    // 防抖动间隔时间
    private val globalClickInterval = 300L

    /** 是否已经加载过首页数据 */
    private var hasLoadedHomeOnce = false

    /** 首页初始化数据加载任务的计数器 */
    private var initialPendingApis = 0

    /**
     * Kept so a second deployRefresh replaces the old color collector instead of stacking another,
     * and so onDestroyView can stop it.
     */
    private var headerColorJob: Job? = null

    /**
     * 新版通知
     */
    private fun checkNotificationStatus() {
        val manager = UserManager.getInstance(requireContext())
        val token = manager.getUserToken()

        // Without a token the notification dot is hidden and no status request is made.
        if (token.isEmpty()) {
            binding.newNotify.visibility = View.GONE
            return
        }

        // Launched in the view lifecycle scope, so the task is cancelled when the view is
        // destroyed and cannot outlive the binding.
        viewLifecycleOwner.lifecycleScope.launch {
            CheckNotificationStatusTask(this@HomeFragment, token).run()
        }
    }

    fun applyEnterAnimation() {
        view?.let {
            FragmentTransitionAnimator.applyEnterAnimation(it, duration = 300)
        }
    }

    private fun deployRefresh() {
        val refreshLayout = binding.refreshLayout
        // Load-more is off and content stays touchable while refreshing, so only the pull-down
        // gesture triggers reloads.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setEnableOverScrollDrag(true)
        refreshLayout.setEnableOverScrollBounce(true)
        refreshLayout.setDisableContentWhenRefresh(false)
        refreshLayout.setEnableHeaderTranslationContent(true)
        refreshLayout.setEnablePureScrollMode(false)
        refreshLayout.setEnableNestedScroll(true)

        val header = refreshLayout.refreshHeader
        // Only a MaterialHeader gets its colors from the theme flow; distinctUntilChanged skips
        // repeated identical color maps.
        if (header is MaterialHeader) {
            headerColorJob?.cancel()
            headerColorJob = viewLifecycleOwner.lifecycleScope.launch {
                ColorMapFlow(TraceColorManager.colors, this@HomeFragment)
                    .distinctUntilChanged()
                    .collect(RefreshColorCollector(header))
            }
        }

        // Each pull starts a RefreshTask with the refresh layout the listener receives, which it
        // can use to end the refresh animation.
        refreshLayout.setOnRefreshListener {
            viewLifecycleOwner.lifecycleScope.launch {
                RefreshTask(this@HomeFragment, it).run()
            }
        }
    }

    /**
     * 获取JSON数据
     */
    internal suspend fun fetchAllJsonData(tagOrDiss: String): String {
        // Any failure becomes the text "[]", so callers always get parseable JSON and see an empty
        // list instead of an exception.
        return try {
            RecommendApi.fetchRecommendData(tagOrDiss)
        } catch (e: Exception) {
            Log.e("HomeFragment", "获取标签${tagOrDiss}的JSON失败", e)
            "[]"
        }
    }

    /**
     * 网络请求
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Adapter实例
    private lateinit var recommendAdapter: RecommendPlaylistAdapter
    /**
     * All adapters start empty and are created again for each new view; the data fields below
     * supply their contents.
     */
    private lateinit var tiktokAdapter: RecommendPlaylistAdapter
    private lateinit var hotAdapter: RecommendPlaylistAdapter
    private lateinit var heartbeatAdapter: HeartbeatAdapter
    private lateinit var recentAdapter: RecentPlaylistAdapter
    internal lateinit var dailyRecommendAdapter: DailyRecommendAdapter
    private lateinit var homeSectionAdapter: HomeSectionAdapter

    // 各模块数据
    internal var recommendData: List<RecommendPlaylistItem>? = null
    /**
     * These lists stay null until a load stores them, and onApiCompleted treats all four being
     * null as a total failure.
     */
    internal var tiktokData: List<RecommendPlaylistItem>? = null
    internal var hotData: List<RecommendPlaylistItem>? = null
    internal var heartbeatData: List<HeartbeatSongItem>? = null

    /**
     * 获取标签对应的封面图和艺术家名列表
     */
    internal suspend fun fetchThreePicsAndArtists(tagOrDiss: String): Pair<List<String>, List<String>> {
        // Collects every PIC and every ARTIST value independently, so an entry missing one key
        // makes the two lists differ in length and their indexes stop matching.
        return try {
            val jsonBody = RecommendApi.fetchRecommendData(tagOrDiss)
            val jsonArray = JSONArray(jsonBody)

            val pics = mutableListOf<String>()
            val artists = mutableListOf<String>()

            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val pic = item.optString("PIC", null)
                val artistRaw = item.optString("ARTIST", null)

                if (pic != null) pics.add(pic)
                if (artistRaw != null) {
                    // Keeps the text before the first " - "; for example "Singer - Song" becomes
                    // "Singer", and text without the separator is kept whole.
                    val artist = artistRaw.split(" - ").firstOrNull() ?: artistRaw
                    artists.add(artist)
                }
            }

            Pair(pics, artists)
        } catch (e: Exception) {
            Log.e("HomeFragment", "获取标签${tagOrDiss}的封面失败", e)
            Pair(emptyList(), emptyList())
        }
    }

    /** 页面模块初始化 */
    private fun initAdapters() {
        recommendAdapter = RecommendPlaylistAdapter(
            items = mutableListOf(),
            fragment = this,
            canPerformClick = CanPerformClickAction1(this)
        )

        tiktokAdapter = RecommendPlaylistAdapter(
            items = mutableListOf(),
            fragment = this,
            canPerformClick = CanPerformClickAction2(this)
        )

        hotAdapter = RecommendPlaylistAdapter(
            items = mutableListOf(),
            fragment = this,
            canPerformClick = CanPerformClickAction3(this)
        )

        // Needs queueManager, which is why onViewCreated sets it before calling initAdapters.
        heartbeatAdapter = HeartbeatAdapter(
            items = mutableListOf(),
            fragment = this,
            queueManager = queueManager,
            canPerformClick = CanPerformClickAction4(this)
        )

        recentAdapter = RecentPlaylistAdapter(
            items = mutableListOf()
        )

        dailyRecommendAdapter = DailyRecommendAdapter(
            items = emptyList(),
            fragment = this,
            canPerformClick = CanPerformClickAction5(this)
        )

        val defaultSections = listOf(
            HomeSection(SectionType.DAILY_RECOMMEND, "每日推荐"),
            HomeSection(SectionType.HEARTBEAT, "每天听点好的音乐"),
            HomeSection(SectionType.RECOMMEND, "推荐歌单"),
            HomeSection(SectionType.TIKTOK, "抖音精选"),
            HomeSection(SectionType.HOT, "热门歌单")
        )

        // The parent adapter receives the child adapters themselves, so the later updateItems
        // calls on them change what each section shows.
        homeSectionAdapter = HomeSectionAdapter(
            sections = defaultSections,
            recommendAdapter = recommendAdapter,
            tiktokAdapter = tiktokAdapter,
            hotAdapter = hotAdapter,
            heartbeatAdapter = heartbeatAdapter,
            recentAdapter = recentAdapter,
            dailyRecommendAdapter = dailyRecommendAdapter
        )

        binding.rvHomeSections.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = homeSectionAdapter
            isNestedScrollingEnabled = false
        }
    }

    /**
     * 加载每日推荐数据
     */
    internal suspend fun loadDailyRecommendDataInternal(isRefresh: Boolean = false) {
        // Starts six fetches in parallel on the IO dispatcher and waits for all of them. If any
        // one throws, the whole withContext block fails, its siblings are cancelled, and the catch
        // counts this load as completed.
        try {
            withContext(Dispatchers.IO) {
                val deferred1 = async { loadDeferred1() }
                val deferred2 = async { loadDeferred2() }
                val deferred3 = async { loadDeferred3() }

                val jsonDeferred1 = async { loadDeferredJson1() }
                val jsonDeferred2 = async { loadDeferredJson2() }
                val jsonDeferred3 = async { loadDeferredJson3() }

                val (pics1, artists1) = deferred1.await()
                val (pics2, artists2) = deferred2.await()
                val (pics3, artists3) = deferred3.await()

                val json1 = jsonDeferred1.await()
                val json2 = jsonDeferred2.await()
                val json3 = jsonDeferred3.await()

                val calendar = Calendar.getInstance()
                // Locale.ENGLISH keeps the month abbreviation English whatever the device locale;
                // on 5 March this builds "Mar/5".
                val monthEnglish = SimpleDateFormat("MMM", Locale.ENGLISH).format(calendar.time)
                val day = SimpleDateFormat("d", Locale.ENGLISH).format(calendar.time)
                val currentTime = "$monthEnglish/$day"

                // The results are applied on the main thread because they reach the adapters and
                // views.
                withContext(Dispatchers.Main) {
                    applyDailyRecommendData(
                        pics1,
                        pics2,
                        pics3,
                        artists1,
                        artists2,
                        artists3,
                        currentTime,
                        json1,
                        json2,
                        json3,
                        isRefresh
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "加载每日推荐数据失败", e)
            // The failure still counts as finished, so the pending counter can reach zero and the
            // page leaves its loading state.
            withContext(Dispatchers.Main) { onApiCompleted(isRefresh) }
        }
    }

    /**
     * 加载心跳音乐
     */
    internal suspend fun loadHeartbeatMusic(
        onDataLoaded: (List<HeartbeatSongItem>) -> Unit,
        isRefresh: Boolean = false
    ) {
        try {
            withContext(Dispatchers.IO) {
                val request =
                    Request.Builder().url(MiddleOut.requestLink("player/c?id=735209889")).get().build()
                // execute() blocks, which is why the request runs inside the IO context.
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                // A non-2xx status or an empty body goes to onHeartbeatLoadFailed, while an
                // exception, including a JSON parse error, goes to the catch below.
                if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                    val jsonArray = JSONArray(responseBody)
                    val items = mutableListOf<HeartbeatSongItem>()

                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        // optString returns an empty string when the key is absent, and the same
                        // album id is also used as the song id.
                        val albumId = item.optString("albumid")

                        items.add(
                            HeartbeatSongItem(
                                albumid = albumId,
                                songname = item.optString("songname"),
                                artist = item.optString("artist"),
                                img = item.optString("img"),
                                songId = albumId,
                                route = "cool"
                            )
                        )
                    }

                    withContext(Dispatchers.Main) {
                        deliverHeartbeatData(onDataLoaded, items, isRefresh)
                    }

                } else {
                    Log.e("HomeFragment", "心跳音乐请求失败: ${response.code}")
                    withContext(Dispatchers.Main) {
                        onHeartbeatLoadFailed(isRefresh)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "心跳音乐请求异常", e)
            withContext(Dispatchers.Main) { onApiCompleted(isRefresh) }
        }
    }

    /**
     * 加载首页各模块数据
     */
    internal fun loadHomeData(isRefresh: Boolean = false) {
        // A refresh keeps the current content on screen; only a first load or a retry shows the
        // spinner.
        if (!isRefresh) showLoadingViews()

        // Must match the five loaders launched below; the daily-recommend load is not counted
        // here.
        initialPendingApis = 5

        // The child launches run concurrently, and cancelling the view lifecycle scope cancels all
        // five.
        viewLifecycleOwner.lifecycleScope.launch {
            launch { setRecommendData(isRefresh) }
            launch { setTiktokData(isRefresh) }
            launch { setHotData(isRefresh) }
            launch { setHeartbeatData(isRefresh) }
            launch { setRecentData(isRefresh) }
        }
    }

    /**
     * 加载推荐歌单（从API获取）
     */
    internal suspend fun loadRecommendPlaylist(
        tag: String,
        onDataLoaded: (List<RecommendPlaylistItem>) -> Unit,
        isRefresh: Boolean = false
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Parsing and delivery happen in loadRecommendPlaylistInternal, which gets this
                // fragment to call back into.
                loadRecommendPlaylistInternal(tag, this@HomeFragment, onDataLoaded, isRefresh)
            }
        } catch (e: Exception) {
            Log.e("HomeFragment", "推荐歌单请求异常", e)
            // As with the other loaders, an exception still counts toward the pending counter.
            withContext(Dispatchers.Main) { onApiCompleted(isRefresh) }
        }
    }

    /**
     * 一个接口加载完成，全部完成后刷新首页模块
     */
    internal fun onApiCompleted(isSilent: Boolean = false) {
        // With five loads pending, the fourth call leaves 1 and nothing happens; the fifth leaves
        // 0 and publishes the sections.
        initialPendingApis--
        if (initialPendingApis == 0) {
            setupHomeSections()
            // A silent completion (a refresh) updates the adapters but never switches between the
            // loading, error and content views.
            if (!isSilent) {
                // With no section loaded the error page and its retry button show instead.
                if (recommendData == null && tiktokData == null && hotData == null && heartbeatData == null) {
                    showError("加载失败，请检查网络后重试")
                } else {
                    hideLoadingViews()
                }
            }
            // Set even after a silent or failed round, so a recreated view reuses whatever data
            // exists instead of reloading.
            hasLoadedHomeOnce = true
        }
    }

    /**
     * 确保无论接口返回的是 Boolean(true/false) 还是 Number(1/0) 都能正确解析。
     */
    private fun parseForceUpdate(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() == 1
            else -> false
        }
    }

    private fun setupHomeSections() {
        // Only lists that have loaded are pushed; a section whose load failed keeps its previous
        // items.
        recommendData?.let { recommendAdapter.updateItems(it) }
        tiktokData?.let { tiktokAdapter.updateItems(it) }
        hotData?.let { hotAdapter.updateItems(it) }
        heartbeatData?.let { heartbeatAdapter.updateItems(it) }
    }

    /**
     * 初始化页面
     */
    private fun setupViews() {
        // Top padding clears the status bar and bottom padding clears the navigation bar, so the
        // list can scroll under both.
        InsetsApplyUtil.applyStatusBarInsetsToPaddingTop(binding.homeContainer)
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(binding.rvHomeSections)

        binding.ivSettings.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(binding.ivSettings)
            // Passes the update state last stored by updateUpdateUI, so the panel matches the most
            // recent check.
            SettingPanel.openPanel(requireContext(), hasUpdate, forceUpdate, newVersion)
        }

        binding.tvTitle.setOnClickListener { }

        binding.ivNotify.setOnClickListener { NotifyPanel.openPanel(requireActivity()) }
        checkNotificationStatus()
    }

    /**
     * Loading, error and content are mutually exclusive; each of these three methods sets all
     * three views.
     */
    private fun showLoadingViews() {
        binding.progressLoading.visibility = View.VISIBLE
        binding.layoutError.visibility = View.GONE
        binding.rvHomeSections.visibility = View.GONE
    }

    private fun hideLoadingViews() {
        binding.progressLoading.visibility = View.GONE
        binding.layoutError.visibility = View.GONE
        binding.rvHomeSections.visibility = View.VISIBLE
    }

    // 显示错误页面
    private fun showError(message: String) {
        binding.progressLoading.visibility = View.GONE
        binding.layoutError.visibility = View.VISIBLE
        binding.rvHomeSections.visibility = View.GONE

        binding.tvErrors.text = message

        // 点击重试重新加载首页
        binding.btnRetry.setOnClickListener {
            loadHomeData()
        }
    }

    /**
     * 全局防抖动过滤器——可以点击的时候触发这个东西
     */
    fun canPerformClick(): Boolean {
        // If the last accepted click was at 1000 ms, a click at 1200 ms is rejected (200 < 300)
        // and one at 1300 ms is accepted.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastGlobalClickTime < globalClickInterval) {
            return false
        }
        lastGlobalClickTime = currentTime
        return true
    }

    /** HomeFragment 的布局文件，绑定页面的各个元素*/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached to the container here; the fragment manager adds it.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /** 首页创建好之后，启动各种模块*/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化音乐队列管理器
        queueManager = QueueManager.getInstance(requireContext())

        // 页面布局初始化
        setupViews()

        //首页下拉刷新
        deployRefresh()

        // 各模块数据加载
        initAdapters()

        // 只在首次进入时加载数据
        if (!hasLoadedHomeOnce) {
            loadHomeData()
        } else {
            setupHomeSections()
            hideLoadingViews()
        }
    }

    /**
     * 根据更新状态显示更新提示或打开更新面板
     */
    fun updateUpdateUI(hasUpdate: Boolean, forceUpdate: Boolean, newVersion: String? = null) {
        Log.d(
            "HomeFragment",
            "updateUpdateUI: hasUpdate=$hasUpdate, forceUpdate=$forceUpdate, version=$newVersion"
        )

        // Stored even when nothing is shown, so a later tap on the settings button reflects the
        // latest state.
        this.hasUpdate = hasUpdate
        this.forceUpdate = forceUpdate
        this.newVersion = newVersion

        if (hasUpdate) {
            // 🔥 直接激活更新标志，不检查是否已经显示
            if (forceUpdate) {
                Log.d("HomeFragment", "强制更新，打开更新面板")
                UpdatePanel.openPanel(requireActivity(), true)
            } else {
                Log.d("HomeFragment", "非强制更新，显示更新提示")
                binding.newUpdate.visibility = View.VISIBLE
            }
        } else {
            Log.d("HomeFragment", "无更新，隐藏更新提示")
            binding.newUpdate.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The color collector is cancelled before the binding is cleared, so it stops before the
        // old view is released.
        headerColorJob?.cancel()
        _binding = null
    }
}
