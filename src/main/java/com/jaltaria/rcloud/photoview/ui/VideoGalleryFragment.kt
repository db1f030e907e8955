/*
 * Lists local videos in groups, lets the user select some, and plays a tapped video in an in-page
 * ExoPlayer overlay. onViewCreated wires the views, builds the adapter, observes the ViewModel and
 * then starts loading, in that order. The videoGroups LiveData feeds the adapter, and the
 * adapter's selection callback refreshes the count, clear label and next-button alpha. The player
 * is created on the first click and released in onDestroyView. The close button and the back press
 * both hide an open player before they dismiss the panel or leave the screen.
 */
package com.jaltaria.rcloud.photoview.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.GalleryPanel
import com.jaltaria.rcloud.photoview.model.Video
import com.jaltaria.rcloud.photoview.model.VideoFolder
import com.jaltaria.rcloud.photoview.viewmodel.VideoViewModel
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.launch

/**
 * 视频选择 Fragment
 * 显示本地视频分组
 * 支持在面板中使用
 * 复用 FolderSelectorPanel 实现文件夹菜单
 */
class VideoGalleryFragment : Fragment() {

    companion object {
        /**
         * Bundle key written by newInstance and read back by inPanel.
         */
        private const val ARG_IN_PANEL = "arg_in_panel"

        /**
         * 创建 Fragment 实例
         * @param inPanel 是否在面板中使用（默认为 false）
         */
        fun newInstance(inPanel: Boolean = false): VideoGalleryFragment {
            // The flag goes into arguments rather than a field, because arguments are restored
            // when the system re-creates the fragment.
            return VideoGalleryFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IN_PANEL, inPanel)
                }
            }
        }

        /** Long-click callback of the video list, which this gallery leaves without an action. */
        @JvmStatic
        fun onPrepareVideo(video: Video, index: Int) {
        }
    }

    // 是否在面板中使用
    private val inPanel: Boolean by lazy {
        // Read once on first access. A fragment built without newInstance has no arguments and
        // falls back to standalone mode (false).
        arguments?.getBoolean(ARG_IN_PANEL, false) ?: false
    }

    // ViewModel
    private val viewModel: VideoViewModel by viewModels()

    // Adapter
    private lateinit var groupAdapter: VideoGroupAdapter

    // 播放器
    private lateinit var playerContainer: View
    private lateinit var playerView: PlayerView
    /**
     * Null until the first video click, and reset to null after release so that a re-created view
     * builds a fresh player.
     */
    private var exoPlayer: ExoPlayer? = null

    // UI 组件
    private lateinit var recyclerView: RecyclerView
    private lateinit var folderSelectorCard: CardView
    private lateinit var currentFolderText: TextView
    private lateinit var countText: TextView
    private lateinit var sizeText:TextView
    private lateinit var btnNext: MaterialCardView
    private lateinit var progressBar: View
    private lateinit var close:ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ids looked up in initViews must exist in this layout.
        return inflater.inflate(R.layout.fragment_photo_gallery, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清除面板打开监听
        GalleryPanel.setOnPanelOpenedListener(null)
        // Releasing frees the decoder, and nulling the field lets onVideoClick build a new player.
        // showSystemBars restores the status bar in case the view is destroyed while the player is
        // open.
        exoPlayer?.release()
        exoPlayer = null
        showSystemBars()
    }

    override fun onStop() {
        super.onStop()
        // Pauses without releasing, so the loaded item stays in the player until onDestroyView.
        exoPlayer?.pause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
        setupRecyclerView()
        // Must run after setupRecyclerView, because the observer calls the lateinit groupAdapter
        // and would throw if it were not yet assigned.
        observeViewModel()
        checkPermissionAndLoadVideos()
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_photo_groups)
        folderSelectorCard = view.findViewById(R.id.folder_selector_card)
        currentFolderText = view.findViewById(R.id.tv_current_folder)
        countText = view.findViewById(R.id.count)
        sizeText = view.findViewById(R.id.size)
        btnNext = view.findViewById(R.id.btn_next)
        playerContainer = view.findViewById(R.id.player_include)
        playerView = playerContainer.findViewById(R.id.video_View)
        progressBar = view.findViewById(R.id.progress_bar)
        close = view.findViewById(R.id.iv_close)
        // Same priority as the back handler below: an open player is closed first, and only
        // otherwise does the screen or panel exit.
        close.setOnClickListener { v ->
            when(playerContainer.visibility){
                View.VISIBLE->hidePlayerWithAnim()
                else-> {
                    // 根据使用场景处理退出
                    // 在独立Activity中：关闭Activity
                    if (inPanel) {
                        TipsOverlayManager.dismiss()
                    } else {
                        requireActivity().finish()
                    }
                }
            }
        }
        // 显示默认标题
        currentFolderText.text = getString(R.string.recent_video)
        // recyclerview是实际滚动的部分，recyclerview的height是match-parent，会顶到导航栏与状态栏，如果在主容器中对外层滚动板进行边框处理，会导致recyclerview的方向一直不愿退场，所以需要对内部recyclerview进行处理
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(view.findViewById(R.id.rl_content))

        folderSelectorCard.setOnClickListener {
            showFolderSelectorDialog()
        }

        btnNext.setOnClickListener {
            // Nothing happens unless at least one video is selected; in panel mode the overlay is
            // then dismissed.
            val selectedPhotos = groupAdapter.getAllSelectedVideos()
            if (selectedPhotos.isNotEmpty()) {
                // 转换为 URI 字符串列表
                val uriList = selectedPhotos.map { it.uri.toString() }
                if (inPanel) {
                    TipsOverlayManager.dismiss()
                }
            }
        }
        // Bound to viewLifecycleOwner, so the callback is removed automatically when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        // 优先级1：播放中应先关播放器
                        playerContainer.visibility == View.VISIBLE -> hidePlayerWithAnim()
                        // 优先级2：在面板中时收起面板
                        inPanel -> TipsOverlayManager.dismiss()
                        // 优先级3：独立页面交给系统返回处理
                        else -> {
                            // 移除回调后重新触发系统返回键处理
                            isEnabled = false
                            // isEnabled is cleared first so the re-dispatched back press skips
                            // this callback and reaches the next handler or the default action;
                            // otherwise it would call itself again. The callback stays disabled
                            // afterwards.
                            requireActivity().onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            }
        )
    }

    private fun observeViewModel() {
        //观测视频分组列表
        viewModel.videoGroups.observe(viewLifecycleOwner) { groups ->
            progressBar.visibility = View.GONE
            // The progress bar is hidden on every emission, including an empty list, before the
            // groups are handed to the adapter.
            groupAdapter.updateVideoGroups(groups)
            updateSelectionUI()
        }
        //观测文件夹列表
        viewModel.videoFolders.observe(viewLifecycleOwner) { folders ->
        }
    }

    private fun setupRecyclerView() {
        // The three lambdas route item clicks to playback, the second callback to the companion's
        // empty onPrepareVideo, and selection changes to updateSelectionUI.
        groupAdapter = VideoGroupAdapter(
            emptyList(),
            { video, index ->
                onVideoClick(video,index)
            },
            { video, index -> onPrepareVideo(video, index) },
            {
                updateSelectionUI()
            }
        )

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@VideoGalleryFragment.context)
            adapter = groupAdapter
        }
    }

    /**
     * 加载视频列表
     */
    private fun checkPermissionAndLoadVideos() {
        // Shown here and hidden only when videoGroups emits.
        progressBar.visibility = View.VISIBLE
        if (inPanel) {
            // 面板模式：监听面板打开事件，刷新视频列表
            GalleryPanel.setOnPanelOpenedListener {
                lifecycleScope.launch {
                    viewModel.forceReloadVideos()
                }
            }
        } else {
            // 独立页面模式：直接加载视频
            lifecycleScope.launch {
                viewModel.forceReloadVideos()
            }
        }

    }
    private fun clearAllSelections() {
        groupAdapter.clearAllSelections()
        updateSelectionUI()
    }
    /**
     * 展示文件夹分类面板
     */
    private fun showFolderSelectorDialog() {
        // There are two selection paths: the adapter callback switches folder and dismisses the
        // menu, while clickHandler only switches. Folders come from the current LiveData value, or
        // an empty list if none has loaded yet.
        FolderSelectorPanel.show(
            adapter = FolderSelectorPanel.createVideoAdapter { folder ->
                onFolderSelected(folder)
                // 关闭悬浮菜单
                FolderSelectorPanel.dismiss(requireContext())
            },
            context = requireContext(),
            selectedFolder = viewModel.getCurrentFolderName(),
            folders = viewModel.videoFolders.value ?: emptyList(),
            clickHandler = { folder -> onFolderSelected(folder) }
        )

    }

    /**
     * 更新当前文件夹显示并通知 ViewModel 切换文件夹
     */
    private fun onFolderSelected(folder: VideoFolder) {
        currentFolderText.text = folder.name
        // The title changes at once; the list itself updates only when the ViewModel emits new
        // groups.
        viewModel.switchFolder(folder.name)
    }

    /**
     * 点击视频条目的回调
     */
    private fun onVideoClick(video: Video, index: Int) {
        // 1. 显示播放器容器
        if (playerContainer.visibility != View.VISIBLE) {
            // 播放器入场动画（右->左）
            playerContainer.visibility = View.VISIBLE

            // 加载动画并启动
            val animIn = AnimationUtils.loadAnimation(requireContext(), R.anim.player_slide_in_right)

            // 动画不是立即执行
            // 该方法只是将动画对象关联到视图，并开始可见
            // 动画将在视图下次重新绘制时执行（通常在下一帧）
            playerContainer.startAnimation(animIn)

            // 隐藏系统UI（播放器需要全屏沉浸）
            hideSystemBars()
        }
        // 2. 初始化 ExoPlayer
        if (exoPlayer == null) {
            // One player is reused for every later click; setMediaItem below replaces whatever was
            // loaded before.
            exoPlayer = ExoPlayer.Builder(requireContext()).build()
            playerView.player = exoPlayer
        }

        // 3. 创建 MediaItem 并准备播放
        val mediaItem = MediaItem.fromUri(video.uri) // 直接用 Video 类里的 uri
        exoPlayer?.apply {
            setMediaItem(mediaItem)
            // prepare must come before playback can start; playWhenReady makes it begin as soon as
            // buffering allows.
            prepare()
            playWhenReady = true // 准备好后自动播放
            play()
        }
    }

    /**
     * 恢复系统UI
     */
    private fun showSystemBars() {
        val window = requireActivity().window
        // Only status bars are restored, matching hideSystemBars, which hides only status bars.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.statusBars())
    }

    /**
     * 隐藏播放器面板
     */
    private fun hidePlayerWithAnim() {
        // Paused rather than released, so the same player is reused on the next click.
        exoPlayer?.pause() // 暂停播放

        val animOut = AnimationUtils.loadAnimation(requireContext(), R.anim.player_slide_out_left)
        animOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // 动画结束后再隐藏，避免闪一下
                playerContainer.visibility = View.GONE // 用 GONE 更彻底（不占布局空间）
                showSystemBars() // 恢复系统UI（显示状态栏）
            }
        })
        playerContainer.startAnimation(animOut)
    }

    /**
     * 隐藏系统状态栏，使播放器沉浸式
     */
    @SuppressLint("WrongConstant")
    private fun hideSystemBars() {
        val window = requireActivity().window
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // With the default behaviour, a swipe from the edge can bring the hidden status bar back.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
    }

    /**
     * 重新执行视频加载逻辑
     */
    fun setupPanelCallback() {
        // Public entry that reruns loading: in panel mode it re-registers the open listener, and
        // standalone it reloads immediately.
        checkPermissionAndLoadVideos()
    }

    /**
     * 更新选中视频数量信息
     */
    private fun updateSelectionUI() {
        // 统计选中的视频数量
        val totalSelected = groupAdapter.getTotalSelectedCount()

        // 更新数量显示
        countText.text = "$totalSelected"

        // 更新清除按钮文字
        sizeText.text = if (totalSelected > 0) "取消选中" else null
        // The listener is re-set on every update and captures that call's count. For example,
        // after three selections the label reads 取消选中 and a tap clears everything. At zero the
        // label is null and a tap does nothing.
        sizeText.setOnClickListener {
            if (totalSelected > 0) {
                clearAllSelections()
            }
        }

        // 更新确认按钮状态
        btnNext.alpha = if (totalSelected > 0) 1.0f else 0.5f
    }
}
