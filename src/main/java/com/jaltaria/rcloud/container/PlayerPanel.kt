/*
 * Runs the music player panel: show() opens a bottom dialog with the player layout, and setupPanel
 * caches its views in this singleton's fields and connects each control to a handler that mostly
 * delegates to PlayerViewController. setupPanel also registers the object with MusicInfoManager
 * and PlayController. After that, song changes arrive through onMusicInfoChanged and play-state
 * changes through onPlaybackStateChanged, and both repaint the cached portrait, lyrics-layout and
 * landscape views. Audio output (wired, Bluetooth or speaker) is tracked by a HeadsetManager that
 * is created once and shown on a hardware card. On dismissal both listeners are unregistered and
 * the cached views are nulled, so later callbacks fall through safe calls and do nothing.
 */
package com.jaltaria.rcloud.container

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.jaltaria.rcloud.MainActivity
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.toolkit.HeadsetManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.toolkit.PlayerViewController
import com.jaltaria.rcloud.ui.RlyricView
import com.jaltaria.rcloud.utils.CornerAnimator
import com.jaltaria.rcloud.utils.ElasticAnimator
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.widget.SliderView

/**
 * Single shared panel controller. It keeps references to the views of the open panel; each show()
 * overwrites them and dismissal clears them (clearCache). Because this object holds views and a
 * Context, the static-leak lint is suppressed.
 */
@UnstableApi
@SuppressLint("StaticFieldLeak")
object PlayerPanel : MusicInfoManager.MusicInfoSubscriber, PlayController.PlaybackStateListener {
    /**
     * Every read of these view fields goes through a safe call, so a song or playback callback
     * that arrives while no panel is open updates nothing and does not throw.
     */
    private var currentCoverView: TraceImageView? = null
    private var currentTitleView: TextView? = null
    private var currentArtistView: TextView? = null
    private var currentTypeIconView: ImageView? = null
    private var currentBackgroundView: ImageView? = null
    private var currentMainCardView: View? = null
    /**
     * In this object the field is only written, set to null when the current song info becomes
     * null.
     */
    private var lastLoadedCoverUrl: String? = null
    private var currentFavoriteButton: ImageView? = null
    private var currentPlayPauseButton: ImageView? = null
    private var currentLandscapePlayPauseButton: ImageView? = null
    private var currentLandscapeSeekBar: SliderView? = null
    private var currentSeekBar: SliderView? = null
    private var currentTimeText: TextView? = null
    private var totalTimeText: TextView? = null
    private var currentQualityText: TraceTextView? = null
    /**
     * Set in setupMainPlayerLyricUpdate rather than setupPanel. Together with the two lyric views
     * below, it receives applyAllLyric on every song change.
     */
    private var currentRlyricView: RlyricView? = null
    private var currentLyricsLayoutLyricView: RlyricView? = null
    private var currentLandscapeRlyricView: RlyricView? = null
    private var currentLyricsLayoutView: View? = null
    private var currentLandscapeView: View? = null
    /**
     * One instance lives as long as the object and is rebound to the new card on each setupPanel.
     */
    private val cornerAnimator = CornerAnimator()
    /**
     * Holds "profile" or "player" from show(). The back-press handler and the lyrics toggle
     * receive it, and dismissal uses it to choose how the status bar is restored.
     */
    private var originalStatusBarStyle: String? = null
    /**
     * Assigned in setupPanel and nulled in clearCache. Listener registration and removal use
     * PlayController.getInstance directly.
     */
    private var playController: PlayController? = null

    private var currentLandscapeBackgroundView: ImageView? = null
    private var currentLandscapeCoverView: ImageView? = null
    private var currentLandscapeTitleView: TextView? = null
    private var currentLandscapeArtistView: TextView? = null
    /**
     * The hardware icon and label inside the cover card. They are written by the HeadsetManager
     * callbacks, which keep firing after dismissal, when these are null.
     */
    private var ivHardware: ImageView? = null
    private var tvHardware: TextView? = null
    /**
     * Created at most once for the lifetime of this object; the flag below stops later show()
     * calls from building and registering a second manager.
     */
    private var headsetManager: HeadsetManager? = null
    private var isHeadsetManagerInitialized = false

