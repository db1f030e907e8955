/*
 * Shows the signed-in user's playlists as a list or a grid, chosen by the stored
 * `SettingsManager.playlistLayout` value, and opens a playlist's detail panel when an item is
 * tapped. `onViewCreated` calls `setupViews`, which creates the managers and event subscriber,
 * builds the adapter and layout manager, schedules the first load and starts the event collectors.
 * `loadPlaylists` reads the user token, fetches the list through `PlaylistManager`, filters it and
 * submits it to the current adapter. Switching layouts saves the setting, rebuilds the adapter and
 * reloads, and playlist, song and favorite events also trigger a full reload. The view binding is
 * only valid between `onCreateView` and `onDestroyView`.
 */
package com.jaltaria.rcloud.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.PlaylistAdapter
import com.jaltaria.rcloud.adapter.RecentPlaylistAdapter
import com.jaltaria.rcloud.container.CreatePlaylistPanel
import com.jaltaria.rcloud.container.ImportPlaylistPanel
import com.jaltaria.rcloud.databinding.ViewpagePlaylistBinding
import com.jaltaria.rcloud.event.FavoriteChangedEvent
import com.jaltaria.rcloud.event.PlaylistCreatedEvent
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.event.PlaylistEventSubscriber
import com.jaltaria.rcloud.event.SongAddedEvent
import com.jaltaria.rcloud.event.SongRemovedEvent
import com.jaltaria.rcloud.fragment.home.RecommendPlaylistItem
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.model.PlaylistListResponse
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.ui.PlaylistDetails
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.launch

class PlaylistFragment : Fragment() {

    private var _binding: ViewpagePlaylistBinding? = null
    /**
     * Throws when read outside the view's lifetime, so code that may run after `onDestroyView`
     * reads `_binding` with a null check instead.
     */
    private val binding get() = _binding!!

    /**
     * Set in `setupViews`, so the public `loadPlaylists` must not be called before `onViewCreated`
     * has run.
     */
    private lateinit var playlistManager: PlaylistManager
    private lateinit var userManage: UserManager
    /**
     * Typed loosely because it holds one of two adapter classes, and it is replaced on every
     * `setupRecyclerView` call; `handlePlaylistListSuccess` casts it to `ListAdapter` to submit
     * data.
     */
    private var playlistAdapter: RecyclerView.Adapter<*>? = null
    lateinit var eventSubscriber: PlaylistEventSubscriber

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ViewpagePlaylistBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    /**
     * 初始化视图
     */
    private fun setupViews() {
        binding.rvPlaylist.let {
            // Pads the bottom of the list by the system bar inset so the last items are not hidden
            // under the navigation bar.
            InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(it)
        }

        // 初始化播放列表管理器
        playlistManager = PlaylistManager(requireContext())

        // 获取用户管理器实例
        userManage = UserManager.getInstance(requireContext())

        // 初始化事件订阅器
        eventSubscriber = PlaylistEventSubscriber(this)

        // 设置RecyclerView
        setupRecyclerView()

        // 获取播放列表数据
        binding.root.postDelayed( {
            // The first load runs 260 ms later, so the event collectors registered just below are
            // already active when it starts.
            loadPlaylists()
        }, 260)

        // 开始事件监听
        startEventListeners()
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // Only "three" picks the grid; "landscape", any other value or an unset value gives the
        // same vertical list adapter.
        val layoutType = SettingsManager.playlistLayout

        playlistAdapter = when (layoutType) {
            "landscape" -> {
                PlaylistAdapter(
                    this,
                    onPlaylistClick = { playlist ->
                        onPlaylistClick(playlist)
                    },
                    mode = PlaylistAdapter.AdapterMode.DETAIL_VIEW
                )
            }

            "three" -> {
                RecentPlaylistAdapter(
                    onPlaylistClick = { playlistInfo ->
                        onPlaylistClick(playlistInfo)
                    },
                    mode = RecentPlaylistAdapter.AdapterMode.DETAIL_VIEW
                )
            }

            else -> {
                PlaylistAdapter(
                    this,
                    onPlaylistClick = { playlist ->
                        onPlaylistClick(playlist)
                    },
                    mode = PlaylistAdapter.AdapterMode.DETAIL_VIEW
                )
            }
        }

        // Looked up by id, and `?.apply` skips the whole block if the layout has no such view.
        binding.root.findViewById<RecyclerView>(R.id.rv_playlist)?.apply {
            if (layoutType == "three") {
                // Grid columns come from the screen width; the 12 dp side padding centres the
                // grid.
                layoutManager = GridLayoutManager(requireContext(), calculateSpanCount())
                // 设置左右padding来居中显示
                setPadding(dpToPx(12f), paddingTop, dpToPx(12f), paddingBottom)
            } else {
                layoutManager = LinearLayoutManager(requireContext())
                // Clears any side padding a previous grid setup left, because switching layouts
                // reconfigures the same view in place.
                setPadding(0, paddingTop, 0, paddingBottom)
            }
            // A freshly built adapter starts empty, so every caller of `setupRecyclerView` after
            // the first load must call `loadPlaylists` again.
            adapter = playlistAdapter
        }

        // 设置创建歌单按钮
        binding.root.findViewById<View>(R.id.create_playlist)?.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(it)
            showCreatePlaylistDialog()
        }

