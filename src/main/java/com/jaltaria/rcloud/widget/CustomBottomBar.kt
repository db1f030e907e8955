/*
 * Runs a four-slot bottom bar. Slots 0, 2 and 3 are tab cards whose icon tint marks the selected
 * tab, and slot 1 (card2) is a small music player with title, artist, cover and a play/pause
 * button. Views come from a binding inflated into this layout. Init binds the cards to the corner
 * animator, wires clicks, tints every icon as unselected and then applies XML attributes. Tab taps
 * move the highlight before notifying OnItemSelectedListener, while card2 and the play button
 * report to OnMusicPlayerClickListener. Other methods fade, scale, reorder, show or hide cards,
 * some following BottomCardManager's flags, and animate card2 between a centered fixed-width pill
 * and an equal-width slot.
 */
package com.jaltaria.rcloud.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.CustomBottomBarBinding
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.theme.TraceBlurView
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.utils.CornerAnimator
import com.jaltaria.rcloud.utils.ElasticAnimator
import com.jaltaria.rcloud.utils.GlideImageLoader
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import java.io.File
import unnamed.ArgChecks

class CustomBottomBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // 使用ViewBinding
    private val binding: CustomBottomBarBinding = CustomBottomBarBinding.inflate(
        LayoutInflater.from(context), this, true
    )
    
    // 获取所有布局中的视图（使用ViewBinding）- 卡片是TraceMaterialCardView类型
    private val card1 = binding.card1
    private val card2 = binding.card2
    private val card3 = binding.card3
    private val card4 = binding.card4
    
    /**
     * One blur layer per card, handed out by index through getBlurView and as a list through
     * blurViews.
     */
    private val blurView1 = binding.blurView1
    private val blurView2 = binding.blurView2
    private val blurView3 = binding.blurView3
    private val blurView4 = binding.blurView4
    
    /**
     * There is no icon2 because slot 1 is the player, so every icon method skips index 1.
     */
    private val icon1 = binding.icon1
    private val icon3 = binding.icon3
    private val icon4 = binding.icon4
    
    private val musicCoverContainer = binding.musicCoverContainer // TraceCardView类型
    private val musicCover = binding.musicCover
    private val musicInfoLayout = binding.musicInfoLayout
    private val musicNameText = binding.musicNameText
    private val musicArtistText = binding.musicArtistText
    private val playPauseButton = binding.playPauseButton

    // 圆角动画管理器
    private val cornerAnimator = CornerAnimator()

    // 播放状态
    private var isPlaying = false

    /**
     * Holds whatever index setSelectedItem last received, including 1 or an out-of-range value
     * that highlights nothing.
     */
    private var currentSelectedIndex = 0
    private var onItemSelectedListener: OnItemSelectedListener? = null
    private var onMusicPlayerClickListener: OnMusicPlayerClickListener? = null

    // 接口定义
    interface OnItemSelectedListener {
        /**
         * Called after the highlight has already moved, with 0, 2 or 3 from the card taps or
         * whatever index a caller passes elsewhere.
         */
        fun onItemSelected(index: Int)
    }

    interface OnMusicPlayerClickListener {
        /**
         * Fired by a tap on card2 itself; that tap leaves the tab highlight and
         * currentSelectedIndex untouched.
         */
        fun onMusicPlayerClick()
        /**
         * Receives the state after the toggle, so true means the button now shows the pause icon.
         */
        fun onPlayPauseClick(isPlaying: Boolean)
    }

    /**
     * Order matters here: listeners and the neutral icon tint are set before initAttrs, so an XML
     * selectedIndex is painted on top of the reset instead of being wiped by it.
     */
    init {
        // 设置跑马灯效果
        musicNameText.isSelected = true

        // 绑定圆角属性到动画管理器
        cornerAnimator.bind(card1)
        cornerAnimator.bind(card2)
        cornerAnimator.bind(card3)
        cornerAnimator.bind(card4)

        // 设置默认点击监听器
        setupClickListeners()

        // 重置所有卡片
        resetAllCards()

        // Only runs for XML inflation; a view built in code keeps the layout's icons and no
        // highlight.
        attrs?.let { initAttrs(it) }
    }

    /**
     * Converts with the screen density and truncates toward zero, e.g. 50dp at density 2.625 gives
     * 131.25, stored as 131 px.
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Reads the CustomBottomBar styleable: optional icons for slots 0, 2 and 3, optional tint keys
     * for all four cards, and the initial selected tab.
     */
    private fun initAttrs(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomBottomBar)
        try {
            // 获取图标资源ID，如果未设置则使用默认值
            val icon1Res = typedArray.getResourceId(
                R.styleable.CustomBottomBar_icon1, R.drawable.add
            )
            // R.drawable.add acts as the "not set" marker, so an attribute that names that same
            // drawable is ignored and the layout's own icon stays.
            if (icon1Res != R.drawable.add) {
                icon1.setImageResource(icon1Res)
            }

            val icon3Res = typedArray.getResourceId(
                R.styleable.CustomBottomBar_icon3, R.drawable.add
            )
            if (icon3Res != R.drawable.add) {
                icon3.setImageResource(icon3Res)
            }

            val icon4Res = typedArray.getResourceId(
                R.styleable.CustomBottomBar_icon4, R.drawable.add
            )
            if (icon4Res != R.drawable.add) {
                icon4.setImageResource(icon4Res)
            }

            // 获取卡片背景色配置（使用Trace Key）
            typedArray.getString(R.styleable.CustomBottomBar_card1Tint)?.let { tintKey ->
                card1.setTraceCardBackgroundTintKey(tintKey)
            }

            typedArray.getString(R.styleable.CustomBottomBar_card2Tint)?.let { tintKey ->
                card2.setTraceCardBackgroundTintKey(tintKey)
            }

            typedArray.getString(R.styleable.CustomBottomBar_card3Tint)?.let { tintKey ->
                card3.setTraceCardBackgroundTintKey(tintKey)
            }

            typedArray.getString(R.styleable.CustomBottomBar_card4Tint)?.let { tintKey ->
                card4.setTraceCardBackgroundTintKey(tintKey)
            }

            // 获取默认选中索引
            val selectedIndex = typedArray.getInt(R.styleable.CustomBottomBar_selectedIndex, 0)
            // A missing attribute yields 0, which highlights card1; 1 is skipped because the
            // player slot has no highlight, and values like 7 reach setSelectedItem and highlight
            // nothing.
            if (selectedIndex != 1) { // 1号位是播放器，不需要设置选中
                setSelectedItem(selectedIndex)
            }
        } finally {
            // In finally so the TypedArray is recycled even if setting an icon or tint throws.
            typedArray.recycle()
        }
    }

    /**
     * Every tap plays a keyboard-tap haptic first; cards 1, 3 and 4 map to indices 0, 2 and 3,
     * while card2 only forwards to the music listener.
     */
    private fun setupClickListeners() {
        card1.setOnClickListener { 
            HapticFeedbackHelper.performKeyboardTap(card1)
            onCardClicked(0) 
        }
        card2.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(card2)
            onMusicPlayerClickListener?.onMusicPlayerClick()
        }
        card3.setOnClickListener { 
            HapticFeedbackHelper.performKeyboardTap(card3)
            onCardClicked(2) 
        }
        card4.setOnClickListener { 
            HapticFeedbackHelper.performKeyboardTap(card4)
            onCardClicked(3) 
        }

        // 播放/暂停按钮点击事件
        playPauseButton.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(playPauseButton)
            
            // 播放/暂停按钮点击动画
            ElasticAnimator.start(playPauseButton)
            
            // 切换播放状态
            togglePlayPause()
        }
    }

    /**
     * The highlight is updated before the listener runs, so a listener that reads or changes
     * selection sees the new tab.
     */
    private fun onCardClicked(index: Int) {
        setSelectedItem(index)
        onItemSelectedListener?.onItemSelected(index)
    }

    /**
     * Puts the unselected tint on all three tab icons; card2 has no icon and is never reset.
     */
    private fun resetAllCards() {
        resetCard(card1, icon1)
        resetCard(card3, icon3)
        resetCard(card4, icon4)
    }

    private fun resetCard(card: TraceMaterialCardView, icon: TraceImageView) {
        icon.setTraceTintKey("image_level2") // 重置图标颜色
    }

    private fun setSelectedCard(card: TraceMaterialCardView, icon: TraceImageView) {
        icon.setTraceTintKey("colorPrimary") // 选中图标颜色
    }

    /**
     * Clears every highlight, then tints one icon; for index 1 or anything outside 0, 2 and 3 the
     * bar ends with no icon highlighted.
     */
    fun setSelectedItem(index: Int) {
        resetAllCards()

        when (index) {
            0 -> setSelectedCard(card1, icon1)
            // 1号位是播放器，不需要设置选中状态
            2 -> setSelectedCard(card3, icon3)
            3 -> setSelectedCard(card4, icon4)
        }

        // Stored even when no card matched, so the field can hold 1 or an out-of-range value.
        currentSelectedIndex = index
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        this.onItemSelectedListener = listener
    }

    fun setOnMusicPlayerClickListener(listener: OnMusicPlayerClickListener) {
        this.onMusicPlayerClickListener = listener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    // 音乐播放器相关方法

    fun setMusicInfo(musicName: String, artistName: String, coverUrl: String? = null) {
        // A null coverUrl leaves the previously loaded cover in place, unlike updateMusicInfo,
        // which loads the placeholder.
        musicNameText.text = musicName
        musicArtistText.text = artistName

        // 加载封面图片（如果提供了URL）
        coverUrl?.let { url ->
            GlideImageLoader.load(musicCover, url)
        }
    }

    /**
     * 更新音乐信息，封面优先使用本地缓存文件
     */
    fun updateMusicInfo(
        musicName: String,
        artistName: String,
        coverUrl: String? = null,
        coverCacheKey: String? = null,
        coverCacheGroup: String? = null
    ) {
        musicNameText.text = musicName
        musicArtistText.text = artistName

        // No URL means the placeholder; with a URL, the cached file is tried only when both cache
        // key and group are given, else the URL is loaded directly.
        if (coverUrl != null) {
            if (coverCacheKey != null && coverCacheGroup != null) {
                // Only looks up an existing cache path; nothing here stores the downloaded cover,
                // so a miss falls back to the network URL each time.
                val cacheFilePath = ImageCacheManager.getInstance(context)
                    .getCacheFilePath(coverCacheGroup, coverCacheKey)
                if (cacheFilePath != null) {
                    // 已缓存，直接加载本地文件
                    GlideImageLoader.load(musicCover, File(cacheFilePath))
                } else {
                    GlideImageLoader.load(musicCover, coverUrl)
                }
            } else {
                GlideImageLoader.load(musicCover, coverUrl)
            }
        } else {
            // 默认占位图
            GlideImageLoader.load(musicCover, R.drawable.zhan_wei)
        }
    }

    fun setMusicName(name: String) {
        musicNameText.text = name
    }

    fun setArtistName(artist: String) {
        musicArtistText.text = artist
    }

    fun setMusicCover(coverUrl: String) {
        // 判断是URL还是本地路径
        if (coverUrl.startsWith("http://") || coverUrl.startsWith("https://")) {
            // 网络URL，使用Glide加载
            GlideImageLoader.load(musicCover, coverUrl)
        } else if (coverUrl.startsWith("/")) {
            // 本地文件路径，使用Glide加载
            GlideImageLoader.load(musicCover, coverUrl)
        } else {
            // 默认占位图
            GlideImageLoader.load(musicCover, R.drawable.zhan_wei)
        }
    }

    /**
     * Flips the local state and icon before notifying, so the button reacts immediately and the
     * listener receives the new state.
     */
    private fun togglePlayPause() {
        isPlaying = !isPlaying
        updatePlayPauseIcon()

        onMusicPlayerClickListener?.onPlayPauseClick(isPlaying)
    }

    /**
     * The icon shows the action a tap would take: pause while playing, play while stopped.
     */
    private fun updatePlayPauseIcon() {
        val iconRes = if (isPlaying) {
            R.drawable.lh_media_pause // 播放状态时显示暂停图标
        } else {
            R.drawable.lh_media_play // 暂停状态时显示播放图标
        }
        playPauseButton.setImageResource(iconRes)
    }

    fun getPlayingState(): Boolean = isPlaying

    /**
     * Syncs the button with the real player state without calling onPlayPauseClick, so it cannot
     * echo back to the listener.
     */
    fun setPlayingState(playing: Boolean) {
        isPlaying = playing
        updatePlayPauseIcon()
    }

    // 单独设置每个卡片的背景色（使用Trace Key）
    fun setCardTint(cardIndex: Int, tintKey: String) {
        // Accepts index 1, unlike the icon setters; indices outside 0..3 are ignored silently.
        when (cardIndex) {
            0 -> card1.setTraceCardBackgroundTintKey(tintKey)
            1 -> card2.setTraceCardBackgroundTintKey(tintKey)
            2 -> card3.setTraceCardBackgroundTintKey(tintKey)
            3 -> card4.setTraceCardBackgroundTintKey(tintKey)
        }
    }

    // 单独设置每个图标
    fun setIcon(cardIndex: Int, iconRes: Int) {
        // Index 1 and values outside 0..3 fall through without effect.
        when (cardIndex) {
            0 -> icon1.setImageResource(iconRes)
            2 -> icon3.setImageResource(iconRes)
            3 -> icon4.setImageResource(iconRes)
            // 1号位是播放器，不需要设置图标
        }
    }

    // 一次性设置所有图标
    fun setIcons(icon1Res: Int, icon3Res: Int, icon4Res: Int) {
        // Sets icons for slots 0, 2 and 3 in that order; the player slot has none.
        icon1.setImageResource(icon1Res)
        icon3.setImageResource(icon3Res)
        icon4.setImageResource(icon4Res)
    }

    /**
     * 根据偏移比例设置底部栏卡片的透明度
     *
     * @param offsetRatio 偏移比例，会被限制在0到1之间
     */
    fun setCardsAlphaByOffset(offsetRatio: Float) {
        // 限制透明度范围
        val clampedRatio = offsetRatio.coerceIn(0f, 1f)

        // 设置所有卡片的透明度
        card1.alpha = clampedRatio
        // For example, an offset of 1.3 clamps to 1 and -0.2 to 0; alpha 0 hides a card visually
        // but it keeps its layout space and still receives taps.
        card2.alpha = clampedRatio
        card3.alpha = clampedRatio
        card4.alpha = clampedRatio
    }

    /**
     * 根据偏移比例同时设置底部栏卡片的缩放和透明度
     *
     * @param offsetRatio 偏移比例，会被限制在0到1之间
     */
    fun setCardsScaleAndAlphaByOffset(offsetRatio: Float) {
        // Scale is a draw-time transform, so at ratio 0 the cards are drawn at zero size yet keep
        // their layout slots; at 0.5 each is drawn half size and half transparent.
        val clampedRatio = offsetRatio.coerceIn(0f, 1f)

        card1.scaleX = clampedRatio
        card1.scaleY = clampedRatio
        card1.alpha = clampedRatio

        card2.scaleX = clampedRatio
        card2.scaleY = clampedRatio
        card2.alpha = clampedRatio

        card3.scaleX = clampedRatio
        card3.scaleY = clampedRatio
        card3.alpha = clampedRatio

        card4.scaleX = clampedRatio
        card4.scaleY = clampedRatio
        card4.alpha = clampedRatio
    }

    /**
     * 隐藏所有卡片，并显示中心卡片
     *
     * @param onAnimationComplete 动画完成回调
     */
    fun hideCardsToShowCenterCard(onAnimationComplete: (() -> Unit)? = null) {
        // 获取所有卡片的布局参数
        val card1Params = card1.layoutParams as LinearLayout.LayoutParams
        // These casts require the cards' layout params to be LinearLayout.LayoutParams, otherwise
        // a ClassCastException is thrown before any animation starts.
        val card2Params = card2.layoutParams as LinearLayout.LayoutParams
        val card3Params = card3.layoutParams as LinearLayout.LayoutParams
        val card4Params = card4.layoutParams as LinearLayout.LayoutParams

        // 缩放隐藏所有卡片
        card1.animate()
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        card2.animate()
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        card3.animate()
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        card4.animate()
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        // 等待卡片隐藏动画完成后，显示中心卡片（卡片2）
        card1.postDelayed({
            // 隐藏卡片1、卡片3、卡片4，只保留卡片2
            card1.visibility = GONE
            // The 300 ms delay matches the 300 ms shrink, so the cards collapse to GONE only after
            // they have faded out, and card2 is also at scale 0 by then.
            card3.visibility = GONE
            card4.visibility = GONE

            // 卡片2改为居中的固定宽度（两侧60dp边距）
            val expandedParams = LinearLayout.LayoutParams(
                dpToPx(200f),
                dpToPx(50f)
            ).apply {
                // A fixed 200x50dp card with 60dp side margins replaces card2's weighted slot, so
                // it no longer stretches with the bar's width.
                gravity = android.view.Gravity.CENTER
                setMargins(dpToPx(60f), 0, dpToPx(60f), 0)
            }

            card2.layoutParams = expandedParams

            // 卡片2从0放大显示
            card2.scaleX = 0f
            card2.scaleY = 0f
            card2.alpha = 0f

            // Card2 restarts from zero because the first step shrank it too; the callback fires
            // roughly 700 ms after the call, 300 ms of shrink plus 400 ms of growth.
            card2.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    // 动画完成回调
                    onAnimationComplete?.invoke()
                }
                .start()
        }, 300)
    }
    
    /**
     * 隐藏中心卡片2，再按管理器配置显示卡片1、卡片3、卡片4
     *
     * @param onAnimationComplete 动画完成回调
     */
    fun showCardsToHideCenterCard(onAnimationComplete: (() -> Unit)? = null) {
        // 第一步：隐藏卡片2（缩小到中心）
        card2.animate()
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // 获取各卡片显示状态
                val showHome = BottomCardManager.INSTANCE.isShowHome
                // Flags are read when the shrink ends, not when the method is called, so changes
                // to the manager during those 300 ms still apply.
                val showPlay = BottomCardManager.INSTANCE.isShowPlay
                val showSearch = BottomCardManager.INSTANCE.isShowSearch
                val showProfile = BottomCardManager.INSTANCE.isShowProfile

                // 恢复显示
                card1.visibility = if (showHome) VISIBLE else GONE
                if (showHome) {
                    card1.scaleX = 1f
                    card1.scaleY = 1f
                    card1.alpha = 1f
                }

                card3.visibility = if (showProfile) VISIBLE else GONE
                if (showProfile) {
                    card3.scaleX = 1f
                    card3.scaleY = 1f
                    card3.alpha = 1f
                }

                card4.visibility = if (showSearch) VISIBLE else GONE
                if (showSearch) {
                    card4.scaleX = 1f
                    card4.scaleY = 1f
                    card4.alpha = 1f
                }

                // 第二步：卡片2恢复为等分宽度（两侧4dp边距）
                val targetMargin = dpToPx(4f)
                // Width 0 with weight 1 returns card2 to an equal share of the row beside the
                // other visible weighted cards, with 4dp on each side.
                val normalParams = LinearLayout.LayoutParams(
                    0,
                    dpToPx(50f),
                    1f
                ).apply {
                    marginStart = targetMargin
                    marginEnd = targetMargin
                }

                // Card2's visibility is not changed here, so with showPlay false it stays laid out
                // at the zero scale and alpha from the first step.
                card2.layoutParams = normalParams

                // 第三步：同时放大显示各卡片
                if (showHome) {
                    card1.scaleX = 0f
                    card1.scaleY = 0f
                    card1.alpha = 0f

                    card1.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(400)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                }

                // Every growth animation starts in the same frame with the same 400 ms duration,
                // so they finish together.
                if (showPlay) {
                    card2.scaleX = 0f
                    card2.scaleY = 0f
                    card2.alpha = 0f

                    card2.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(400)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                }

                if (showProfile) {
                    card3.scaleX = 0f
                    card3.scaleY = 0f
                    card3.alpha = 0f

                    card3.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(400)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                }

                // The callback is tied to card4's animation only; when card4 is hidden it runs at
                // once, while the other cards are still growing for 400 ms.
                if (showSearch) {
                    card4.scaleX = 0f
                    card4.scaleY = 0f
                    card4.alpha = 0f

                    card4.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(400)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction {
                            onAnimationComplete?.invoke()
                        }
                        .start()
                } else {
                    // 卡片4没有动画时，直接调用回调
                    onAnimationComplete?.invoke()
                }
            }
            .start()
    }

    /**
     * Passes the identity order, which puts the cards back as card1, card2, card3, card4 from left
     * to right.
     */
    fun resetCardOrder() {
        // 恢复默认卡片顺序 0,1,2,3
        setCardOrder(listOf(0, 1, 2, 3))
    }

    /**
     * 获取指定索引的BlurView
     */
    fun getBlurView(index: Int): TraceBlurView? = when (index) {
        // Indices outside 0..3 return null rather than throwing.
        0 -> blurView1
        1 -> blurView2
        2 -> blurView3
        3 -> blurView4
        else -> null
    }

    /**
     * 获取所有BlurView
     */
    val blurViews: List<TraceBlurView> get() = listOf(blurView1, blurView2, blurView3, blurView4)

    /**
     * 设置卡片默认覆盖色为level2背景色
     */
    fun setCardBackgroundLevel2() {
        // 为所有BlurView设置默认覆盖色为level2背景色
        listOf(blurView1, blurView2, blurView3, blurView4).forEach { blurView ->
            blurView.traceBlurOverlayColorKey = "background_level2"
        }
    }

    /**
     * 设置卡片透明背景
     */
    fun setCardBackgroundTransparent() {

        // 将所有卡片背景设置为透明
        listOf(card1, card2, card3, card4).forEach { card ->
            card.setCardBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * 根据指定顺序排列卡片
     *
     * @param order 卡片索引顺序列表，例如 [2, 0, 1, 3] 表示依次将 card3、card1、card2、card4 提到最前
     * 默认布局顺序（从左到右）：
     * - 位置0: card1
     * - 位置1: card2
     * - 位置2: card3
     * - 位置3: card4
     * 
     * 按照指定顺序依次调用 bringToFront()
     */
    fun setCardOrder(order: List<Int>) {
        // 验证输入：必须包含4个卡片的索引
        if (order.size != 4) {
            // report throws IllegalArgumentException, so the current order is left unchanged.
            ArgChecks.report("Order must contain exactly 4 indices")
            // If report returns instead of throwing, this return leaves the current order
            // untouched.
            return
        }

        // Catches duplicates once the size is known to be 4, e.g. [0, 0, 1, 2] has only 3 distinct
        // values.
        if (order.toSet().size != 4) {
            ArgChecks.report("Order must contain unique indices 0-3")
            return
        }

        // 验证索引范围：0-3
        if (order.all { it in 0..3 }.not()) {
            // Reached only with four distinct values, so this rejects sets such as [0, 1, 2, 4].
            ArgChecks.report("Order must contain indices in range 0-3")
            return
        }

        // 创建卡片映射：索引 -> 卡片
        val cardMap = mapOf(
            0 to card1,
            1 to card2,
            2 to card3,
            3 to card4
        )

        // 按照指定顺序，依次将卡片提到最前
        order.forEach { index ->
            cardMap[index]!!.bringToFront()
        }
    }

    /**
     * 从单例管理器更新显示卡片
     */
    fun updateCardVisibilityFromManager() {
        // With setCardVisibility's parameter handling, card3 ends up following isShowProfile and
        // card4 isShowSearch, the same pairing showCardsToHideCenterCard uses.
        setCardVisibility(
            BottomCardManager.INSTANCE.isShowHome,
            BottomCardManager.INSTANCE.isShowPlay,
            BottomCardManager.INSTANCE.isShowSearch,
            BottomCardManager.INSTANCE.isShowProfile
        )
    }

    /**
     * 设置各个卡片的显示状态
     *
     * @param showCard1 卡片1是否显示（默认true）
     * @param showCard2 卡片2是否显示（默认true）
     * @param showCard3 卡片4是否显示（默认true）
     * @param showCard4 卡片3是否显示（默认true）
     */
    fun setCardVisibility(
        showCard1: Boolean = true,
        showCard2: Boolean = true,
        showCard3: Boolean = true,
        showCard4: Boolean = true
    ) {
        // Visible cards are reset to full scale and alpha, undoing leftovers from the hide and
        // show animations; hidden cards keep whatever transform they had.
        card1.visibility = if (showCard1) VISIBLE else GONE
        if (showCard1) {
            card1.scaleX = 1f
            card1.scaleY = 1f
            card1.alpha = 1f
        }

        card2.visibility = if (showCard2) VISIBLE else GONE
        if (showCard2) {
            card2.scaleX = 1f
            card2.scaleY = 1f
            card2.alpha = 1f
        }

        card3.visibility = if (showCard4) VISIBLE else GONE
        if (showCard4) {
            card3.scaleX = 1f
            card3.scaleY = 1f
            card3.alpha = 1f
        }

        card4.visibility = if (showCard3) VISIBLE else GONE
        if (showCard3) {
            card4.scaleX = 1f
            card4.scaleY = 1f
            card4.alpha = 1f
        }
    }

}
