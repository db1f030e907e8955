/*
 * Runs the player screen as one shared singleton. A one-second coroutine loop copies position and
 * duration from PlayController onto the portrait slider, an optional landscape slider and two time
 * labels, and drag listeners pause that loop, seek, then restart it. The landscape and lyrics
 * overlays are shown and hidden through visibility, screen orientation, system UI flags and timed
 * animations, and the status bar colors saved when landscape opens are restored when it closes.
 * Playback, play mode, quality, favorite and share actions are passed to managers, with favorite
 * checks served from cached fields when the song id and route match. setupProgressBar must run
 * before resetProgressBar, which only touches the views that call stored.
 */
package com.jaltaria.rcloud.toolkit

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.util.UnstableApi
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.container.SongOperatePanel
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.model.CloudMusicItem
import com.jaltaria.rcloud.model.CoolmeMusicItem
import com.jaltaria.rcloud.model.MusicSearchResult
import com.jaltaria.rcloud.model.SongIdentifier
import com.jaltaria.rcloud.model.SongShareData
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.ui.LoadingDialogManager
import com.jaltaria.rcloud.ui.RlyricView
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.widget.SliderView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 播放器界面控制器
 * 用于处理播放器界面中的各种事件和功能
 */
@SuppressLint("StaticFieldLeak")
@UnstableApi
object PlayerViewController {

    // 进度条相关
    private var progressJob: Job? = null
    /**
     * Either slider sets this to true when a drag starts and back to false when it ends. While it
     * is true, updateProgress writes nothing, so a tick that is already running cannot pull the
     * thumb away from the finger.
     */
    internal var isUserSeeking = false

    // 记录当前显示的界面，用于进度条更新
    private var currentSeekBar: SliderView? = null
    /**
     * These references live in the object until the next setupProgressBar replaces them or the
     * portrait slider leaves the window.
     */
    private var currentCurrentTimeText: TextView? = null
    /**
     * Together with the current-time label, this label is cleared only by the portrait slider's
     * detach listener and refilled by its attach listener or by the next setupProgressBar.
     */
    private var currentTotalTimeText: TextView? = null
    /**
     * updateProgress mirrors the position onto this slider through this field, not through a
     * parameter, so it always follows the slider stored by the latest setup. It stays null when no
     * landscape slider was passed.
     */
    internal var currentLandscapeSeekBar: SliderView? = null
    /**
     * Set when the lyrics layout opens and cleared when it finishes closing, or when the
     * registered portrait slider detaches.
     */
    private var currentLyricsLayout: View? = null
    /**
     * Guards the subscribe and unsubscribe calls, so opening the lyrics twice registers the
     * subscriber once, and closing twice removes it once.
     */
    private var isLyricsLayoutSubscribed = false
    private var landscapeStatusBarStyle: String? = null
    /**
     * Stays null until landscape has been entered once, so exiting before that restores no colors.
     * After that it holds the fixed value written in the enter branch.
     */
    private var landscapeStatusBarBackgroundColor: Int? = null
    private var landscapeStatusBarIconColor: Boolean? = null

    /**
     * Both callbacks are empty. The subscriber's registration only follows whether the lyrics
     * layout is open.
     */
    private val lyricsLayoutSubscriber = object : MusicInfoManager.MusicInfoSubscriber {
        override fun onMusicInfoChanged(musicInfo: MusicInfoManager.MusicInfo?) {}

        override fun onMusicInfoAvailable(isAvailable: Boolean) {}
    }

    /**
     * The alpha is a percentage that is scaled to 0–255 before clamping. For example, 50 gives
     * 50*255/100 = 127 (0x7F), and 0xFF112233 becomes 0x7F112233. An alpha of 200 gives 510, which
     * clamps to 255, and a negative alpha clamps to 0. The RGB bits of the color are kept as they
     * are.
     */
    fun withAlpha(color: Int, alpha: Int): Int {
        val safeAlpha = (alpha * 255 / 100).coerceIn(0, 255)
        return (safeAlpha shl 24) or (color and 0x00FFFFFF)
    }

