package com.jaltaria.rcloud.floating

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.bumptech.glide.Glide
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.SuspensionPlayerBinding
import com.jaltaria.rcloud.event.PlaybackEventBus
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.toolkit.PlaybackNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 悬浮播放器窗口
 * 应用退到后台时（最后一个 Activity 停止）在其他应用之上显示歌词和播放控制，回到应用时隐藏。
 *
 * The window exists only while it is enabled (setEnabled, the user's switch); Application shows
 * it through reallyShow and hides it through hideInstance. Showing needs the "draw over other
 * apps" permission; without it reallyShow does nothing.
 */
class SuspensionPlayerWindow private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SuspensionPlayerWindow"

        /** Smallest and largest lyric text size, and the step of the size buttons, in sp. */
        private const val MIN_TEXT_SIZE_SP = 12f
        private const val MAX_TEXT_SIZE_SP = 30f
        private const val TEXT_SIZE_STEP_SP = 2f
        private const val DEFAULT_TEXT_SIZE_SP = 18f

        /**
         * Holds only the application context, so no Activity leaks.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: SuspensionPlayerWindow? = null

        /**
         * Whether the user switched the floating window on.
         */
        @JvmStatic
        fun isEnabled(): Boolean = instance != null

        /**
         * The user's switch: on keeps a window ready to be shown when the app goes to the
         * background; off removes it.
         */
        @JvmStatic
        fun setEnabled(context: Context, enabled: Boolean) {
            if (enabled) {
                if (instance == null) instance = SuspensionPlayerWindow(context.applicationContext)
            } else {
                instance?.hide()
                instance = null
            }
        }

        /**
         * Shows the window if it is enabled and the overlay permission is granted.
         */
        @JvmStatic
        fun reallyShow() {
            instance?.show()
        }

        /**
         * Hides the window (it stays enabled).
         */
        @JvmStatic
        fun hideInstance() {
            instance?.hide()
        }

        /**
         * Lock button: a locked window cannot be dragged and hides its controls (controls), so
         * only the lyric and the lock button stay.
         */
        @JvmStatic
        fun toggleLockClick(window: SuspensionPlayerWindow, controls: View, view: View) {
            window.setLocked(!window.isLocked, controls)
        }
    }

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var binding: SuspensionPlayerBinding? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var isShowing = false
    private var isLocked = false
    private var textSizeSp = DEFAULT_TEXT_SIZE_SP
    private var scope: CoroutineScope? = null

    private fun show() {
        if (isShowing) return
        if (!Settings.canDrawOverlays(context)) {
            Log.w(TAG, "没有悬浮窗权限，不显示悬浮窗")
            return
        }
        val b = binding ?: createView().also { binding = it }
        val params = layoutParams ?: createLayoutParams().also { layoutParams = it }
        try {
            windowManager.addView(b.root, params)
        } catch (e: Exception) {
            Log.e(TAG, "显示悬浮窗失败", e)
            return
        }
        isShowing = true

        // The lyric view follows the current song while the window is shown.
        MusicInfoManager.setFloatingLyricView(b.artist)
        MusicInfoManager.setFloatingWindowOpen(true)
        MusicInfoManager.updateLyricsFromCurrentMusic(b.artist)
        updateCover(b)

        val windowScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = windowScope
        val playController = PlayController.getInstance(context)
        windowScope.launch {
            playController.isPlaying.collect { playing -> updatePlayPause(b, playing) }
        }
        windowScope.launch {
            PlaybackEventBus.songChangedEvent.collect {
                MusicInfoManager.updateLyricsFromCurrentMusic(b.artist)
                updateCover(b)
            }
        }
    }

    private fun hide() {
        if (!isShowing) return
        isShowing = false
        scope?.cancel()
        scope = null
        MusicInfoManager.setFloatingWindowOpen(false)
        binding?.let {
            try {
                windowManager.removeView(it.root)
            } catch (e: Exception) {
                Log.e(TAG, "隐藏悬浮窗失败", e)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createView(): SuspensionPlayerBinding {
        // The application context carries no theme; the card views need the app's Material theme.
        val b = SuspensionPlayerBinding.inflate(LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_RCloud)))
        b.artist.setTextSize(spToPx(textSizeSp), spToPx(textSizeSp))

        b.playPause.setOnClickListener { togglePlayPause() }
        b.previous.setOnClickListener { PlaybackNavigator.playPrevious(context) }
        b.next.setOnClickListener { PlaybackNavigator.playNext(context) }
        b.lockLayout.setOnClickListener { toggleLockClick(this, b.controlLayout, it) }
        b.bottomSettings.setOnClickListener {
            b.styleLayout.visibility = if (b.styleLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        b.btnTextDecrease.setOnClickListener { changeTextSize(b, -TEXT_SIZE_STEP_SP) }
        b.btnTextIncrease.setOnClickListener { changeTextSize(b, TEXT_SIZE_STEP_SP) }
        b.styleLayout.visibility = View.GONE
        b.lockLayout.setImageResource(R.drawable.lock_open_right)

        // Dragging the card moves the window, unless it is locked.
        var startX = 0
        var startY = 0
        var touchX = 0f
        var touchY = 0f
        b.contentLayout.setOnTouchListener { _, event ->
            val params = layoutParams ?: return@setOnTouchListener false
            if (isLocked) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (event.rawX - touchX).toInt()
                    params.y = startY + (event.rawY - touchY).toInt()
                    if (isShowing) windowManager.updateViewLayout(b.root, params)
                    true
                }
                else -> false
            }
        }
        return b
    }

    private fun createLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = (context.resources.displayMetrics.heightPixels / 4)
        }
    }

    private fun setLocked(locked: Boolean, controls: View) {
        isLocked = locked
        val b = binding
        controls.visibility = if (locked) View.GONE else View.VISIBLE
        if (locked) b?.styleLayout?.visibility = View.GONE
        b?.bottomSettings?.visibility = if (locked) View.GONE else View.VISIBLE
        b?.lockLayout?.setImageResource(if (locked) R.drawable.lock else R.drawable.lock_open_right)
    }

    private fun togglePlayPause() {
        val playController = PlayController.getInstance(context)
        if (playController.isCurrentlyPlaying()) {
            playController.pause()
        } else if (playController.getPlayer().currentMediaItem == null) {
            // Nothing loaded yet (e.g. after a restart): load the stored song and play it.
            MusicInfoManager.restoreAndPlayStoredSong(context)
        } else {
            playController.play()
        }
    }

    private fun updatePlayPause(b: SuspensionPlayerBinding, playing: Boolean) {
        b.playPause.setImageResource(if (playing) R.drawable.lh_media_pause else R.drawable.lh_media_play)
        // The song may have changed while paused or playing, so the cover is refreshed as well.
        updateCover(b)
    }

    private fun updateCover(b: SuspensionPlayerBinding) {
        val coverUrl = MusicInfoManager.getCurrentMusicInfo()?.coverUrl
        if (coverUrl.isNullOrEmpty()) {
            b.ivCover.setImageResource(R.drawable.zhan_wei)
        } else {
            Glide.with(context).load(coverUrl).into(b.ivCover)
        }
    }

    private fun changeTextSize(b: SuspensionPlayerBinding, deltaSp: Float) {
        textSizeSp = (textSizeSp + deltaSp).coerceIn(MIN_TEXT_SIZE_SP, MAX_TEXT_SIZE_SP)
        b.artist.setTextSize(spToPx(textSizeSp), spToPx(textSizeSp))
    }

    @Suppress("DEPRECATION")
    private fun spToPx(sp: Float): Float = sp * context.resources.displayMetrics.scaledDensity
}