        // 设置导入歌单按钮
        binding.root.findViewById<View>(R.id.import_playlist)?.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(it)
            showImportPlaylistDialog()
        }

        // 设置布局切换按钮
        setupLayoutSwitchButtons()
    }

    /**
     * 设置布局切换按钮
     */
    private fun setupLayoutSwitchButtons() {
        binding.root.findViewById<View>(R.id.list_landscape)?.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(it)
            switchToLandscapeLayout()
        }

        binding.root.findViewById<View>(R.id.list_three)?.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(it)
            switchToThreeLayout()
        }

        // 初始化按钮状态
        updateLayoutButtonStates()
    }

    /**
     * Creating a playlist requires a login, but importing one opens the panel without this check.
     */
    private fun showCreatePlaylistDialog() {
        // 检查用户是否登录
        if (!userManage.isLoggedIn()) {
            showError("请先登录")
            return
        }

        // 使用CreatePlaylistPanel显示弹窗
        CreatePlaylistPanel.show(this)
    }

    private fun showImportPlaylistDialog() {
        // 使用ImportPlaylistPanel显示导入面板
        ImportPlaylistPanel.show(this)
    }

    /**
     * 开始事件监听
     */
    private fun startEventListeners() {
        // 监听歌单创建事件
        viewLifecycleOwner.lifecycleScope.launch {
            // These collectors run in the view lifecycle scope and are cancelled when the view is
            // destroyed.
            eventSubscriber.subscribeToPlaylistCreated { event -> onPlaylistCreated(event) }
        }

        // 监听面板关闭事件
        viewLifecycleOwner.lifecycleScope.launch {
            // `onPanelDismissed` is a no-op in the companion object, so this collector only keeps
            // the subscription open.
            eventSubscriber.subscribeToPanelDismissed { onPanelDismissed() }
        }

        // 监听歌曲添加事件
        viewLifecycleOwner.lifecycleScope.launch {
            eventSubscriber.subscribeToSongAdded { event -> onSongAdded(event) }
        }

        // 监听歌曲移除事件
        viewLifecycleOwner.lifecycleScope.launch {
            eventSubscriber.subscribeToSongRemoved { event -> onSongRemoved(event) }
        }

        // 监听收藏变更事件
        viewLifecycleOwner.lifecycleScope.launch {
            eventSubscriber.subscribeToFavoriteChanged { event -> onFavoriteChanged(event) }
        }

        // 监听歌单删除事件
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected straight from the bus rather than through `eventSubscriber`; failed
            // deletions are ignored.
            PlaylistEventBus.playlistDeletedEvent.collect { event ->
                if (event.isSuccess) {
                    loadPlaylists() // 刷新列表
                }
            }
        }
    }

    fun onPlaylistCreated(event: PlaylistCreatedEvent) {
        // Both branches end up reloading the whole list, because `refreshSpecificPlaylist` also
        // calls `loadPlaylists`.
        if (event.isSuccess) {
            // 有新歌单ID时刷新该歌单
            val newPlaylistId = event.playlistId
            if (newPlaylistId != null) {
                refreshSpecificPlaylist(newPlaylistId)
            } else {
                // 否则刷新整个列表
                loadPlaylists()
            }
        }
    }

    fun onSongAdded(event: SongAddedEvent) {
        if (event.isSuccess) {
            loadPlaylists()
        }
    }

    fun onSongRemoved(event: SongRemovedEvent) {
        if (event.isSuccess) {
            loadPlaylists()
        }
    }

    fun onFavoriteChanged(event: FavoriteChangedEvent) {
        if (event.isSuccess) {
            loadPlaylists()
        }
    }

    companion object {
        @JvmStatic
        fun onPanelDismissed() {
            // 无需处理
        }
    }

    /**
     * 切换到横向布局
     */
    private fun switchToLandscapeLayout() {
        // The setting is written first because `setupRecyclerView` and `updateLayoutButtonStates`
        // read it back.
        SettingsManager.playlistLayout = "landscape"
        setupRecyclerView()
        loadPlaylists()
    }

    /**
     * 切换到三列布局
     */
    private fun switchToThreeLayout() {
        SettingsManager.playlistLayout = "three"
        setupRecyclerView()
        loadPlaylists()
    }

    /**
     * 更新布局切换按钮状态
     */
    private fun updateLayoutButtonStates() {
        val currentLayout = SettingsManager.playlistLayout

        val landscapeBtn = binding.root.findViewById<TraceImageView>(R.id.list_landscape)
        val threeBtn = binding.root.findViewById<TraceImageView>(R.id.list_three)

        // Any value other than the two handled ones leaves both tints as they are.
        when (currentLayout) {
            "landscape" -> {
                landscapeBtn?.setTraceTintKey("colorPrimary")
                threeBtn?.setTraceTintKey("image_level2")
            }

            "three" -> {
                landscapeBtn?.setTraceTintKey("image_level2")
                threeBtn?.setTraceTintKey("colorPrimary")
            }
        }
    }

    /**
     * 将dp转换为px
     */
    private fun dpToPx(dp: Float): Int {
        val density = requireContext().resources.displayMetrics.density
        // Truncates toward zero: 12 dp at density 2.75 is 33.0, giving 33 px, and at density 1.5
        // it is 18 px.
        return (dp * density).toInt()
    }

    /**
     * 加载播放列表数据
     */
    fun loadPlaylists() {
        // Without a login, or with an empty token, only a toast is shown, and the current list and
        // loading overlay stay as they are.
        if (!userManage.isLoggedIn()) {
            // 未登录状态
            showLoginRequired()
            return
        }

        // 获取用户凭证
        val userToken = getUserToken()

        if (userToken.isEmpty()) {
            showLoginRequired()
            return
        }

        // 使用协程加载歌单
        lifecycleScope.launch {
            try {
                val result = playlistManager.getPlaylistList(userToken)
                // `getPlaylistList` returns a `Result`, so normal failures take `onFailure`, while
                // the surrounding catch handles exceptions thrown by the call or by the handlers.
                result.onSuccess { response ->
                    handlePlaylistListSuccess(response)
                }.onFailure {
                    _binding?.let { b -> b.loadingOverlay.visibility = View.GONE }
                    showError("加载歌单失败: ${it.message}")
                }
            } catch (e: Exception) {
                _binding?.let { b -> b.loadingOverlay.visibility = View.GONE }
                showError("加载歌单失败: ${e.message}")
            }
        }
    }

    /**
     * 处理播放列表加载成功
     */
    @Suppress("UNCHECKED_CAST")
    private fun handlePlaylistListSuccess(response: PlaylistListResponse) {
        // A response with null `data` changes nothing, so the loading overlay stays visible.
        response.data?.let { data ->
            val displayPlaylists = data.filter {
                // Drops any playlist whose name contains the 历史播放 text, along with any playlist
                // whose status is 2.
                !it.playlistName.contains("历史播放") &&
                        it.playlistStatus != 2
            }

            // 更新适配器
            (playlistAdapter as ListAdapter<PlaylistInfo, *>).submitList(displayPlaylists)

            // 隐藏加载指示器
            binding.loadingOverlay.visibility = View.GONE
        }
    }

    /**
     * 获取用户凭证
     */
    private fun getUserToken(): String {
        return userManage.getUserToken()
    }

    /**
     * 生成歌单封面URL
     */
    private fun generateCoverUrlForPlaylist(playlistInfo: PlaylistInfo): String? {
        val latestSongId = playlistInfo.latestSongId
        val latestSongRoute = playlistInfo.latestSongRoute

        // A cover URL is built only when both the latest song id and its route are present;
        // otherwise the item has no image.
        if (latestSongId != null && latestSongRoute != null) {
            // True only when the route is exactly "cloud", so "cloud" passes 1 and every other
            // route, including "cool", passes 0.
            val isCloudMusic = latestSongRoute != "cool" && latestSongRoute == "cloud"
            return MiddleOut.coverPicLink(latestSongId, if (isCloudMusic) 1 else 0, latestSongRoute)
        }

        return null
    }

    /**
     * 转换为RecommendPlaylistItem
     */
    private fun convertToRecommendPlaylistItem(playlistInfo: PlaylistInfo): RecommendPlaylistItem {
        return RecommendPlaylistItem(
            id = playlistInfo.playlistId,
            name = playlistInfo.playlistName,
            img = generateCoverUrlForPlaylist(playlistInfo),
            listencnt = playlistInfo.songCount.toString()
        )
    }

    /**
     * 显示错误信息
     */
    private fun showError(message: String) {
        // Does nothing once the fragment is detached, because `context` is null then.
        context?.let { android.widget.Toast.makeText(it, message, android.widget.Toast.LENGTH_SHORT).show() }
    }

    /**
     * 显示需要登录状态
     */
    private fun showLoginRequired() {
        showError("请先登录")
    }

    /**
     * 播放列表点击回调
     */
    private fun onPlaylistClick(playlist: PlaylistInfo) {
        try {
            // 获取Activity中的内容容器
            val activity = requireActivity()
            // The detail panel is placed in the activity's content container, outside this
            // fragment's own view.
            val targetContainer = activity.findViewById<ViewGroup>(R.id.content_container)

            // 创建PlaylistDetails实例
            val playlistDetails = PlaylistDetails(this, PlaylistDetails.PlaylistAction.RCLOUD).apply {
                // Only `MainActivity` provides the custom bottom bar; in any other host it is left
                // unset.
                if (activity is MainActivity) {
                    customBottomBar = activity.customBottomBar
                }
            }

            // 转换为RecommendPlaylistItem类型
            val playlistItem = convertToRecommendPlaylistItem(playlist)

            // 显示歌单详情
            playlistDetails.showPlaylistDetails(targetContainer, playlistItem)

        } catch (e: Exception) {
            // Any failure while opening the details is only logged, and the user sees no message.
            android.util.Log.e("PlaylistFragment", "显示歌单详情失败", e)
        }
    }

    /**
     * 刷新特定歌单信息（用于歌单创建后）
     */
    fun refreshSpecificPlaylist(playlistId: String) {
        // 这里简化处理，直接重新加载整个列表
        lifecycleScope.launch {
            try {
                loadPlaylists()
            } catch (e: Exception) {
                android.util.Log.e("PlaylistFragment", "刷新歌单信息失败", e)
            }
        }
    }

    /**
     * 计算三列布局的span数量
     * @return 根据屏幕宽度计算的列数，最小3列
     */
    private fun calculateSpanCount(): Int {
        val metrics = requireContext().resources.displayMetrics
        val widthPx = metrics.widthPixels
        val density = metrics.density
        val widthDp = widthPx / density

        // A 1080 px screen at density 2.75 is about 392.7 dp, which gives 3 columns; 1600 px at
        // density 2.0 is 800 dp, which gives 6.
        val dynamicColumns = (widthDp / 120f).toInt()

        return maxOf(3, dynamicColumns)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment holds no views after they are destroyed; later
        // reads of `binding` throw.
        _binding = null
    }
}