    fun onMoreButtonClicked(context: Context) {
        // A fragment manager is needed to find the host fragment, so any other kind of context
        // returns without doing anything.
        if (context !is FragmentActivity) return

        val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
        if (currentAudio != null) {
            val songRoute = currentAudio.song_route
            // song_route picks the wrapper. "cloud" gives CloudMediaItem, "cool" gives
            // CoolmeMediaItem, and any other value, including null, gives MediaItem built from
            // MusicSearchResult.
            val songItemToRemove: UnifyItem = when (songRoute) {
                "cloud" -> {
                    // A song_id that is not numeric becomes 0L. Missing names become empty
                    // strings, and the album picture is always empty here.
                    val cloudItem = CloudMusicItem(
                        DC_TARGETID = currentAudio.song_id.toLongOrNull() ?: 0L,
                        NAME = currentAudio.song_name ?: "",
                        ARTIST = currentAudio.song_artist ?: "",
                        web_albumpic_short = ""
                    )
                    UnifyItem.CloudMediaItem(cloudMusicItem = cloudItem)
                }

                "cool" -> {
                    val coolmeItem = CoolmeMusicItem(
                        DC_TARGETID = currentAudio.song_id.toLongOrNull() ?: 0L,
                        NAME = currentAudio.song_name ?: "",
                        ARTIST = currentAudio.song_artist ?: "",
                        web_albumpic_short = ""

                    )
                    UnifyItem.CoolmeMediaItem(coolmeMusicItem = coolmeItem)
                }

                else -> {
                    // 创建UnifyItem对象
                    val mediaItem = MusicSearchResult(
                        songId = currentAudio.song_id,
                        songName = currentAudio.song_name ?: "",
                        artistName = currentAudio.song_artist ?: "",
                        albumName = "",
                        duration = 0,
                        url = ""
                    )
                    UnifyItem.MediaItem(
                        musicSearchResult = mediaItem
                    )
                }
            }
            // 传递UnifyItem对象
            val fragment = context.supportFragmentManager.findFragmentById(R.id.fragment_container)
            // The panel opens only when a fragment sits in R.id.fragment_container. If none does,
            // the click does nothing. The flag arguments are passed by position.
            if (fragment != null) {
                SongOperatePanel.show(
                    fragment,
                    songItemToRemove,
                    false,
                    false,
                    false,
                    null,
                    null,
                    true,
                    true
                )
            }
        }
    }

