/*
 * Hosts the app's main screen: a custom bottom bar that switches between the home, profile and
 * search fragments and shows a mini player card. The activity subscribes to MusicInfoManager and
 * PlayController, so track changes redraw the card and playback changes flip its play/pause state.
 * onCreate runs setup in a fixed order: binding first, then the player and music info, then the
 * fragments, then the bottom bar and its blur. Settings changes arrive through SharedPreferences
 * listeners, which re-apply card order, card visibility and blur while the screen is open.
 * onResume and showFragment share the rules that pick the status bar style.
 */
package com.jaltaria.rcloud

import android.Manifest
import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import com.jaltaria.rcloud.container.PlayerPanel
import com.jaltaria.rcloud.databinding.ActivityMainBinding
import com.jaltaria.rcloud.fragment.home.HomeFragment
import com.jaltaria.rcloud.fragment.profile.ProfileFragment
import com.jaltaria.rcloud.fragment.search.SearchFragment
import com.jaltaria.rcloud.manager.AppUpdateManager
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.CheckinManager
import com.jaltaria.rcloud.manager.DeepLinkManager
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.model.CheckTodayResponse
import com.jaltaria.rcloud.model.CheckUpdateData
import com.jaltaria.rcloud.model.TotalCheckinResponse
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.DisplayControlUtil
import com.jaltaria.rcloud.service.KeepAliveUtil
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import com.jaltaria.rcloud.widget.CustomBottomBar
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import java.io.File
import kotlinx.coroutines.launch
import unnamed.LogUtil

/**
 * 应用主Activity，负责管理底部导航栏和Fragment切换
 */
