/*
 * Shows the user's profile screen: a collapsing header with avatar, nickname and account
 * statistics above a tabbed pager of four library pages. onCreateView inflates the binding, and
 * onViewCreated first runs setupViews, which wires the pager, the tabs, the pull-to-bounce and
 * corner effects, the header data and the buttons. It then starts collectors on UserEventBus flows
 * that refresh parts of the header when updates arrive. Header values are read from UserManager
 * and LocalUserManager each time a section is filled, not cached here. The app bar's scroll offset
 * drives both the fade-in of the Vice avatar and name and the corner radius of cardMain.
 */
package com.jaltaria.rcloud.fragment.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.shape.RoundedCornerTreatment
import com.google.android.material.shape.ShapeAppearanceModel
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.ProfileViewPagerAdapter
import com.jaltaria.rcloud.container.chart.MusicChartPanel
import com.jaltaria.rcloud.databinding.FragmentProfileBinding
import com.jaltaria.rcloud.event.UserEventBus
import com.jaltaria.rcloud.manager.WebPanel
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.toolkit.qrtik.DimensionalActivity
import com.jaltaria.rcloud.ui.FragmentTransitionAnimator
import com.jaltaria.rcloud.utils.BackgroundBlur
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.widget.BounceLayout
import com.jaltaria.rcloud.widget.TagTabLayout
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProfileFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is null outside that
     * window.
     */
    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws if read while _binding is null, so every method that uses it, including the public
     * refresh methods, must run while the view exists.
     */
    private val binding
        get() = _binding!!

    private lateinit var viewPagerAdapter: ProfileViewPagerAdapter
    /**
     * Set to false here and not read or written anywhere else in this class.
     */
    private var hasPlayedAnimation = false

    private fun dpToPx(dp: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 6dp at density
        // 2.75 gives 16.5 + 0.5 = 17 px.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Seconds past the last whole minute are dropped. For example, 3725 s becomes 1 hour and 2
     * minutes, shown as "1小时2分钟"; 7200 s becomes "2小时"; 59 s becomes "0分钟".
     */
    private fun formatListenDuration(seconds: Int): String {
        if (seconds <= 0) return "0分钟"

        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60

        return when {
            hours == 0 -> "${minutes}分钟"
            minutes > 0 -> "${hours}小时${minutes}分钟"
            else -> "${hours}小时"
        }
    }

    /**
     * Returns the elapsed time since registration, in whole years once it reaches 365 days and in
     * days below that; for example, 800 days gives "2年" and 200 days gives "200天". Any text that
     * does not parse with the pattern below throws, and the catch turns that into "0天".
     */
    private fun formatRegistrationTime(registrationTime: String): String {
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val regDate = dateFormat.parse(registrationTime) ?: return "0天"
            val now = Date()
            val diffMillis = now.time - regDate.time
            // Integer division truncates partial days; the divisor is the number of milliseconds
            // in 24 hours.
            val diffDays = diffMillis / (1000 * 60 * 60 * 24)

            when {
                diffDays >= 365 -> "${diffDays / 365}年"
                else -> "${diffDays}天"
            }
        } catch (e: Exception) {
            "0天"
        }
    }

    /**
     * Re-reads the LeliPower value from LocalUserManager and shows it; onCheckinClick calls this
     * after a check-in.
     */
    private fun refreshLeliPower() {
        val context = requireContext()
        val localUserManager = LocalUserManager.getInstance(context)
        val includeExtraViewBinding = binding.includeExtraView
        val happyMotionView = includeExtraViewBinding.root.findViewById<TraceTextView>(R.id.happy_motion)
        happyMotionView.text = localUserManager.leliPower.toString()
    }

    /**
     * Public so that code outside the fragment can refresh the value; it is also called by the
     * listenDurationUpdatedEvent collector.
     */
    fun refreshListenDuration() {
        val context = requireContext()
        val localUserManager = LocalUserManager.getInstance(context)
        val includeExtraViewBinding = binding.includeExtraView
        val listenDurationView: TraceTextView =
            includeExtraViewBinding.root.findViewById(R.id.listen_duration)
        listenDurationView.text = formatListenDuration(localUserManager.listenDuration)
    }

    /**
     * Repeats the name and image part of setupUserInfo without resetting the Vice alphas, so the
     * current fade state is kept. A null URL leaves the image already shown in place.
     */
    fun refreshUserInfo() {
        val context = requireContext()
        val userManager = UserManager.getInstance(context)

        val nickname = userManager.nickname
        val avatarUrl = userManager.avatar
        val backgroundAvatarUrl = userManager.background

        // An empty nickname shows "未登录" in both the Just and the Vice name views.
        binding.userNameJust.text = nickname.takeIf { it.isNotEmpty() } ?: "未登录"
        binding.userNameVice.text = nickname.takeIf { it.isNotEmpty() } ?: "未登录"

        if (avatarUrl != null) {
            com.bumptech.glide.Glide.with(this)
                .load(avatarUrl)
                .placeholder(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .error(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .into(binding.userAvatarJust)
            com.bumptech.glide.Glide.with(this)
                .load(avatarUrl)
                .placeholder(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .error(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .into(binding.userAvatarVice)
        }

        if (backgroundAvatarUrl != null) {
            com.bumptech.glide.Glide.with(this)
                .load(backgroundAvatarUrl)
                .placeholder(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .error(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .into(binding.ivBackground)
        }
    }

    fun applyEnterAnimation() {
        // Does nothing when the view is not created.
        view?.let { view ->
            FragmentTransitionAnimator.animateViewFromBottom(view, duration = 300L)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding here drops the references to the destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views must be set up before any event collector can call the refresh methods, because
        // those methods read the views that setupViews fills.
        setupViews()

        subscribeToUserEvents()
    }

    private fun subscribeToUserEvents() {
        // Collecting in the view lifecycle scope cancels these collectors when the view is
        // destroyed, so they never touch a null binding. Only successful results trigger a
        // refresh; failures are ignored.
        viewLifecycleOwner.lifecycleScope.launch {
            UserEventBus.userAvatarUpdatedEvent.collect { result ->
                if (result.isSuccess) {
                    refreshUserInfo()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            UserEventBus.userBackgroundUpdatedEvent.collect { result ->
                if (result.isSuccess) {
                    refreshUserInfo()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            UserEventBus.listenDurationUpdatedEvent.collect { result ->
                if (result.isSuccess) {
                    refreshListenDuration()
                }
            }
        }
    }

    /**
     * The pager must get its adapter before setupTabs registers its page callback on it.
     * setupUserInfo also adds the app bar fade listener at its end.
     */
    private fun setupViews() {
        setupViewPager()
        setupTabs()
        setupBackgroundBlur()
        setupUserInfo()
        setupSearchIcon()

        val includeFunViewBinding = binding.includeFunView
        val rootView = includeFunViewBinding.root

        setFunBtn(rootView)

        binding.ivScan.setOnClickListener {
            val intent = Intent(requireContext(), DimensionalActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Every card gets a 10% background alpha. The check-in text and card are passed to
     * ProfileManager.loadTodayCheckinStatus before the click listener is attached.
     */
    private fun setFunBtn(view: View) {
        val cardRank = view.findViewById<TraceMaterialCardView>(R.id.card_rank)
        cardRank.setBackgroundAlpha(0.1f)
        cardRank.setOnClickListener {
            onRankCardClick()
        }

        val cardLocal = view.findViewById<TraceMaterialCardView>(R.id.card_local)
        cardLocal.setBackgroundAlpha(0.1f)
        cardLocal.setOnClickListener {
            onLocalCardClick()
        }

        val cardInvite = view.findViewById<TraceMaterialCardView>(R.id.card_invite)
        cardInvite.setBackgroundAlpha(0.1f)
        cardInvite.setOnClickListener {
            onInviteCardClick()
        }

        val cardCheck = view.findViewById<TraceMaterialCardView>(R.id.card_check)
        val tvCheck = view.findViewById<TraceTextView>(R.id.tv_check)
        ProfileManager.loadTodayCheckinStatus(this, tvCheck, cardCheck)
        cardCheck.setBackgroundAlpha(0.1f)
        cardCheck.setOnClickListener {
            onCheckinClick(tvCheck, cardCheck)
        }
    }

    private fun onRankCardClick() {
        // 处理榜单卡片点击事件
        JaltaRiaToast.show(requireContext(), getString(R.string.toast_feature_polishing))
    }

    private fun onLocalCardClick() {
        // 处理本地卡片点击事件
        JaltaRiaToast.show(requireContext(), getString(R.string.toast_feature_polishing))
    }

    private fun onInviteCardClick() {
        // 处理邀请卡片点击事件
        JaltaRiaToast.show(requireContext(), getString(R.string.toast_feature_polishing))
    }

    private fun onCheckinClick(tvCheck: TraceTextView, cardCheck: TraceMaterialCardView) {
        // When ProfileManager.handleCheckin invokes the trailing lambda, the streak-day count is
        // reloaded and the LeliPower value is re-read.
        ProfileManager.handleCheckin(this, tvCheck, cardCheck) {
            val includeExtraViewBinding = binding.includeExtraView
            val streakDaysView: TraceTextView =
                includeExtraViewBinding.root.findViewById(R.id.streak_days)
            ProfileManager.loadCheckinDays(this, streakDaysView)
            refreshLeliPower()
        }
    }

    private fun setupViewPager() {
        viewPagerAdapter = ProfileViewPagerAdapter(requireActivity())

        // The order of this list must match the order of the tab titles in setupTagTabLayout,
        // because tab positions and page positions map one to one.
        val fragments = listOf<Fragment>(PlaylistFragment(), DownFragment(), HistoryFragment(), ShareFragment())

        viewPagerAdapter.setFragments(fragments)
        binding.vpProfileLibrary.adapter = viewPagerAdapter
        // Keeps one page on each side of the current page alive.
        binding.vpProfileLibrary.offscreenPageLimit = 1

        // Child 0 of ViewPager2 is its internal scrolling view; turning off its overscroll removes
        // the edge glow at the first and last pages.
        binding.vpProfileLibrary.getChildAt(0)?.overScrollMode = View.OVER_SCROLL_NEVER
    }

    private fun setupTabs() {
        setupTagTabLayout()
    }

    private fun setupTagTabLayout() {
        val tabTitles = listOf("歌单", "下载", "历史播放", "我的分享")
        // Each tab has only a title and no first argument.
        val tabItems = ArrayList<TagTabLayout.TabItem>(tabTitles.size).apply {
            tabTitles.forEach { title ->
                add(TagTabLayout.TabItem(null, title))
            }
        }
        binding.tagTabLayout.setTabs(tabItems, 0)
        binding.tagTabLayout.setAlignment(TagTabLayout.Alignment.FIT)
        binding.tagTabLayout.setTextBold(TagTabLayout.TextBoldMode.NONE)
        
        viewLifecycleOwner.lifecycleScope.launch {
            // Recomputes the tab colors on every emission of the theme color flow; this stops with
            // the view lifecycle.
            TraceColorManager.colors.collect {
                updateTagTabColors()
            }
        }

        // The tab and the pager sync in both directions: a tap scrolls the pager smoothly, and a
        // swipe forwards its scroll offset and selected page back to the tab layout.
        binding.tagTabLayout.setOnTabSelectedListener { position ->
            binding.vpProfileLibrary.setCurrentItem(position, true)
        }

        binding.vpProfileLibrary.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                binding.tagTabLayout.onPageScrolled(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                binding.tagTabLayout.selectTab(position, false)
            }
        })
    }

    fun updateTagTabColors() {
        val primaryColor = TraceColorManager.getColor("colorPrimary", 0xff4caf50.toInt())
        // The primary color is used at alpha 51 of 255, about 20% opacity, as the tab card
        // background.
        val backgroundColor = android.graphics.Color.argb(51, android.graphics.Color.red(primaryColor), android.graphics.Color.green(primaryColor), android.graphics.Color.blue(primaryColor))
        val whiteColor = TraceColorManager.getColor("colorPrimary", 0xffffffff.toInt())
        val textColor = TraceColorManager.getColor("text_level2", 0x80ffffff.toInt())
        val countBadgeColor = TraceColorManager.getColor("coral_red", 0x80ffffff.toInt())
        
        binding.tagTabLayout.setCardColor(backgroundColor)
        binding.tagTabLayout.setSelectedTextColor(whiteColor)
        binding.tagTabLayout.setUnselectedTextColor(textColor)
        binding.tagTabLayout.setCountBadgeColor(countBadgeColor)
    }

    private fun setupBackgroundBlur() {
        // Below Android 12 (API 31), none of the bounce, background scaling or corner-radius
        // effects are installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }

        // Bounce is enabled only when the app bar is fully expanded, that is, when the offset is
        // 0.
        binding.rvAppBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            binding.bounceLayout.setBounceEnabled(verticalOffset == 0)
        }

        binding.bounceLayout.setOnBounceListener(object : BounceLayout.OnBounceListener {
            override fun onPull(overScrollAmount: Float, maxOverScroll: Int) {
                // progress is the fraction of the maximum pull. The background grows by up to
                // 130%; for example, a half pull gives a scale of 1 + 0.5 × 1.3 = 1.65.
                val progress = overScrollAmount / maxOverScroll
                val scale = 1.0f + (progress * 1.3f)

                binding.ivBackground.scaleX = scale
                binding.ivBackground.scaleY = scale
            }

            // Restores the background's normal size once the bounce is released.
            override fun onBounceEnd() {
                binding.ivBackground.scaleX = 1.0f
                binding.ivBackground.scaleY = 1.0f
            }
        })

        binding.bounceLayout.setMaxPullDistanceDp(100f)

        binding.rvAppBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            updateBackgroundBlur(appBarLayout, verticalOffset)
        }

        // Applies the expanded state once at start, so the card begins with a full 6dp top radius
        // before any scroll event arrives.
        updateBackgroundBlur(binding.rvAppBarLayout, 0)
    }

    /**
     * As the app bar collapses, the Vice avatar and name fade in. They are fully transparent when
     * expanded (offset 0) and fully opaque when collapsed (|offset| equals totalScrollRange).
     * setupUserInfo sets them to alpha 0 to match the expanded start.
     */
    private fun setupAppBarOffsetListener() {
        binding.rvAppBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollRange = appBarLayout.totalScrollRange
            // A zero scroll range would divide by zero, so it is treated as expanded.
            val progress = if (totalScrollRange == 0) 0f
            else kotlin.math.abs(verticalOffset).toFloat() / totalScrollRange.toFloat()

            val fadeAlpha = progress.coerceIn(0f, 1f)

            val vice = binding.userAvatarVice
            vice.alpha = fadeAlpha
            binding.userNameVice.alpha = fadeAlpha
        }
    }

    private fun updateBackgroundBlur(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }

        val totalScrollRange = appBarLayout.totalScrollRange
        // Skips the update when the layout has no scroll range yet, such as before it has been
        // measured.
        if (totalScrollRange <= 0) {
            return
        }

        // verticalOffset is 0 or negative while collapsing, so it is negated. For example, an
        // offset of -150 with a range of 300 gives a progress of 0.5.
        val progress = (-verticalOffset.toFloat() / totalScrollRange).coerceIn(0f, 1f)
        val blurRadius = 0f * progress

        val ivBackground = binding.ivBackground
        BackgroundBlur.setBlur(ivBackground, blurRadius)

        updateCardCornerRadius(progress)
    }

    private fun updateCardCornerRadius(progress: Float) {
        // The top corners shrink linearly from 6dp when expanded to 0 when collapsed; a progress
        // of 0.5 gives 3dp.
        val radiusPx = dpToPx((1.0f - progress) * 6f)

        val shapeAppearanceModel = ShapeAppearanceModel.Builder()
            .setTopLeftCornerSize(radiusPx.toFloat())
            .setTopRightCornerSize(radiusPx.toFloat())
            .setBottomLeftCornerSize(0f)
            .setBottomRightCornerSize(0f)
            .setTopLeftCorner(RoundedCornerTreatment())
            .setTopRightCorner(RoundedCornerTreatment())
            .setBottomLeftCorner(RoundedCornerTreatment())
            .setBottomRightCorner(RoundedCornerTreatment())
            .build()

        binding.cardMain.shapeAppearanceModel = shapeAppearanceModel
    }

    private fun setupUserInfo() {
        val context = requireContext()
        val userManager = UserManager.getInstance(context)

        val nickname = userManager.nickname
        val avatarUrl = userManager.avatar
        val backgroundAvatarUrl = userManager.background

        // Starts the Vice views hidden, matching the expanded app bar that the offset listener
        // assumes.
        binding.userAvatarVice.alpha = 0f
        binding.userNameVice.alpha = 0f

        binding.userNameJust.text = nickname.takeIf { it.isNotEmpty() } ?: "未登录"
        binding.userNameVice.text = nickname.takeIf { it.isNotEmpty() } ?: "未登录"

        if (avatarUrl != null) {
            com.bumptech.glide.Glide.with(this)
                .load(avatarUrl)
                .placeholder(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .error(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .into(binding.userAvatarJust)
            com.bumptech.glide.Glide.with(this)
                .load(avatarUrl)
                .placeholder(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .error(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .into(binding.userAvatarVice)
        }

        if (backgroundAvatarUrl != null) {
            com.bumptech.glide.Glide.with(this)
                .load(backgroundAvatarUrl)
                .placeholder(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .error(com.jaltaria.rcloud.R.drawable.zhan_wei)
                .into(binding.ivBackground)
        }

        val localUserManager = LocalUserManager.getInstance(context)
        binding.followCount.text = localUserManager.userFollowCount.toString()
        binding.fansCount.text = localUserManager.userFansCount.toString()

        val includeExtraViewBinding = binding.includeExtraView
        val rootView = includeExtraViewBinding.root

        val registerTime: TextView =
            rootView.findViewById(R.id.register_time)
        val createdAt = localUserManager.createdAt
        // With an empty createdAt value, register_time keeps the text it already has in the
        // layout.
        if (createdAt.isNotEmpty()) {
            registerTime.text = formatRegistrationTime(createdAt)
        }

        val listenDurationView: TraceTextView =
            rootView.findViewById(R.id.listen_duration)
        listenDurationView.text = formatListenDuration(localUserManager.listenDuration)

        val listenContent = rootView.findViewById<View>(R.id.listen_content)
        // The LocalUserManager instance is captured here, and the duration is read when the tap
        // happens, not at setup time.
        listenContent.setOnClickListener { onListenDurationClick(localUserManager) }

        val streakDaysView: TraceTextView =
            rootView.findViewById(R.id.streak_days)
        ProfileManager.loadCheckinDays(this@ProfileFragment, streakDaysView)

        val happyMotionView: TraceTextView =
            rootView.findViewById(R.id.happy_motion)
        happyMotionView.text = localUserManager.leliPower.toString()

        val cardLevel = rootView.findViewById<TraceMaterialCardView>(R.id.card_level)
        val userLevel: TraceTextView = rootView.findViewById(R.id.user_level)

        val level = localUserManager.level
        // Shows the level with the prefix "lv.", for example "lv.3".
        userLevel.text = "lv.$level"

        cardLevel.setOnClickListener {
            // Builds the level-rules page address with MiddleOut.requestLink from the given
            // relative path, then opens it in WebPanel.
            val levelRulesUrl = MiddleOut.requestLink("public/level_rules.html")
            WebPanel.openWebView(requireContext(), levelRulesUrl)
        }

        setupAppBarOffsetListener()
    }

    fun onListenDurationClick(localUserManager: LocalUserManager) {
        val totalSeconds = localUserManager.listenDuration
        // Uses the same hours and minutes split as formatListenDuration, passing the two numbers
        // to the chart panel instead of a formatted string.
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        MusicChartPanel.openPanel(requireContext(), hours, minutes)
    }

    private fun setupSearchIcon() {
        binding.ivSearch.setOnClickListener {
        }
    }
}