    /**
     * The same ids (play_pause_button, seekBar_View, tv_music_name, lyric_view, play_pauseLayout)
     * are looked up under different parents, which this lint check would otherwise flag.
     */
    @SuppressLint("CutPasteId")
    fun show(activity: FragmentActivity, isProfile: Boolean = false) {
        // Stored before the dialog is built. setupPanel assigns the same activity again, and
        // updatePlayModeUI and checkCurrentHardwareState read it during setup.
        this@PlayerPanel.currentContext = activity

        // Global open flag, reset to false in handlePanelDismissed.
        MainActivity.isPlayerPanelOpen = true

        // Only the two values "profile" and "player" are produced here. On dismiss, "profile"
        // restores a white status bar with the icon flag false, and any other value calls
        // updateStatusBarStyle.
        originalStatusBarStyle = if (isProfile) "profile" else "player"

        // Only player mode repaints the status bar when opening; profile mode leaves the current
        // bar as it is.
        if (!isProfile) {
            TraceStatusBarManager.setStatusBarBackgroundColor(activity, Color.WHITE)
            TraceStatusBarManager.setStatusBarIconColor(activity, false)
        }

        // Root view of the panel, set once the layout is inflated
        var panelView: View? = null

        // A transparent, stroke-free, zero-margin card pinned to the bottom that ignores system
        // bar insets. The bottom inset is instead applied to the control view in setupPanel.
        TipsDialogBuilder(activity)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0,0,0,0)
            .setOnBackPressedInterceptor {
                // panelView is read when back is pressed, not when the interceptor is built, so it
                // sees the view assigned by the setView callback. It is null only if back arrives
                // before inflation.
                isBackPressHandled(activity, panelView)
            }
            .setView(R.layout.panel_player) { view ->
                panelView = view
                // The activity is passed twice, once as FragmentActivity for fragment and window
                // work and once as the Context used by controllers and managers.
                setupPanel(activity, activity, view)
            }
            .setOnDismissListener {
                // Undoes the state set in show() and setupPanel; see handlePanelDismissed.
                handlePanelDismissed(activity, activity)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * Returns true when back was consumed. Landscape is checked first, so with both overlays open
     * one press leaves landscape and a second press leaves the lyrics layout.
     */
    private fun isBackPressHandled(activity: FragmentActivity, panelView: View?): Boolean {
        if (PlayerViewController.handleBackPressedForLandscape(activity, panelView)) {
            return true
        }
        return PlayerViewController.handleBackPressedForLyrics(activity, panelView, originalStatusBarStyle)
    }

    /**
     * Runs once per inflated layout. Order matters: currentContext and the hardware views must be
     * assigned before updatePlayModeUI and initHeadsetManager read them, and the views must be
     * cached before subscribing, because a subscriber callback repaints whatever fields are set.
     */
    private fun setupPanel(
        activity: FragmentActivity,
        context: Context,
        dialog: View) {
        // The flag is added only when the setting is on, but handlePanelDismissed clears it
        // unconditionally.
        if (SettingsManager.isKeepScreenOn){
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val controView = dialog.findViewById<View>(R.id.Control_view)
        // The controls get the system bar inset as bottom margin, because the dialog itself is
        // told to ignore insets.
        InsetsApplyUtil.applySystemBarInsetsToMarinBottom(controView)

        val playPauseLayout = dialog.findViewById<TraceMaterialCardView>(R.id.play_pauseLayout)
        val previousButton = dialog.findViewById<ImageView>(R.id.previous_button)
        val nextButton = dialog.findViewById<ImageView>(R.id.next_button)
        val queueButton = dialog.findViewById<ImageView>(R.id.queue_button)
        val favoriteButton = dialog.findViewById<ImageView>(R.id.favorite_button)
        val lyricsButton = dialog.findViewById<View>(R.id.lyrics_button)
        val k10Button = dialog.findViewById<ImageView>(R.id.k10)
        val shareButton = dialog.findViewById<ImageView>(R.id.share_button)
        val incCard = dialog.findViewById<View>(R.id.inc_card)
        val cardView = incCard?.findViewById<CardView>(R.id.card_view)
        val ivCover = incCard?.findViewById<TraceImageView>(R.id.iv_cover)
        val musicName = incCard?.findViewById<TextView>(R.id.tv_music_name)
        val musicArtist = incCard?.findViewById<TextView>(R.id.tv_music_artist)
        val ivAtlas = incCard?.findViewById<ImageView>(R.id.iv_type_icon)
        val ivBg = dialog.findViewById<ImageView>(R.id.bj)
        // Rebinds the shared animator to this panel's card, replacing the card from any earlier
        // panel.
        cornerAnimator.bind(incCard)
        val cardQuality = dialog.findViewById<TraceMaterialCardView>(R.id.card_quality)
        val cardHardware = dialog.findViewById<TraceMaterialCardView>(R.id.card_hardware)

        // The quality and hardware cards are drawn semi-opaque; the play/pause and exit cards
        // below use a lower alpha.
        cardQuality.setBackgroundAlpha(0.8f)
        cardHardware.setBackgroundAlpha(0.8f)

        val tvQuality = dialog.findViewById<TraceTextView>(R.id.tv_quality)
        val tvTitle = dialog.findViewById<TraceTextView>(R.id.tv_music_name)
        val tvArtist = dialog.findViewById<TraceTextView>(R.id.tv_music_artist)
        val playModeItem = dialog.findViewById<ImageView>(R.id.state)
        val tvPlayModeText = dialog.findViewById<TextView>(R.id.tv_state)
        val landscapeButton = dialog.findViewById<View>(R.id.landscape_button)
        val moreButton = dialog.findViewById<ImageView>(R.id.more_button)

        val inclandscapeLayout = dialog.findViewById<View>(R.id.inc_landscape)
        val incLyricsLayout = dialog.findViewById<View>(R.id.inc_lrc)
        // These containers are kept so onMusicInfoChanged can repaint covers, backgrounds and song
        // text in all three layouts.
        currentLandscapeView = inclandscapeLayout
        currentLyricsLayoutView = incLyricsLayout
        currentLyricsLayoutLyricView = incLyricsLayout?.findViewById<RlyricView>(R.id.lyric_view)
        currentMainCardView = incCard

        // The landscape views share ids with the portrait ones, so they are looked up inside
        // inc_landscape to get the landscape copies.
        val landscapePlayPauseLayout = inclandscapeLayout.findViewById<TraceMaterialCardView>(R.id.play_pauseLayout)
        val landscapePlayPauseButton = inclandscapeLayout.findViewById<ImageView>(R.id.play_pause_button)
        val landscapeExitLandscapeButton = inclandscapeLayout.findViewById<TraceMaterialCardView>(R.id.exit_landscape_button)
        val landscapeSeekBarView = inclandscapeLayout.findViewById<SliderView>(R.id.seekBar_View)

        //赋值
        currentLandscapeTitleView = inclandscapeLayout.findViewById(R.id.tv_music_name)
        currentLandscapeArtistView = inclandscapeLayout.findViewById(R.id.tv_music_artist)
        currentLandscapeCoverView = inclandscapeLayout.findViewById(R.id.cover_image)
        currentLandscapeBackgroundView = inclandscapeLayout.findViewById(R.id.background_blur)
        currentLandscapeRlyricView = inclandscapeLayout.findViewById(R.id.lyric_view)
        currentLandscapePlayPauseButton = inclandscapeLayout.findViewById(R.id.play_pause_button)
        currentLandscapeSeekBar = inclandscapeLayout.findViewById(R.id.seekBar_View)

        // Looked up inside the cover card; a null card leaves both null, and hardware updates are
        // then skipped.
        ivHardware = incCard?.findViewById(R.id.iv_hardware)
        tvHardware = incCard?.findViewById(R.id.tv_hardware)

        // Selection is what lets marquee-ellipsized TextViews scroll long titles and artist names.
        tvArtist.isSelected = true
        tvTitle.isSelected = true

        currentCoverView = ivCover
        currentTitleView = musicName
        currentArtistView = musicArtist
        currentTypeIconView = ivAtlas
        currentBackgroundView = ivBg

        currentFavoriteButton = favoriteButton
        currentQualityText = tvQuality

        // Same activity as in show(); updatePlayModeUI below depends on this being set.
        this@PlayerPanel.currentContext = context

        // A lookup from the dialog root returns the first match in the view tree; the landscape
        // copy of this id was already taken from inc_landscape.
        val playPauseButton = dialog.findViewById<ImageView>(R.id.play_pause_button)
        currentPlayPauseButton = playPauseButton

        val seekBar = dialog.findViewById<SliderView>(R.id.seekBar_View)
        val timeText = dialog.findViewById<TextView>(R.id.progress_current_time)
        val timeTotal = dialog.findViewById<TextView>(R.id.progress_total_time)
        currentSeekBar = seekBar
        currentTimeText = timeText
        totalTimeText = timeTotal

        // Both seek bars get the same colouring. The landscape bar is also handed to
        // setupProgressBar with the portrait bar.
        PlayerViewController.setSeekBarColor(seekBar)
        PlayerViewController.setSeekBarColor(landscapeSeekBarView)

        // The landscape exit card gets its alpha here, but no click listener is attached to it in
        // this method.
        playPauseLayout.setBackgroundAlpha(0.2f)
        landscapePlayPauseLayout.setBackgroundAlpha(0.2f)
        landscapeExitLandscapeButton.setBackgroundAlpha(0.2f)

        previousButton?.setOnClickListener {
            handlePreviousClick(previousButton, context, it)
        }
        nextButton?.setOnClickListener {
            handleNextClick(nextButton, context, it)
        }
        // The portrait listener is on the card layout, while the landscape one below is on the
        // icon. Both end in playPause, and both icons are then repainted through
        // onPlaybackStateChanged.
        playPauseLayout.setOnClickListener {
            handlePlayPauseClick(playPauseLayout, playPauseButton, context, it)
        }
        landscapePlayPauseButton?.setOnClickListener {
            handlePlayPauseLayoutClick(landscapePlayPauseButton, landscapePlayPauseLayout, context, it)
        }
        cardQuality.setOnClickListener {
            handleQualityClick(cardQuality, context, it)
        }
        playModeItem?.setOnClickListener {
            handlePlayModeClick(playModeItem, context, tvPlayModeText, it)
        }
        // Paints the current mode once at open; after that only handlePlayModeClick repaints it.
        updatePlayModeUI(playModeItem, tvPlayModeText)
        queueButton?.setOnClickListener {
            handleQueueClick(queueButton, context, it)
        }
        favoriteButton?.setOnClickListener {
            handleFavoriteClick(favoriteButton, context, it)
        }
        lyricsButton?.setOnClickListener {
            handleLyricsButtonClick(lyricsButton, activity, dialog, it)
        }
        // A second lyric view (id lyric) that opens the lyrics layout on tap, like the lyrics
        // button.
        val lyricView = dialog.findViewById<RlyricView>(R.id.lyric)
        lyricView?.setClickable(true)
        lyricView?.setOnClickListener {
            handleLyricsClick(lyricView, activity, dialog, it)
        }
        k10Button?.setOnClickListener {
            handleSeekForwardClick(k10Button, context, it)
        }
        shareButton?.setOnClickListener {
            handleShareClick(shareButton, context, it)
        }
        landscapeButton?.setOnClickListener {
            handleLandscapeClick(landscapeButton, activity, dialog, it)
        }
        moreButton?.setOnClickListener {
            handleMoreClick(moreButton, context, it)
        }

        // In show() both arguments are the same activity, so the square-cover sizing runs on every
        // open.
        if (context is FragmentActivity) {
            PlayerViewController.applyCoverSquareSize(context, cardView, ivCover)
        }
        val controller = PlayController.getInstance(context)
        playController = controller
        // The listener is registered first and the icons are then set from the current state, so
        // the panel is correct even if no state change follows.
        controller.addPlaybackStateListener(this@PlayerPanel)
        val isPlaying = controller.isCurrentlyPlaying()
        playPauseButton?.setImageResource(if (isPlaying) R.drawable.iv_pause else R.drawable.play_24)
        currentLandscapePlayPauseButton?.setImageResource(if (isPlaying) R.drawable.iv_pause else R.drawable.play_24)

        // The progress bar is wired only when all three portrait views exist; otherwise the
        // landscape seek bar is not wired either.
        if (seekBar != null && timeText != null && timeTotal != null) {
            PlayerViewController.setupProgressBar( seekBar, timeText, timeTotal, controller,
                landscapeSeekBarView)
        }

        // Binds the lyric views to MusicInfoManager's auto-updates and makes lyric lines seekable.
        setupMainPlayerLyricUpdate(dialog)

        // Subscribing after the views are cached lets song changes reach them;
        // handlePanelDismissed removes the subscription.
        MusicInfoManager.addSubscriber(this)
        val userManager = UserManager.getInstance(context)
        // The favorite state is checked only for a logged-in user whose default favorite playlist
        // id is non-empty; otherwise the button keeps its layout image.
        if (userManager.isLoggedIn()) {
            val favoritePlaylistId = userManager.getDefaultFavoritePlaylist()
            if (favoritePlaylistId.isNotEmpty()) {
                PlayerViewController.checkSongInFavoritePlaylist(
                    context, favoriteButton,
                    favoritePlaylistId, userManager.getUserId(), userManager.getUserToken()
                )
            }
        }
        PlayerViewController.updateQualityDisplay(context, tvQuality)
        // Runs last so the hardware views found above are in place when the headset state is first
        // painted.
        initHeadsetManager(context)
    }

    /**
     * Only the first call creates and registers the manager; every call, including the first, ends
     * by syncing the card to the current output.
     */
    private fun initHeadsetManager(context: Context) {
        if (!isHeadsetManagerInitialized) {
            // Uses the application context because this manager outlives each panel and its
            // activity.
            headsetManager = HeadsetManager(context.applicationContext)
            headsetManager?.setHeadsetStateListener(object : HeadsetManager.HeadsetStateListener {
                override fun onWiredHeadsetPlugged() {
                    updateHardwareUI(true, false)
                }

                // After an unplug the real state is checked again instead of assuming the speaker,
                // so a still-connected Bluetooth device stays shown.
                override fun onWiredHeadsetUnplugged() {
                    checkCurrentHardwareState()
                }

                override fun onBluetoothHeadsetConnected(device: BluetoothDevice?) {
                    updateHardwareUI(false, true)
                }

                // A Bluetooth disconnect paints the speaker state directly, without a new device
                // check.
                override fun onBluetoothHeadsetDisconnected(device: BluetoothDevice?) {
                    updateHardwareUI(false, false)
                }
            })
            headsetManager?.register()
            isHeadsetManagerInitialized = true
        }
        checkCurrentHardwareState()
    }
    /**
     * Returns early with no panel open. Wired takes priority: with a wired headset and an A2DP
     * device both present, isWired is true and the wired icon is shown. With no wired headset and
     * only a SCO output, the Bluetooth branch wins. With neither, the speaker is shown.
     */
    private fun checkCurrentHardwareState() {
        val context = currentContext ?: return
        val isWired = headsetManager?.isWiredHeadsetConnected ?: false
        // A missing audio service gives null devices, which counts as no Bluetooth output.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        
        val isBluetooth = devices?.any { 
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        } ?: false
        
        when {
            isWired -> updateHardwareUI(true, false)
            isBluetooth -> updateHardwareUI(false, true)
            else -> updateHardwareUI(false, false)
        }
    }

    /**
     * Wired is checked before Bluetooth, so (true, true) shows wired. Both views may be null after
     * dismissal, in which case only the log line runs.
     */
    private fun updateHardwareUI(isWired: Boolean, isBluetooth: Boolean) {
        Log.d("PlayerPanel", "updateHardwareUI: isWired=$isWired, isBluetooth=$isBluetooth")
        when {
            isWired -> {
                Log.d("PlayerPanel", "设置有线耳机图标")
                ivHardware?.setImageResource(R.drawable.earbuds)
                tvHardware?.text = "有线耳机"
            }
            isBluetooth -> {
                Log.d("PlayerPanel", "设置蓝牙耳机图标")
                ivHardware?.setImageResource(R.drawable.bluetooth)
                tvHardware?.text = "蓝牙设备"
            }
            else -> {
                Log.d("PlayerPanel", "设置扬声器图标")
                ivHardware?.setImageResource(R.drawable.assistant_device)
                tvHardware?.text = "扬声器"
            }
        }
    }

    /**
     * Any exception in this setup is swallowed. Lyric views not yet reached stay unbound, and the
     * panel still opens.
     */
    private fun setupMainPlayerLyricUpdate(dialog: View?) {
        try {
            val mainLyricView = dialog?.findViewById<RlyricView>(R.id.lyric_view)
            val lyricView = dialog?.findViewById<RlyricView>(R.id.lyric)
            val landscapeLyricView = dialog?.findViewById<View>(R.id.inc_landscape)
                ?.findViewById<RlyricView>(R.id.lyric_view)
            
            // Nothing is bound unless the lyric_view lookup on the dialog succeeds. The other two
            // views may be null when passed to setupAutoLyricUpdate and applyAllLyric.
            if (mainLyricView != null) {
                currentRlyricView = mainLyricView
                MusicInfoManager.setupAutoLyricUpdate(mainLyricView)
                MusicInfoManager.setupAutoLyricUpdate(lyricView)
                MusicInfoManager.setupAutoLyricUpdate(landscapeLyricView)
                MusicInfoManager.applyAllLyric(mainLyricView, lyricView, landscapeLyricView)
                
                try {
                    // Tapping a lyric line seeks playback to that line's time. currentContext is
                    // read at tap time, so a tap after dismissal does nothing.
                    mainLyricView.setOnLineClickListener(object : RlyricView.OnLineClickListener {
                        override fun onLineClick(timeMs: Long) {
                            try {
                                currentContext?.let { context ->
                                    PlayController.getInstance(context).seekTo(timeMs)
                                }
                            } catch (_: Exception) {}
                        }
                    })
                } catch (_: Exception) {}
                
                // The landscape lyric view gets the same tap-to-seek behaviour, but without the
                // surrounding try block.
                if (landscapeLyricView != null) {
                    landscapeLyricView.setOnLineClickListener(object : RlyricView.OnLineClickListener {
                        override fun onLineClick(timeMs: Long) {
                            try {
                                currentContext?.let { context ->
                                    PlayController.getInstance(context).seekTo(timeMs)
                                }
                            } catch (_: Exception) {}
                        }
                    })
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Recomputes the quality label from the song's route: first the stored quality for that route,
     * then its display name. It returns silently when no panel is open or no song info exists.
     */
    private fun updateQualityDisplay() {
        val context = currentContext ?: return
        val musicInfo = MusicInfoManager.getCurrentMusicInfo() ?: return
        val qualityManager = QualityManager.getInstance(context)
        val quality = qualityManager.getQuality(musicInfo.songRoute)
        val qualityName = qualityManager.getQualityName(musicInfo.songRoute, quality)
        currentQualityText?.text = qualityName
    }

    /**
     * Availability changes do not alter the panel; only onMusicInfoChanged repaints it.
     */
    override fun onMusicInfoAvailable(isAvailable: Boolean) {
    }

    /**
     * The route picks the source icon: "cool" and "cloud" map to their own icons, and any other
     * route, such as an empty one, gets the fallback icon.
     */
    override fun onMusicInfoChanged(musicInfo: MusicInfoManager.MusicInfo?) {
        if (musicInfo != null) {
            currentTypeIconView?.setImageResource(
                when (musicInfo.songRoute) {
                    "cool" -> R.drawable.coolme_icon
                    "cloud" -> R.drawable.cloud_icon
                    else -> R.drawable.zhan_wei
                }
            )
            updateQualityDisplay()
            // If the landscape view is null, the method returns here, and song info, lyrics and
            // the favorite check are all skipped for this change.
            MusicInfoManager.applyAllCoverBgs(currentMainCardView, currentBackgroundView, currentLyricsLayoutView, currentLandscapeView ?: return)
            MusicInfoManager.applyAllSongsInfo(currentMainCardView, currentLyricsLayoutView, currentLandscapeView ?: return)
            // Pushes the new lyrics into all three lyric views; null views are passed through as
            // they are.
            MusicInfoManager.applyAllLyric(currentRlyricView, currentLyricsLayoutLyricView, currentLandscapeRlyricView)
            currentContext?.let { context ->
                val userManager = UserManager.getInstance(context)
                if (userManager.isLoggedIn()) {
                    val favoritePlaylistId = userManager.getDefaultFavoritePlaylist()
                    if (favoritePlaylistId.isNotEmpty()) {
                        // Because let is inline, this return exits onMusicInfoChanged itself and
                        // not just the lambda.
                        PlayerViewController.checkSongInFavoritePlaylist(
                            currentContext ?: return,
                            currentFavoriteButton, favoritePlaylistId,
                            userManager.getUserId(), userManager.getUserToken()
                        )
                    }
                }
            }
        } else {
            // With no song, the portrait views return to their defaults and the favorite icon is
            // reset to the unfavorited image tinted white.
            MusicInfoManager.updateUIDefault(
                currentTitleView, currentArtistView, currentCoverView,
                currentBackgroundView, currentTypeIconView, currentQualityText
            )
            lastLoadedCoverUrl = null
            currentFavoriteButton?.setImageResource(R.drawable.favorite_0)
            currentFavoriteButton?.setColorFilter(Color.WHITE)
        }
    }

    /**
     * Both play/pause icons follow the player state, whichever button started the change.
     */
    override fun onPlaybackStateChanged(isPlaying: Boolean) {
        currentPlayPauseButton?.setImageResource(if (isPlaying) R.drawable.iv_pause else R.drawable.play_24)
        currentLandscapePlayPauseButton?.setImageResource(if (isPlaying) R.drawable.iv_pause else R.drawable.play_24)
    }

    /**
     * Progress display is handled by the listeners wired in setupProgressBar, not by this
     * callback.
     */
    override fun onPositionChanged(position: Long, duration: Long) {}

    override fun onMediaItemChanged(mediaItem: MediaItem?) {}

    /**
     * Each transport button gives a haptic tap and an elastic bounce, then delegates the queue
     * move to PlayerViewController.
     */
    private fun handlePreviousClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        ElasticAnimator.start(button)
        PlayerViewController.playPrevious(context)
    }

    private fun handleNextClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        ElasticAnimator.start(button)
        PlayerViewController.playNext(context)
    }

    /**
     * Haptic feedback comes from the card while the bounce plays on the inner icon; the landscape
     * handler below does the reverse.
     */
    private fun handlePlayPauseClick(layout: TraceMaterialCardView, button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(layout)
        ElasticAnimator.start(button)
        PlayerViewController.playPause(context)
    }

    private fun handlePlayPauseLayoutClick(button: ImageView, layout: TraceMaterialCardView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        ElasticAnimator.start(layout)
        PlayerViewController.playPause(context)
    }

    @JvmStatic fun handleQualityClick(card: TraceMaterialCardView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(card)
        if (context is FragmentActivity) {
            val container = context.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (container != null) {
                QualityPanel.show(container)
            } else {
                QualityPanel.show(object : Fragment() {})
            }
        }
    }

    /**
     * Both helpers delegate the mode state to PlayerViewController.
     */
    private fun getPlayMode(context: Context): QueueManager.PlayMode {
        return PlayerViewController.getPlayMode(context)
    }

    private fun togglePlayMode(context: Context) {
        PlayerViewController.togglePlayMode(context)
    }

    /**
     * Repeat mode hides its "1" badge with INVISIBLE, so it keeps its space, and single loop shows
     * it. Shuffle switches the icon and removes the badge with GONE. Without a context, nothing is
     * painted.
     */
    private fun updatePlayModeUI(modeIcon: ImageView?, modeText: TextView?) {
        val context = currentContext ?: return
        val playMode = getPlayMode(context)
        when (playMode) {
            QueueManager.PlayMode.SEQUENTIAL -> {
                modeIcon?.setImageResource(R.drawable.repeat)
                modeText?.text = "1"
                modeText?.visibility = View.INVISIBLE
            }
            QueueManager.PlayMode.SINGLE_LOOP -> {
                modeIcon?.setImageResource(R.drawable.repeat)
                modeText?.text = "1"
                modeText?.visibility = View.VISIBLE
            }
            QueueManager.PlayMode.SHUFFLE -> {
                modeIcon?.setImageResource(R.drawable.shuffle)
                modeText?.visibility = View.GONE
            }
        }
    }

    /**
     * The mode is toggled first and the UI then re-reads it, so the icon always reflects the
     * stored mode rather than a guess at the next one.
     */
    private fun handlePlayModeClick(modeIcon: ImageView, context: Context, modeText: TextView?, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(modeIcon)
        ElasticAnimator.start(modeIcon)
        togglePlayMode(context)
        updatePlayModeUI(modeIcon, modeText)
    }

    /**
     * Follows the same host-fragment choice as handleQualityClick, but opens QueuePanel.
     */
    private fun handleQueueClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        if (context is FragmentActivity) {
            val container = context.supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (container != null) {
                QueuePanel.show(container)
            } else {
                QueuePanel.show(object : Fragment() {})
            }
        }
    }

    /**
     * Haptics and the bounce run before the login and playlist checks, so a tap with no user or no
     * default playlist still gives feedback but changes nothing.
     */
    private fun handleFavoriteClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        ElasticAnimator.start(button)
        val userManager = UserManager.getInstance(context)
        if (!userManager.isLoggedIn()) return
        val favoritePlaylistId = userManager.getDefaultFavoritePlaylist()
        if (favoritePlaylistId.isEmpty()) return
        // The toggle is carried out by PlayerViewController against the default favorite playlist
        // with the user's id and token, and its result is passed to handleFavoriteToggleResult.
        PlayerViewController.toggleFavorite(
            context, button, favoritePlaylistId,
            userManager.getUserId(), userManager.getUserToken()
        ) { isSuccess, message ->
            handleFavoriteToggleResult(isSuccess, message)
        }
    }

    @JvmStatic fun handleFavoriteToggleResult(isSuccess: Boolean, message: String) {
    }

    /**
     * The activity of the open panel. The headset check, play-mode UI, quality display and lyric
     * taps read it, and clearCache nulls it, which turns those paths into no-ops.
     */
    private var currentContext: Context? = null
    /**
     * The lyrics button and the lyric view both go through toggleLyricsLayout, so they behave the
     * same way.
     */
    private fun handleLyricsButtonClick(button: View, activity: FragmentActivity, dialog: View, clickedView: View) {
        return toggleLyricsLayout(button, activity, dialog, clickedView)
    }

    private fun toggleLyricsLayout(view: View, activity: FragmentActivity, dialog: View, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        // The status bar tag is passed along so the lyrics toggle can restore the right status bar
        // style.
        return PlayerViewController.toggleLyricsLayout(
            activity, dialog, originalStatusBarStyle
        )
    }

    private fun handleLyricsClick(lyricView: RlyricView, activity: FragmentActivity, dialog: View, clickedView: View) {
        toggleLyricsLayout(lyricView, activity, dialog, clickedView)
    }

    /**
     * Haptics and a bounce, then PlayerViewController.seekTo10Second with the value 10L.
     */
    private fun handleSeekForwardClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        ElasticAnimator.start(button)
        PlayerViewController.seekTo10Second(context, 10L)
    }

    /**
     * Sharing and the more-menu only give a haptic tap, without a bounce, and then delegate.
     */
    private fun handleShareClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        PlayerViewController.shareCurrentSong(context)
    }