class MainActivity : AppCompatActivity(), 
    MusicInfoManager.MusicInfoSubscriber,
    PlayController.PlaybackStateListener {

    // ================ 视图绑定 ================
    lateinit var binding: ActivityMainBinding
    
    // ================ Fragment引用 ================
    private lateinit var homeFragment: HomeFragment
    private lateinit var profileFragment: ProfileFragment
    private lateinit var searchFragment: SearchFragment
    /**
     * Other components read this to see which page is visible; only showFragment assigns it. It
     * stays null until the first showFragment call in initFragments.
     */
    var currentFragment: Fragment? = null
        private set
    
    // ================ 当前选中项索引 ================
    private var currentIndex = 0
    
    // ================ 音乐播放状态 ================
    @SuppressLint("UnsafeOptInUsageError")
    private lateinit var playController: PlayController
    
    /**
     * 初始化Fragment实例
     */
    private fun initFragments() {
        // After the activity is recreated, the fragment manager may already hold these fragments
        // under their tags, so they are reused instead of duplicated. A new instance is made only
        // when no fragment with that tag exists.
        homeFragment = supportFragmentManager.findFragmentByTag(indexToTag(0)) as? HomeFragment ?: HomeFragment()
        profileFragment = supportFragmentManager.findFragmentByTag(indexToTag(2)) as? ProfileFragment ?: ProfileFragment()
        searchFragment = supportFragmentManager.findFragmentByTag(indexToTag(3)) as? SearchFragment ?: SearchFragment()
        // Restored fragments come back in their saved shown or hidden state. Hiding all of them
        // gives showFragment a clean start, since currentFragment is still null and showFragment
        // would not hide anything itself. For example, if profile and search were both restored,
        // both are hidden here, and only home is shown next.
        val restored = listOf(homeFragment, profileFragment, searchFragment).filter { it.isAdded }
        if (restored.isNotEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            restored.forEach { transaction.hide(it) }
            transaction.commitNow()
        }
        // 默认显示首页
        showFragment(homeFragment)
    }

    /**
     * 底部栏索引对应的页面标签
     */
    private fun indexToTag(index: Int): String {
        // The bottom bar indexes pages 0, 2 and 3. Index 1 and any other value fall through to the
        // "home" tag.
        return when (index) {
            0 -> "home"
            2 -> "profile"
            3 -> "search"
            else -> "home"
        }
    }

    /**
     * 设置底部导航栏
     */
    private fun setupBottomBar() {
        // 设置导航栏项目选择监听
        binding.bottomBar.setOnItemSelectedListener(object : CustomBottomBar.OnItemSelectedListener {
            // Only indices 0, 2 and 3 switch pages. Any other index is ignored by this listener.
            override fun onItemSelected(index: Int) {
                when (index) {
                    0 -> showFragment(homeFragment)
                    2 -> showFragment(profileFragment)
                    3 -> showFragment(searchFragment)
                }
            }
        })

        // 设置音乐播放器卡片点击监听器
        binding.bottomBar.setOnMusicPlayerClickListener(object : CustomBottomBar.OnMusicPlayerClickListener {
            @SuppressLint("UnsafeOptInUsageError")
            override fun onMusicPlayerClick() {
                if (MusicInfoManager.hasCurrentMusicInfo()) {
                    // 打开播放器面板
                    val isProfileFragment = currentFragment is ProfileFragment
                    // Whether the profile page is visible is passed on to PlayerPanel.show as its
                    // second argument.
                    PlayerPanel.show(this@MainActivity, isProfileFragment)
                } else {
                    showToast("请先选择一首歌曲播放")
                }
            }

            @SuppressLint("UnsafeOptInUsageError")
            override fun onPlayPauseClick(isPlaying: Boolean) {
                // 检查是否有当前播放信息
                if (MusicInfoManager.hasCurrentMusicInfo()) {
                    // 检查播放控制器是否正在播放
                    val currentlyPlaying = playController.isCurrentlyPlaying()
                    // The isPlaying argument is not consulted; the real state comes from
                    // playController. When nothing is playing, the stored song is restored and
                    // started rather than simply resumed.
                    if (currentlyPlaying) {
                        // 如果正在播放，则暂停
                        playController.pause()
                    } else {
                        // 如果未播放，则从存储中恢复并播放
                        MusicInfoManager.restoreAndPlayStoredSong(this@MainActivity)
                    }
                } else {
                    showToast("请先选择一首歌曲播放")
                }
            }
        })
        
        // 初始化底部播放器卡片
        updateBottomBarMusicInfo()
    }
    
    /**
     * 更新底部播放器卡片的音乐信息
     * 从MusicInfoManager获取最新的音乐信息并更新UI
     */
    fun updateBottomBarMusicInfo() {
        // The activity passes itself to MusicInfoManager. In this class, the card is redrawn only
        // through onMusicInfoChanged, which calls updateBottomBarUI.
        MusicInfoManager.updateMusicInfo(this)
    }
    
    /**
     * 实现MusicInfoSubscriber接口 - 当音乐信息可用时
     */
    override fun onMusicInfoAvailable(hasInfo: Boolean) {
    }
    
    /**
     * 实现MusicInfoSubscriber接口 - 当音乐信息变化时
     */
    override fun onMusicInfoChanged(musicInfo: MusicInfoManager.MusicInfo?) {
        updateBottomBarUI(musicInfo)
    }
    
    /**
     * 实现PlaybackStateListener接口 - 当播放状态变化时
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun onPlaybackStateChanged(isPlaying: Boolean) {
        // 更新CustomBottomBar的播放状态
        binding.bottomBar.setPlayingState(isPlaying)
    }
    
    /**
     * 实现PlaybackStateListener接口 - 当播放位置变化时
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun onPositionChanged(position: Long, duration: Long) {
    }
    
    /**
     * 实现PlaybackStateListener接口 - 当媒体项目变化时
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun onMediaItemChanged(mediaItem: MediaItem?) {
    }
    
    /**
     * 更新底部播放器卡片UI
     */
    private fun updateBottomBarUI(musicInfo: MusicInfoManager.MusicInfo?) {
        // A null musicInfo means there is no track. The card then shows a placeholder title, an
        // empty artist and no cover.
        if (musicInfo != null) {
            binding.bottomBar.updateMusicInfo(
                musicName = musicInfo.songName,
                artistName = musicInfo.artistName,
                coverUrl = musicInfo.coverUrl,
                coverCacheKey = musicInfo.songId,
                coverCacheGroup = musicInfo.songRoute
            )
        } else {
            binding.bottomBar.updateMusicInfo("暂无播放", "", null)
        }
    }
    


    /**
     * 显示指定Fragment，隐藏其他Fragment
     */
    private fun showFragment(fragment: Fragment) {
        // Re-selecting the visible page returns before any transaction or enter animation runs. On
        // the first call, currentFragment is null, so this check never skips.
        if (currentFragment == fragment) return
        
        // The status bar rules here must match the ones in onResume. Otherwise, coming back to the
        // app would show a different style than switching tabs does.
        if (fragment is ProfileFragment) {
            // 切换到个人中心：背景设为白色，图标设为深色模式
            com.jaltaria.rcloud.theme.TraceStatusBarManager.setStatusBarBackgroundColor(this, android.graphics.Color.WHITE)
            com.jaltaria.rcloud.theme.TraceStatusBarManager.setStatusBarIconColor(this, false)
        } else {
            // 切换到其他页面：恢复跟随主题
            com.jaltaria.rcloud.theme.TraceStatusBarManager.updateStatusBarStyle(this)
        }
        
        // One transaction hides the old page, adds the new one if needed and shows it. This way
        // only one page is visible after the commit.
        val transaction = supportFragmentManager.beginTransaction()
        
        // 隐藏当前Fragment
        currentFragment?.let { transaction.hide(it) }
        
        // 如果Fragment未添加则添加
        if (!fragment.isAdded) {
            // The tag used here must match indexToTag, because initFragments looks fragments up by
            // these tags after recreation.
            val tag = when (fragment) {
                is ProfileFragment -> indexToTag(2)
                is SearchFragment -> indexToTag(3)
                else -> indexToTag(0)
            }
            transaction.add(R.id.fragment_container, fragment, tag)
        }
        
        // 使用同步提交确保Fragment状态同步
        transaction.show(fragment)
            .commitNow()
        
        // Fragment切换完成后应用进入动画
        fragment.view?.post {
            // Each fragment type has its own applyEnterAnimation, so the smart cast is needed per
            // branch. Any other Fragment type gets no animation.
            when (fragment) {
                is HomeFragment -> fragment.applyEnterAnimation()
                is ProfileFragment -> fragment.applyEnterAnimation()
                is SearchFragment -> fragment.applyEnterAnimation()
            }
        }
        
        // currentFragment is set only after the commit, so the hide step above always targets the
        // page that was visible before.
        currentFragment = fragment
    }

    /**
     * 显示短时间Toast提示
     */
    private fun showToast(message: String) {
        // Short toast used by the bottom bar guards and by fetchUserInfo.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * 获取底部导航栏
     */
    val customBottomBar: CustomBottomBar
        get() = binding.bottomBar

    /**
     * 获取当前Fragment类型（供其他组件使用）
     */
    fun isCurrentFragmentProfile() = currentFragment is ProfileFragment

    @SuppressLint("UnsafeOptInUsageError")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order of calls below matters. The binding must exist before any binding access. The
        // fragments must exist before setupBottomBar installs listeners that show them, since they
        // are lateinit. The playController must exist before its listener is registered.
        super.onCreate(savedInstanceState)
        
        // 启用边到边支持
        enableEdgeToEdge()
        
        // 禁用导航栏对比度，防止系统自动添加半透明覆盖层
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // This call is only made on Android Q (API 29) and newer.
            unnamed.WindowUtil.disableNavigationBarContrast(window)
        }
        
        // 初始化视图绑定
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 初始化并设置刷新率
        if (!DisplayControlUtil.isRefreshRateInitialized(this)) {
            try {
                // 获取设备支持的所有刷新率
                val availableRates = DisplayControlUtil.getAvailableRefreshRates(this)
                Log.d("MainActivity", "支持的刷新率: $availableRates")
                
                // 获取最高刷新率作为首次设置
                val highestRate = availableRates.firstOrNull() ?: 60f
                Log.d("MainActivity", "使用最高刷新率: $highestRate")
                
                // 设置刷新率
                val result = DisplayControlUtil.setRefreshRate(this, highestRate)
                Log.d("MainActivity", "设置刷新率结果: $result")
                
                // The rate is saved and the flag marked only when setRefreshRate returns true. A
                // false result leaves the flag unset, so the whole block runs again on the next
                // launch.
                if (result) {
                    // 保存刷新率并标记初始化完成
                    DisplayControlUtil.saveCurrentRefreshRate(this, highestRate)
                    DisplayControlUtil.markRefreshRateInitialized(this)
                }
            } catch (e: Exception) {
                // A failure is only logged. Startup continues and the flag stays unset.
                LogUtil.logWithPrefix("设置刷新率失败: ", e.message, "MainActivity")
            }
        }

        // 初始化播放控制器
        playController = PlayController.getInstance(this)

        // The gradient only needs the binding. Color changes re-run this later through
        // subscribeToColorChanges.
        applyBottomBarGradient()
        
        // 注册播放状态监听器
        playController.addPlaybackStateListener(this)
        
        // 初始化MusicInfoManager
        MusicInfoManager.initialize(this)
        
        // 添加音乐信息订阅者
        MusicInfoManager.addSubscriber(this)
        
        // 恢复上次的播放状态
        MusicInfoManager.restorePlaybackState(this)
        
        // 如果启用了"启动时自动播放"，则监听播放状态，在READY时自动加载并准备恢复逻辑
        if (com.jaltaria.rcloud.manager.SettingsManager.isAutoPlayOnStart) {
            // Collection lasts as long as lifecycleScope and acts on every READY emission. The two
            // checks inside keep it from restarting a song that is already playing. They also skip
            // it when there is no stored track.
            lifecycleScope.launch {
                playController.playbackState.collect { state ->
                    if (state == PlayController.PlaybackState.READY) {
                        // 只有在有音乐信息时才执行播放逻辑
                        if (MusicInfoManager.hasCurrentMusicInfo()) {
                            // 确保没有在播放
                            if (!playController.isCurrentlyPlaying()) {
                                // 恢复上次播放状态并播放
                                MusicInfoManager.restoreAndPlayStoredSong(this@MainActivity, false)
                            }
                        }
                    }
                }
            }
        }
        
        // 订阅颜色变化，动态更新底部栏渐变
        subscribeToColorChanges()

        // 初始化Fragment
        initFragments()
        
        // 设置底部导航
        setupBottomBar()
        
        // 初始化BottomCardManager（在setupBottomBar之后）
        BottomCardManager.INSTANCE.initialize(this)

        // 加载打卡数据
        loadCheckinData()
        
        // 设置底部栏模糊效果
        setupBottomBlur()
        
        // 从SettingsManager加载卡片顺序设置
        val cardOrderSetting = com.jaltaria.rcloud.manager.SettingsManager.getCardOrder()
        // Each element of the stored order is turned into its text and parsed as an Int. For
        // example, elements whose text is 2, 0 and 3 give [2, 0, 3]. An element that is not
        // numeric would throw NumberFormatException here.
        val orderList = cardOrderSetting.map { it.toString().toInt() }
        binding.bottomBar.setCardOrder(orderList)
        
        // 同步卡片可见性设置
        binding.bottomBar.updateCardVisibilityFromManager()
        
        // 应用初始模糊效果设置
        updateBlurEffect()
        
        // 注册SharedPreferences监听器以监听SettingsManager和BottomCardManager的变化
        getSharedPreferences("app_settings", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(cardOrderListener)
        // SharedPreferences keeps only weak references to listeners. Holding both listeners in
        // fields keeps them reachable for the activity's lifetime. onDestroy unregisters them.
        getSharedPreferences("bottom_card_settings", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(cardVisibilityListener)
        
        // 设置返回键处理
        setupBackPressedHandler()

        // 应用系统栏insets到底部导航栏
        val bottomBar = binding.bottomBar
        // The bottom bar gets the system bar insets, since edge-to-edge is enabled earlier in
        // onCreate.
        InsetsApplyUtil.applySystemBarInsetsToMarinBottom(bottomBar)
        
        // 设置窗口软键盘模式为自动调整大小，确保键盘弹出时界面正确调整
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or 
                                 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The launch intent's deep link is handled only after the fragments and bottom bar exist.
        // Later intents go through onNewIntent.
        DeepLinkManager.handleDeepLink(this, intent)

        // This also triggers the update check, but only for a logged-in user.
        fetchUserInfo()

        // 检查通知权限并启动保活服务
        if (hasNotificationPermission()) {
            // With permission already granted, the keep-alive service starts at once. Otherwise,
            // on API 33+ the permission launcher starts it later from its callback.
            startKeepAliveService()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The launcher field is registered at construction, before onCreate. That is
                // required, because registerForActivityResult must be called before the activity
                // reaches STARTED.
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startKeepAliveService()
            }
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onDestroy() {
        // The subscriber and listener are removed before the controller is released. This stops
        // this activity from receiving callbacks during teardown.
        super.onDestroy()
        // 移除音乐信息订阅者
        MusicInfoManager.removeSubscriber(this)
        // 注销播放状态监听器
        playController.removePlaybackStateListener(this)
        // 释放播放控制器资源
        playController.release()
        // 注销SharedPreferences监听器
        getSharedPreferences("app_settings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(cardOrderListener)
        // This must use the same preference names and listener instances as onCreate; otherwise
        // the listeners stay registered.
        getSharedPreferences("bottom_card_settings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(cardVisibilityListener)
    }

    /**
     * 底部栏卡片顺序变化的监听器
     */
    private val cardOrderListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "card_order") {
            // 当SettingsManager中的卡片顺序发生变化时，更新底部栏卡片顺序
            val cardOrderSetting = com.jaltaria.rcloud.manager.SettingsManager.getCardOrder()
            // Uses the same parsing as onCreate, so a new order from settings takes effect without
            // recreating the activity.
            val orderList = cardOrderSetting.map { it.toString().toInt() }
            binding.bottomBar.setCardOrder(orderList)
        }
    }
    
    /**
     * 底部栏卡片可见性和模糊效果变化的监听器
     */
    private val cardVisibilityListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            "show_home", "show_play", "show_search", "show_profile" -> {
                // 当卡片可见性设置变化时，更新底部栏卡片可见性
                binding.bottomBar.updateCardVisibilityFromManager()
            }
            "enable_blur" -> {
                // 当模糊开关设置变化时，更新模糊效果
                updateBlurEffect()
            }
            "blur_radius", "blur_downscale_factor" -> {
                // 当模糊参数设置变化时，更新模糊效果参数
                updateBlurEffectParameters()
            }
        }
    }
    
    /**
     * 根据BottomCardManager的设置更新模糊效果
     * 包括背景色透明度和模糊开关的联动
     */
    private fun updateBlurEffect() {
        // The blur is only turned on when it is enabled and the device runs Android 12 (API 31) or
        // newer. On older devices the opaque card background is used even with the setting on.
        val isEnableBlur = BottomCardManager.INSTANCE.isEnableBlur
        
        if (isEnableBlur && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // 开启模糊时：模糊半径设置为8

            // 设置模糊半径（启用模糊）
            binding.bottomBar.blurViews.forEach { blurView ->
                blurView.setBlurRadius(8.0f)
                // This key is assigned only when blur is turned on; the off branch leaves it as it
                // is.
                blurView.traceBlurOverlayColorKey = "blur_color"  // 确保使用正确的颜色key
            }
            // 确保模糊效果生效
            applyBlur(binding.bottomBar.blurViews, binding.mainBlurTarget)
            // 设置底部栏背景完全透明，让模糊效果更明显
            binding.bottomBar.setCardBackgroundTransparent()
        } else {
            // 关闭模糊时：模糊半径设置为0
            binding.bottomBar.blurViews.forEach { blurView ->
                blurView.setBlurRadius(0.0f)
            }
            // 设置底部栏背景为不透明
            binding.bottomBar.setCardBackgroundLevel2()
        }
    }
    
    /**
     * 根据BottomCardManager的设置更新模糊效果参数
     */
    private fun updateBlurEffectParameters() {
        val isEnableBlur = BottomCardManager.INSTANCE.isEnableBlur
        if (isEnableBlur && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val blurRadius = BottomCardManager.INSTANCE.getBlurRadius()
            val blurDownscaleFactor = BottomCardManager.INSTANCE.getBlurDownscaleFactor()
            
            // The radius and downscale factor are pushed to the existing views. Nothing changes
            // when blur is off or below API 31.
            binding.bottomBar.blurViews.forEach { blurView ->
                // 更新模糊半径
                blurView.setBlurRadius(blurRadius)
                
            }
            // applyBlur reads the same settings again and rebuilds each view's blur, so the
            // downscale factor read above takes effect there.
            applyBlur(binding.bottomBar.blurViews, binding.mainBlurTarget)
        }
    }

    /**
     * 设置返回键处理
     */
    private fun setupBackPressedHandler() {
        // The callback is registered with this activity as owner, so it is removed when the
        // activity is destroyed. It is always enabled.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses are handled in order. An open search view closes first. Then
                // PlaylistDetailsBackPressManager gets a chance to handle it.
                if (currentFragment == searchFragment) {
                    if (searchFragment.isSearchViewOpen()) {
                        searchFragment.closeSearchView()
                        return
                    }
                }
                if (PlaylistDetailsBackPressManager.handleOnBackPressed()) {
                    return
                }
                // When neither handles it, the task moves to the background instead of finishing.
                // The activity and its player stay alive.
                moveTaskToBack(true)
            }
        })
    }
    
    /**
     * 从播放器页面返回到播放器
     */
    private fun navigateBackFromPlayer() {
        showToast("返回播放器")
    }
    
    /**
     * 启动保活服务
     */
    private fun startKeepAliveService() {
        // The service is started and a work job is scheduled together.
        KeepAliveUtil.INSTANCE.startKeepAliveService(this)
        KeepAliveUtil.INSTANCE.scheduleKeepAliveWork(this)
    }
    
    /**
     * 权限请求结果启动器
     */
    private val requestNotificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Granting the permission starts the keep-alive work. Denying it only shows a long
            // toast, and the request is not repeated until the next onCreate.
            startKeepAliveService()
        } else {
            Toast.makeText(this, "需要通知权限才能保持应用后台运行", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * 检查通知权限是否已授予
     */
    private fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the method returns
            // true there.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * 从服务器获取用户信息并检查应用更新
     */
    private fun fetchUserInfo() {
        // The login check here uses UserManager's token, while loadCheckinData reads
        // LocalUserManager's token.
        val userManager = UserManager.getInstance(this)
        val userToken = userManager.getUserToken()
        
        // 检查用户是否已登录
        if (userToken.isEmpty()) {
            showToast("用户未登录，无法获取用户信息")
            // With no token, the update check below is skipped as well.
            return
        }
        
        // 调用UserManager的方法获取用户信息
        userManager.fetchUserInfoFromServer(userToken, this)
        checkAppUpdate()
    }

    /**
     * 加载打卡天数和今日打卡状态
     */
    private fun loadCheckinData() {
        val userToken = LocalUserManager.getInstance(this).getUserToken()
        if (userToken.isEmpty()) {
            return
        }
        // Both requests run one after the other in one coroutine. Each has its own try block, so a
        // failure in the first still lets the second run. Local data changes only on a successful
        // Result with status 200 and non-null data.
        lifecycleScope.launch {
            try {
                CheckinManager.getTotalCheckinDays(userToken).onSuccess { response: TotalCheckinResponse ->
                    if (response.status == 200 && response.data != null) {
                        LocalUserManager.getInstance(this@MainActivity)
                            .updateCheckinDays(response.data.totalCheckinDays)
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "获取打卡天数失败: ${e.message}")
            }
            try {
                CheckinManager.checkToday(userToken).onSuccess { response: CheckTodayResponse ->
                    if (response.status == 200 && response.data != null) {
                        LocalUserManager.getInstance(this@MainActivity)
                            .updateTodayCheckedIn(response.data.hasCheckedIn)
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "获取今天打卡状态失败: ${e.message}")
            }
        }
    }

    /**
     * Sends the installed version name to AppUpdateManager and reports the outcome to the home
     * page.
     */
    private fun checkAppUpdate() {
        val currentVersion = getAppVersionName()
        val updateManager = AppUpdateManager.getInstance(this)
        Log.d("MainActivity", "开始检查更新，当前版本: $currentVersion")

        updateManager.checkUpdate(
            device = "android",
            currentVer = currentVersion,
            onSuccess = { updateData: CheckUpdateData ->
                Log.d("MainActivity", "检查更新成功: hasUpdate=${updateData.hasUpdate}, forceUpdate=${updateData.forceUpdate}, version=${updateData.version}")
                runOnUiThread {
                    // The callbacks post to the UI thread before touching homeFragment, whichever
                    // thread they arrive on.
                    homeFragment.updateUpdateUI(
                        updateData.hasUpdate,
                        updateData.forceUpdate,
                        updateData.version?.versionName
                    )
                    // When no update exists, any downloaded installer is no longer needed and is
                    // deleted. A failed check does the same and also reports no update.
                    if (!updateData.hasUpdate) {
                        cleanupDownloadedApk()
                    }
                }
            },
            onFailure = { error: String ->
                Log.e("MainActivity", "检查更新失败: $error")
                runOnUiThread {
                    homeFragment.updateUpdateUI(hasUpdate = false, forceUpdate = false, newVersion = null)
                    cleanupDownloadedApk()
                }
            }
        )
    }

    /**
     * Deletes every .apk file in app_updates under the app's external files directory. The
     * directory itself is removed only if nothing else remains in it.
     */
    private fun cleanupDownloadedApk() {
        try {
            val updateDir = File(getExternalFilesDir(null), "app_updates")
            if (updateDir.exists() && updateDir.isDirectory) {
                // listFiles returns null on an I/O error; the safe call then skips the loop.
                updateDir.listFiles { _, name -> name.endsWith(".apk") }?.forEach { file ->
                    if (file.delete()) {
                        Log.d("MainActivity", "已删除旧版本安装包: ${file.name}")
                    } else {
                        Log.e("MainActivity", "删除安装包失败: ${file.name}")
                    }
                }
                // Other files in the directory block its removal, so only a directory that is
                // empty after the apk cleanup gets deleted.
                if (updateDir.listFiles()?.isEmpty() == true) {
                    updateDir.delete()
                }
            }
        } catch (e: Exception) {
            // Any exception is logged, so cleanup never interrupts the update callback.
            LogUtil.logWithPrefix("清理安装包失败: ", e.message, "MainActivity")
        }
    }

    private fun getAppVersionName(): String {
        return try {
            // A null versionName and a lookup failure both fall back to "1.0.0". In those cases,
            // that is the version sent to the update check.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
    


    /**
     * 设置底部栏模糊效果
     */
    private fun setupBottomBlur() {
        // Blur is applied at startup only when enabled and on API 31+. Otherwise the views are
        // left as the layout creates them.
        if (BottomCardManager.INSTANCE.isEnableBlur && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val bottomBar = binding.bottomBar
            val blurViews = bottomBar.blurViews
            val mainBlurTarget = binding.mainBlurTarget
            
            applyBlur(blurViews, mainBlurTarget)
        }
    }
    
    /**
     * 应用模糊效果到指定的BlurView列表
     * @param blurViews 需要应用模糊的BlurView列表
     * @param target 作为模糊目标的BlurTarget
     */
    private fun applyBlur(blurViews: List<BlurView>, target: BlurTarget) {
        // The settings are read once per call and used for every view in the list.
        val blurDownscaleFactor = BottomCardManager.INSTANCE.getBlurDownscaleFactor()
        val blurRadius = BottomCardManager.INSTANCE.getBlurRadius()
        
        // Each view has its own try block, so one view that fails to set up does not stop the
        // rest. Setting the radius to 0 first clears the old value before setupWith binds the view
        // to the target again.
        blurViews.forEach { blurView ->
            try {
                // 重置模糊半径
                blurView.setBlurRadius(0f)
                // 设置新的模糊效果
                blurView.setupWith(target, blurDownscaleFactor, false)
                    .setBlurAutoUpdate(true)
                    .setBlurRadius(blurRadius)
                blurView.invalidate()
            } catch (e: Exception) {
                Log.e("MainActivity", "模糊效果应用失败，已跳过", e)
            }
        }
    }

    /**
     * Paints the bottom bar container with a vertical gradient. It runs from the theme's
     * background_level1 color at the bottom to fully transparent at the top. The method is
     * internal, so other classes in the module can re-apply it.
     */
    internal fun applyBottomBarGradient() {
        val gradientColors = intArrayOf(
            TraceColorManager.getColor("background_level1", 0),
            Color.TRANSPARENT
        )

        val gradientDrawable = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
            gradientColors
        ).apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        }

        binding.bottomBarContainer.background = gradientDrawable
    }

    /**
     * Every emission of TraceColorManager.colors rebuilds the gradient with the current color.
     * Collection stops when lifecycleScope is cancelled.
     */
    private fun subscribeToColorChanges() {
        lifecycleScope.launch {
            TraceColorManager.colors.collect {
                applyBottomBarGradient()
            }
        }
    }

    companion object {
        /**
         * Static fields are shared by every MainActivity instance and live as long as the process.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
        /**
         * 记录播放器面板是否正在显示，用于控制状态栏颜色
         */
        var isPlayerPanelOpen = false
    }

    /**
     * The status bar style is reapplied on each resume. The open player panel takes priority over
     * the current page's style.
     */
    override fun onResume() {
        super.onResume()
        
        // 如果播放器面板显示，应该优先显示播放器面板的状态栏样式
        if (com.jaltaria.rcloud.MainActivity.isPlayerPanelOpen) {
             com.jaltaria.rcloud.theme.TraceStatusBarManager.setStatusBarBackgroundColor(this, android.graphics.Color.WHITE)
             com.jaltaria.rcloud.theme.TraceStatusBarManager.setStatusBarIconColor(this, false)
        } else {
            // With no current fragment, the status bar is left as it is.
            if (currentFragment != null) {
                if (currentFragment is ProfileFragment) {
                    com.jaltaria.rcloud.theme.TraceStatusBarManager.setStatusBarBackgroundColor(this, android.graphics.Color.WHITE)
                    com.jaltaria.rcloud.theme.TraceStatusBarManager.setStatusBarIconColor(this, false)
                } else {
                    com.jaltaria.rcloud.theme.TraceStatusBarManager.updateStatusBarStyle(this)
                }
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        Log.d("DeepLink", "onNewIntent: ${intent.data}")
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // first launched the activity.
        setIntent(intent)
        DeepLinkManager.handleDeepLink(this, intent)
    }
}