    /**
     * Cancels any running loop first, so progressJob holds at most one loop. The new loop runs on
     * Main because it writes to views, and it updates before the first wait, so the first refresh
     * is immediate. The only way to stop it is to cancel progressJob.
     */
    internal fun startProgressUpdate(
        playController: PlayController,
        seekBar: SliderView,
        currentTimeText: TextView,
        totalTimeText: TextView

    ) {
        stopProgressUpdate()
        progressJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                updateProgress(playController, seekBar, currentTimeText, totalTimeText)
                delay(1000)
            }
        }
    }

    /**
     * 停止进度更新
     */
    fun stopProgressUpdate() {
        // Can be called when nothing is running. Setting the field to null makes repeated calls do
        // nothing.
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * 更新进度
     */
    internal suspend fun updateProgress(
        playController: PlayController,
        seekBar: SliderView,
        currentTimeText: TextView,
        totalTimeText: TextView
    ) {
        // Errors from the player or the views are swallowed, and the loop tries again a second
        // later. A CancellationException raised here is caught too, but the loop still ends,
        // because isActive turns false and the next delay throws outside this try.
        try {
            withContext(Dispatchers.Main) {
                // 用户拖动进度条时不更新
                if (!isUserSeeking) {
                    val currentPosition = playController.getCurrentPosition()
                    val duration = playController.getDuration()
                    // If the duration is zero or negative, the whole update is skipped, and both
                    // sliders and both labels keep their last values.
                    if (duration > 0) {
                        // A position past the end is clamped. For example, 185000 ms with a
                        // duration of 180000 ms shows 180000, displayed as "03:00" on both labels.
                        val validPosition = if (currentPosition > duration) duration else currentPosition
                        seekBar.setProgress(validPosition.toFloat())
                        seekBar.setMaxValue(duration.toFloat())
                        // Only the landscape slider is mirrored here. The time labels are the
                        // portrait ones passed in.
                        currentLandscapeSeekBar?.setProgress(validPosition.toFloat())
                        currentLandscapeSeekBar?.setMaxValue(duration.toFloat())
                        currentTimeText.text = formatTime(validPosition)
                        totalTimeText.text = formatTime(duration)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 立即更新进度条
     */
    private fun updateProgressImmediately(
        playController: PlayController,
        seekBar: SliderView,
        currentTimeText: TextView,
        totalTimeText: TextView
    ) {
        // Works like updateProgress but runs synchronously, ignores isUserSeeking and leaves the
        // landscape slider alone. setupProgressBar uses it to fill the views before the loop's
        // first tick.
        try {
            val currentPosition = playController.getCurrentPosition()
            val duration = playController.getDuration()

            if (duration > 0) {
                // 确保进度不超过总时长
                val validPosition = if (currentPosition > duration) duration else currentPosition

                seekBar.setProgress(validPosition.toFloat())
                seekBar.setMaxValue(duration.toFloat())
                currentTimeText.text = formatTime(validPosition)
                totalTimeText.text = formatTime(duration)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 应用封面为正方形尺寸并设置缩放类型
     */
    fun applyCoverSquareSize(
        activity: FragmentActivity,
        musicCover: CardView?,
        songCoverImage: TraceImageView?
    ) {
        // If both views are null, there is nothing to size.
        if (musicCover == null && songCoverImage == null) return

        val displayMetrics = activity.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // The cover height is the screen width minus 70dp. For example, a 1080px width at density
        // 3 gives a 210px margin and an 870px cover. On very narrow screens the result is clamped
        // to 0.
        val marginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70f,
            displayMetrics
        ).toInt()
        var targetSize = screenWidth - marginPx
        if (targetSize < 0) {
            targetSize = 0
        }

        musicCover?.let { card ->
            val params = card.layoutParams
            // Only the height is set. Skipping the assignment when the height already matches
            // avoids a needless layout request, because assigning layoutParams requests a layout.
            if (params != null && params.height != targetSize) {
                params.height = targetSize
                card.layoutParams = params
            }
        }

        songCoverImage?.let { imageView ->
            val params = imageView.layoutParams
            if (params != null && params.height != targetSize) {
                params.height = targetSize
                imageView.layoutParams = params
            }
            // CENTER_CROP fills the sized view with the image and crops the overflow.
            if (imageView.scaleType != ImageView.ScaleType.CENTER_CROP) {
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
    }

    /**
     * 格式化时间显示（毫秒转换为分:秒）
     */
    @SuppressLint("DefaultLocale")
    fun formatTime(milliseconds: Long): String {
        // Integer division truncates. For example, 125999 ms becomes 125 s and shows "02:05".
        // Minutes never roll over into hours, so 3725000 ms shows "62:05".
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format("%02d:%02d", minutes, remainingSeconds)
    }

    /**
     * 设置进度条
     */
    fun setupProgressBar(
        seekBar: SliderView,
        currentTimeText: TextView,
        totalTimeText: TextView,
        playController: PlayController,
        landscapeSeekBar: SliderView? = null
    ) {
        // 记录当前界面的引用
        currentSeekBar = seekBar
        // These are stored so resetProgressBar and the attach listener can reach these views
        // later.
        currentCurrentTimeText = currentTimeText
        currentTotalTimeText = totalTimeText
        currentLandscapeSeekBar = landscapeSeekBar
        // The references and the loop are released when this slider leaves the window and taken
        // back when it returns, unless another slider has been set up meanwhile.
        seekBar.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Restores the references and restarts the loop only when none are registered. If
            // another slider was set up in the meantime, this slider stays passive. Each
            // setupProgressBar call adds one more listener to the slider.
            override fun onViewAttachedToWindow(v: View) {
                if (currentSeekBar == null) {
                    currentSeekBar = seekBar
                    currentCurrentTimeText = currentTimeText
                    currentTotalTimeText = totalTimeText
                    currentLandscapeSeekBar = landscapeSeekBar
                    startProgressUpdate(playController, seekBar, currentTimeText, totalTimeText)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // The identity check keeps a stale slider's detach from stopping the loop or
                // clearing the views that belong to a newer setup.
                if (currentSeekBar === seekBar) {
                    stopProgressUpdate()
                    currentSeekBar = null
                    currentCurrentTimeText = null
                    currentTotalTimeText = null
                    currentLandscapeSeekBar = null
                    currentLyricsLayout = null
                }
            }
        })

        // 设置进度条变化监听
        seekBar.setOnSliderChangeListener(object : SliderView.OnSliderChangeListener {
            override fun onProgressChanged(slider: SliderView, progress: Float, fromUser: Boolean) {
                // While dragging, only the label and the landscape thumb follow the finger. The
                // player seeks only when the finger is released.
                if (fromUser) {
                    currentTimeText.text = formatTime(progress.toLong())
                    landscapeSeekBar?.setProgress(progress)
                }
            }

            override fun onStartTrackingTouch(slider: SliderView) {
                isUserSeeking = true
                // Stops the loop so its ticks don't fight the drag.
                stopProgressUpdate()
            }

            override fun onStopTrackingTouch(slider: SliderView) {
                // The slider value is used as milliseconds. The seek comes before the flag is
                // cleared and the loop restarts, so the first new tick runs after the seek call.
                playController.seekTo(slider.getProgress().toLong())
                isUserSeeking = false
                startProgressUpdate(playController, seekBar, currentTimeText, totalTimeText)
            }
        })

        // 设置进度条触摸监听，拖动时禁止底部滑动关闭
        seekBar.setOnTouchListener { _, event ->
            when (event.action) {
                // Swipe-to-dismiss is blocked for the whole gesture and allowed again on release
                // or cancel.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> {
                    TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    TipsOverlayManager.setBottomSwipeDismissDisabledForTop(false)
                }
            }
            // 不拦截事件，让SeekBar正常处理触摸事件
            false
        }



        // 监听横屏进度条
        landscapeSeekBar?.setOnSliderChangeListener(object : SliderView.OnSliderChangeListener {
            override fun onProgressChanged(slider: SliderView, progress: Float, fromUser: Boolean) {
                // Dragging the landscape slider updates the portrait label and the portrait
                // slider, so both sliders show the same position.
                if (fromUser) {
                    currentTimeText.text = formatTime(progress.toLong())
                    seekBar.setProgress(progress)
                }
            }

            override fun onStartTrackingTouch(slider: SliderView) {
                isUserSeeking = true
                stopProgressUpdate()
            }

            override fun onStopTrackingTouch(slider: SliderView) {
                playController.seekTo(slider.getProgress().toLong())
                isUserSeeking = false
                // The loop restarts with the portrait views. The landscape slider is reached
                // through currentLandscapeSeekBar.
                startProgressUpdate(playController, seekBar, currentTimeText, totalTimeText)
            }
        })
        // Uses the same swipe-dismiss guard as the portrait slider.
        landscapeSeekBar?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> {
                    TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    TipsOverlayManager.setBottomSwipeDismissDisabledForTop(false)
                }
            }
            // 不拦截事件，让SeekBar正常处理触摸事件
            false
        }



        // 立即更新一次进度条
        updateProgressImmediately(playController, seekBar, currentTimeText, totalTimeText)

        // 启动进度更新
        startProgressUpdate(playController, seekBar, currentTimeText, totalTimeText)
    }

    /**
     * 切换横屏布局显示/隐藏
     */
    fun toggleLandscapeLayout(activity: FragmentActivity, rootView: View) {
        // The layout's current visibility decides the direction. If the layout is not in rootView,
        // the call does nothing.
        val incLandscape = rootView.findViewById<View>(R.id.inc_landscape)

        if (incLandscape == null) {
            return
        }

        // The exit order is: portrait orientation, show the status bar, restore the saved colors
        // after 100ms, hide the layout, then scale content_1 back to 1 after 230ms over 320ms.
        if (incLandscape.visibility == View.VISIBLE) {
            // 如果已经显示，则隐藏横屏布局，显示竖屏布局

            // 先恢复竖屏方向
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            // 尝试恢复系统UI显示
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Android 11+
                activity.window.insetsController?.show(WindowInsets.Type.statusBars())
            } else {
                // 旧版本API
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility = 0
            }

            // 延迟恢复保存的状态栏状态
            rootView.postDelayed({
                // Colors are restored only if the enter branch saved them. Otherwise the status
                // bar keeps whatever the landscape branch set.
                landscapeStatusBarBackgroundColor?.let { color ->
                    TraceStatusBarManager.setStatusBarBackgroundColor(activity, color)
                    Log.d("PlayerViewController", "已恢复状态栏背景颜色: $color")
                }
                landscapeStatusBarIconColor?.let { iconColor ->
                    TraceStatusBarManager.setStatusBarIconColor(activity, iconColor)
                    Log.d("PlayerViewController", "已恢复状态栏图标颜色: $iconColor")
                }
                // Re-enables the swipe dismiss that the enter branch disabled.
                TipsOverlayManager.setBottomSwipeDismissDisabledForTop(false)
            }, 100)

            // 再隐藏横屏布局
            incLandscape.visibility = View.GONE

            // 延迟恢复内容缩放动画
            rootView.postDelayed({
                // content_1 was animated to 2x on entry. Here it returns to its normal size.
                val contentView1 = rootView.findViewById<View>(R.id.content_1)
                contentView1?.animate()
                    ?.scaleX(1.0f)
                    ?.scaleY(1.0f)
                    ?.setDuration(320)
                    ?.start()
            }, 230)
        } else {
            // 记录退出横屏时要恢复的状态栏状态
            landscapeStatusBarStyle = "player"
            // These are fixed values written on every entry, not read from the current status bar.
            landscapeStatusBarBackgroundColor = Color.WHITE
            landscapeStatusBarIconColor = false

            // 如果未显示，则隐藏系统UI并切换到横屏布局
            val windowInsetsController = activity.window.decorView

            // 先隐藏系统UI
            @Suppress("DEPRECATION")
            windowInsetsController.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

            // 切换到横屏方向
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            // On R and later, the status bars are also hidden through the insets controller, on
            // top of the deprecated flags set above for every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+
                activity.window.insetsController?.hide(WindowInsets.Type.statusBars())
            }

            // 延迟设置横屏下的状态栏颜色
            incLandscape.postDelayed({
                // After 300ms, the status bar becomes transparent and the icon color is set with
                // false.
                TraceStatusBarManager.setStatusBarBackgroundColor(activity, Color.TRANSPARENT)
                TraceStatusBarManager.setStatusBarIconColor(activity, false)
            }, 300)

            // The layout starts at 2x and visible. After 230ms it shrinks to 1x while content_1
            // grows from 1x to 2x, both over 320ms.
            incLandscape.scaleX = 2.0f
            incLandscape.scaleY = 2.0f
            incLandscape.visibility = View.VISIBLE
            TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
            val contentView1 = rootView.findViewById<View>(R.id.content_1)
            // content_1 is reset to 1x so its grow animation always starts from the same size.
            contentView1?.scaleX = 1.0f
            contentView1?.scaleY = 1.0f
            // 横屏歌词跳到当前行
            incLandscape.postDelayed({
                // Runs after 100ms, when the layout is already visible, so the landscape lyric
                // view can jump to the current line.
                val lyricView = incLandscape.findViewById<RlyricView>(R.id.lyric_view)
                lyricView?.jumpToCurrentLine()
            }, 100)
            val returnButton = incLandscape.findViewById<View>(R.id.exit_landscape_button)
            // The listener is replaced on every entry. Tapping it calls toggleLandscapeLayout
            // again, which sees VISIBLE and takes the exit branch.
            returnButton?.setOnClickListener {
                toggleLandscapeLayout(activity, rootView)
            }
            incLandscape.postDelayed({
                incLandscape.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(320)
                    .start()
                contentView1?.animate()
                    ?.scaleX(2.0f)
                    ?.scaleY(2.0f)
                    ?.setDuration(320)
                    ?.start()
            }, 230)
        }
    }

    /**
     * 处理返回键逻辑（适用于横屏界面）
     * @return 如果事件被消耗则返回true，否则返回false
     */
    fun handleBackPressedForLandscape(activity: FragmentActivity, rootView: View?): Boolean {
        // Returns true only when the landscape layout was showing and an exit was started. A null
        // root returns false.
        rootView?.let { root ->
            val incLandscape = root.findViewById<View>(R.id.inc_landscape)
            if (incLandscape?.visibility == View.VISIBLE) {
                // 横屏布局显示，处理返回键以退出横屏
                toggleLandscapeLayout(activity, root)
                return true
            }
        }
        return false
    }

    fun handleBackPressedForLyrics(
        activity: FragmentActivity,
        rootView: View?,
        bottomMargin: String? = null
    ): Boolean {
        val lyricsLayout = rootView?.findViewById<View>(R.id.inc_lrc)
        // The layout stays VISIBLE until its 200ms fade ends, so a second back press during the
        // fade also returns true and starts another close.
        if (lyricsLayout?.visibility == View.VISIBLE) {
            closeLyricsLayout(activity, lyricsLayout, bottomMargin)
            return true
        }
        return false
    }

    private fun openLyricsLayout(activity: FragmentActivity, lyricsLayout: View?) {
        lyricsLayout ?: return
        // The layout is made visible at alpha 0 and faded in over 220ms, so it appears without a
        // jump.
        lyricsLayout.alpha = 0f
        lyricsLayout.visibility = View.VISIBLE
        val lyricView = lyricsLayout.findViewById<RlyricView>(R.id.lyric_view)
        lyricView?.jumpToCurrentLine()
        if (!isLyricsLayoutSubscribed) {
            MusicInfoManager.addSubscriber(lyricsLayoutSubscriber)
            isLyricsLayoutSubscribed = true
        }
        currentLyricsLayout = lyricsLayout
        // Swipe-to-dismiss stays disabled while the lyrics are open. The close end action turns it
        // back on.
        TipsOverlayManager.setBottomSwipeDismissDisabledForTop(true)
        lyricsLayout.animate().alpha(1f).setDuration(220).start()
    }

    private fun closeLyricsLayout(activity: FragmentActivity, lyricsLayout: View?, bottomMargin: String?) {
        lyricsLayout ?: return
        // The hide, the alpha reset, the unsubscribe and the reference clearing all wait for the
        // fade to end. The alpha is reset to 1 because it was faded to 0.
        lyricsLayout.animate().alpha(0f).setDuration(200)
            .withEndAction { // 动画结束后隐藏歌词布局并取消订阅
                lyricsLayout.visibility = View.GONE
                lyricsLayout.alpha = 1f
                TipsOverlayManager.setBottomSwipeDismissDisabledForTop(false)
                if (isLyricsLayoutSubscribed) {
                    MusicInfoManager.removeSubscriber(lyricsLayoutSubscriber)
                    isLyricsLayoutSubscribed = false
                }
                currentLyricsLayout = null
            }.start()
    }

    /**
     * 处理歌词按钮点击（适用于竖屏界面）
     */
    fun toggleLyricsLayout(activity: FragmentActivity, rootView: View, bottomMargin: String? = null) {
        // If inc_lrc is not found, the call does nothing. Otherwise its visibility decides whether
        // it opens or closes.
        val incLrc = rootView.findViewById<View>(R.id.inc_lrc)

        if (incLrc == null) {
            return
        }

        if (incLrc.visibility == View.VISIBLE) {
            closeLyricsLayout(activity, incLrc, bottomMargin)
        } else {
            openLyricsLayout(activity, incLrc)
        }
    }

    /**
     * 重置进度条和时间显示
     */
    fun resetProgressBar() {
        // Acts on the references stored last and does nothing after a detach has cleared them. The
        // landscape slider is not reset. A max of 100 is a placeholder until the next real
        // duration arrives.
        currentSeekBar?.setProgress(0f)
        currentSeekBar?.setMaxValue(100f)
        currentCurrentTimeText?.text = "00:00"
        currentTotalTimeText?.text = "00:00"
    }

    /**
     * 设置进度条主色
     */
    fun setSeekBarColor(seekBar: SliderView?) {
        // The color comes from TraceColorManager under the key "white", with the given hex as the
        // fallback argument.
        seekBar?.setPrimaryColor(TraceColorManager.getColor("white", Color.parseColor("#0266D6")))
    }

    /**
     * 播放/暂停
     */
    fun playPause(context: Context) {
        val playController = PlayController.getInstance(context)
        // When nothing is playing, the stored song is restored and played through
        // MusicInfoManager, not resumed through PlayController.
        if (playController.isCurrentlyPlaying()) {
            playController.pause()
        } else {
            // 从本地存储恢复歌曲并播放
            MusicInfoManager.restoreAndPlayStoredSong(context)
        }
    }

    /**
     * 播放上一首
     */
    fun playPrevious(context: Context): Boolean {
        return PlaybackNavigator.playPrevious(context)
    }

    /**
     * 播放下一首
     */
    fun playNext(context: Context): Boolean {
        return PlaybackNavigator.playNext(context)
    }

    /**
     * 跳转10秒
     */
    fun seekTo10Second(context: Context, seconds: Long) {
        // Only the upper end is clamped. For example, 175000 ms plus 10 s gives 185000, which
        // becomes the 180000 ms duration. If the duration is zero or negative, no seek happens,
        // and errors are swallowed.
        try {
            val playController = PlayController.getInstance(context)
            val duration = playController.getDuration()
            if (duration > 0) {
                val newPosition = playController.getCurrentPosition() + (seconds * 1000)
                // 确保不会超过总时长
                val validPosition = if (newPosition > duration) duration else newPosition
                playController.seekTo(validPosition)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 检查是否有上一首
     */
    fun hasPrevious(context: Context): Boolean {
        // Passes the call to PlaybackNavigator.
        return PlaybackNavigator.hasPrevious(context)
    }

    /**
     * 检查是否有下一首
     */
    fun hasNext(context: Context): Boolean {
        return PlaybackNavigator.hasNext(context)
    }

    /**
     * 检查是否正在播放
     */
    fun isPlaying(context: Context): Boolean {
        return PlayController.getInstance(context).isCurrentlyPlaying()
    }

    /**
     * 获取当前播放模式
     */
    fun getPlayMode(context: Context): QueueManager.PlayMode {
        return QueueManager.getInstance(context).getPlayMode()
    }


    /**
     * 切换播放模式并返回新模式
     */
    fun togglePlayMode(context: Context): QueueManager.PlayMode {
        // QueueManager computes the next mode, and that mode is returned so the caller can update
        // its icon.
        return QueueManager.getInstance(context).togglePlayMode()
    }

    /**
     * 设置播放模式
     */
    fun setPlayMode(context: Context, mode: QueueManager.PlayMode) {
        QueueManager.getInstance(context).setPlayMode(mode)
    }

    fun updateQualityDisplay(context: Context, qualityTextView: TraceTextView?) {
        val musicInfo = MusicInfoManager.getCurrentMusicInfo()
        // With current music info, the text shows the quality name stored for that song's route.
        // Without it, the text is cleared, and a null view is left alone.
        if (musicInfo != null && qualityTextView != null) {
            val qualityManager = QualityManager.getInstance(context)
            val currentQuality = qualityManager.getQuality(musicInfo.songRoute)
            val qualityName =
                qualityManager.getQualityName(musicInfo.songRoute, currentQuality)
            qualityTextView.text = qualityName
        } else if (qualityTextView != null) {
            qualityTextView.text = ""
        }
    }

    /**
     * 更新收藏按钮状态
     */
    internal fun updateFavoriteButton(button: ImageView?, isFavorite: Boolean) {
        if (button == null) return
        // A favorite shows favorite_1 tinted with the given red. Anything else shows favorite_0
        // tinted white.
        if (isFavorite) {
            button.setImageResource(R.drawable.favorite_1)
            button.setColorFilter(Color.parseColor("#FE2C55"))
            return
        }
        button.setImageResource(R.drawable.favorite_0)
        button.setColorFilter(Color.WHITE)
    }

    /** Default result callback of toggleFavorite, for callers that do not use the result. */
    @JvmStatic fun ignoreFavoriteResult(isSuccess: Boolean, message: String) {
    }

    /**
     * 收藏/取消收藏当前播放歌曲
     */
    fun toggleFavorite(
        context: Context,
        button: ImageView?,
        songId: String,
        songName: String,
        songRoute: String,
        favoriteResultCallback: (Boolean, String) -> Unit = { isSuccess, message -> ignoreFavoriteResult(isSuccess, message) }
    ) {
        val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
        // With no current audio, the callback gets false and a message, and no coroutine starts.
        if (currentAudio == null) {
            favoriteResultCallback(false, "没有正在播放的歌曲")
            return
        }

        // 使用数据对象封装参数
        val songIdentifier = SongIdentifier(currentAudio.song_id, currentAudio.song_route)

        // The identifier comes from the audio that is playing now, while songId, songName and
        // songRoute come from the caller. All of them go to toggleFavoriteOnline on an IO
        // coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            toggleFavoriteOnline(
                context,
                songId,
                songName,
                songIdentifier,
                songRoute,
                currentAudio,
                button,
                favoriteResultCallback
            )
        }
    }

    /**
     * These three fields act as a cache. checkSongInFavoritePlaylist uses it only when both the id
     * and the route match the playing audio and the state is not null.
     */
    internal var cachedFavoriteState: Boolean? = null
    internal var cachedSongId: String? = null
    internal var cachedSongRoute: String? = null

    /**
     * 检查当前播放歌曲是否在Favorite播放列表中
     */
    fun checkSongInFavoritePlaylist(
        context: Context,
        favoriteButton: ImageView?,
        songId: String,
        songName: String,
        songRoute: String
    ) {
        val currentAudio = AudioDataManager.getCurrentPlayingAudio(context)
        // With no current audio, the button shows the not-favorite look.
        if (currentAudio == null) {
            updateFavoriteButton(favoriteButton, false)
            return
        }

        // 使用数据对象封装参数
        val songIdentifier = SongIdentifier(currentAudio.song_id, currentAudio.song_route)

        // 检查缓存，如果当前歌曲与缓存的歌曲ID和歌曲路由相同
        if (cachedSongId == currentAudio.song_id &&
            cachedSongRoute == currentAudio.song_route &&
            cachedFavoriteState != null
        ) {
            // 直接使用缓存结果，不再检查收藏状态
            updateFavoriteButton(favoriteButton, cachedFavoriteState!!)
            // A cache hit updates the button synchronously and skips the IO lookup.
            return
        }

        // 需要查询收藏状态
        CoroutineScope(Dispatchers.IO).launch {
            // On a cache miss, the state is looked up on an IO coroutine.
            checkFavoriteOnline(
                context,
                songId,
                songName,
                songIdentifier,
                songRoute,
                currentAudio,
                favoriteButton
            )
        }
    }

    /**
     * 分享当前歌曲，生成分享链接
     */
    fun shareCurrentSong(context: Context) {
        val userManager = LocalUserManager.getInstance(context)
        // The checks run in order: login first, then current music info. Each failure shows a
        // short toast and stops.
        if (!userManager.isLoggedIn()) {
            Toast.makeText(context, "请先登录后再分享", Toast.LENGTH_SHORT).show()
            return
        }

        val musicInfo = MusicInfoManager.getCurrentMusicInfo()
        if (musicInfo == null) {
            Toast.makeText(context, "没有正在播放的歌曲", Toast.LENGTH_SHORT).show()
            return
        }

        // The first lambda runs when the user confirms and generates the link. The second one, for
        // cancel, dismisses the overlay.
        ToastPanel.openToast(
            context,
            "分享歌曲",
            "是否生成歌曲「${musicInfo.songName ?: "未知歌曲"}」的分享链接？",
            "生成链接",
            "取消",
            { generateShareLink(context, musicInfo, userManager) },
            { TipsOverlayManager.dismiss() }
        )
    }

    /**
     * 生成当前歌曲的分享链接
     */
    private fun generateShareLink(
        context: Context,
        musicInfo: MusicInfoManager.MusicInfo,
        userManager: LocalUserManager
    ) {
        // A missing route falls back to "cloud", and other missing fields become empty strings.
        val shareData = SongShareData(
            musicInfo.songId ?: "",
            musicInfo.songName ?: "",
            musicInfo.songRoute ?: "cloud",
            musicInfo.artistName ?: ""
        )
        // The loading dialog opens on the calling thread before the IO work starts.
        LoadingDialogManager.showLoadingDialog(context, "正在生成分享链接...")
        // Arguments ordered userManager, shareData, context select the other generateShareLink
        // overload, so this is not a recursive call to this function.
        CoroutineScope(Dispatchers.IO).launch {
            // 生成分享链接并处理结果
            generateShareLink(userManager, shareData, context)
        }
    }
}