    private fun handleLandscapeClick(button: View, activity: FragmentActivity, dialog: View, clickedView: View) {
        toggleLandscapeLayout(button, activity, dialog, clickedView)
    }

    /**
     * Switches between the portrait and landscape layouts inside the dialog; back presses leave
     * landscape through isBackPressHandled.
     */
    private fun toggleLandscapeLayout(view: View, activity: FragmentActivity, dialog: View, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        PlayerViewController.toggleLandscapeLayout(activity, dialog)
    }

    private fun handleMoreClick(button: ImageView, context: Context, clickedView: View) {
        HapticFeedbackHelper.performKeyboardTap(button)
        PlayerViewController.onMoreButtonClicked(context)
    }

    /**
     * Undoes show() and setupPanel: open flag, keep-screen-on, status bar, both listeners, then the
     * cached views and context. HeadsetManager stays registered.
     */
    private fun handlePanelDismissed(activity: FragmentActivity, context: Context) {
        MainActivity.isPlayerPanelOpen = false

        // Cleared even when the setting is off, which is harmless because clearing an unset flag
        // changes nothing.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // currentContext is still set here because clearCache runs last in this method.
        currentContext?.let { current ->
            if (current is FragmentActivity) {
                if (originalStatusBarStyle == "profile") {
                    TraceStatusBarManager.setStatusBarBackgroundColor(current, Color.WHITE)
                    TraceStatusBarManager.setStatusBarIconColor(current, false)
                } else {
                    TraceStatusBarManager.updateStatusBarStyle(current)
                }
            }
        }
        // Both listeners are removed before the views are nulled, so no callback is left pointing
        // at this panel's views once the cache is cleared.
        MusicInfoManager.removeSubscriber(this)
        PlayController.getInstance(context).removePlaybackStateListener(this)
        clearCache()
    }

    /**
     * lastLoadedCoverUrl and the animator's binding are left as they are; the next setupPanel
     * rebinds the animator.
     */
    private fun clearCache() {
        currentCoverView = null
        currentTitleView = null
        currentArtistView = null
        currentTypeIconView = null
        currentBackgroundView = null
        currentFavoriteButton = null
        currentPlayPauseButton = null
        currentSeekBar = null
        currentTimeText = null
        totalTimeText = null
        currentQualityText = null
        currentRlyricView = null
        currentLyricsLayoutLyricView = null
        currentLandscapeRlyricView = null
        currentLyricsLayoutView = null
        currentLandscapeView = null
        currentMainCardView = null
        currentLandscapePlayPauseButton = null
        currentLandscapeSeekBar = null
        currentLandscapeBackgroundView = null
        currentLandscapeCoverView = null
        currentLandscapeTitleView = null
        currentLandscapeArtistView = null
        currentContext = null
        playController = null
        ivHardware = null
        tvHardware = null
        // 注意：不清理headsetManager，保持耳机监听状态
    }
}
