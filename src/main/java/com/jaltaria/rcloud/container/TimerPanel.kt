/*
 * Runs a sleep-timer countdown from a bottom dialog; when it ends, playback is paused and the app
 * may exit. show opens the dialog, onPanelInflated swaps in the timer layout, and setupTimerUI
 * loads saved state, resumes a running countdown and wires the listeners. State lives both in the
 * singleton's fields and in SharedPreferences. saveState writes it after each change, and
 * clearState wipes it when a countdown ends or is cancelled. A single coroutine on a Main-thread
 * scope ticks once per second and updates the start button text. When it finishes it re-enables
 * the controls and calls executeTimerAction.
 */
package com.jaltaria.rcloud.container

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.widget.TimeScaleView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TimerPanel 是一个封装了定时暂停播放/退出应用功能的底部面板。
 *
 * 用户可以通过时间刻度选择时长，并选择在定时结束时暂停播放或自动退出应用。
 * 同时，该面板使用 SharedPreferences 保存用户的选择和计时状态，在面板下次打开时继续载入。
 *
 * 主要功能：
 * - 用户可以通过时间刻度选择特定的时间。
 * - 支持选择暂停播放或退出应用。
 *
 * @see InsetsApplyUtil
 * @see JaltaRiaToast
 * @see TimeScaleView
 * @see TipsDialogBuilder
 */
object TimerPanel {

    /**
     * The Main dispatcher lets each tick write to views on the UI thread. The standalone Job is
     * not tied to any fragment, so a countdown keeps running after the dialog closes.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds at most one countdown, because startTimer and restoreTimer cancel the previous job
     * before storing a new one.
     */
    private var timerJob: Job? = null
    /**
     * Mirrors KEY_TIMER_RUNNING. startTimer sets it true; cancel, normal finish, or an expired
     * restore set it false.
     */
    internal var timerRunning = false
    private const val PREFS_NAME = "timer_panel_prefs"
    private const val KEY_SELECTED_MINUTES = "selected_minutes"
    private const val KEY_SHOULD_PAUSE_AT_END = "should_pause_at_end"
    private const val KEY_SHOULD_EXIT_APP = "should_exit_app"
    private const val KEY_TIMER_RUNNING = "timer_running"
    private const val KEY_START_TIME = "start_time"
    private const val KEY_REMAINING_TIME = "remaining_time"

    private var selectedMinutes = 0
    private var shouldPauseAtEnd = false
    private var shouldExitApp = false
    /**
     * startTime is the wall-clock start in milliseconds and totalDuration is the full length in
     * milliseconds. setupTimerUI uses the pair to work out what is left after the panel is
     * reopened.
     */
    private var startTime: Long = 0L
    private var totalDuration: Long = 0L

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The defaults 0 and false apply when nothing was saved, or after clearState.
     */
    private fun loadState(context: Context) {
        val prefs = getPrefs(context)
        selectedMinutes = prefs.getInt(KEY_SELECTED_MINUTES, 0)
        shouldPauseAtEnd = prefs.getBoolean(KEY_SHOULD_PAUSE_AT_END, false)
        shouldExitApp = prefs.getBoolean(KEY_SHOULD_EXIT_APP, false)
        timerRunning = prefs.getBoolean(KEY_TIMER_RUNNING, false)
        startTime = prefs.getLong(KEY_START_TIME, 0L)
        totalDuration = prefs.getLong(KEY_REMAINING_TIME, 0L)
    }

    /**
     * Writes all six values together. It runs after each scale or option change and when a
     * countdown starts.
     */
    private fun saveState(context: Context) {
        getPrefs(context).edit {
            putInt(KEY_SELECTED_MINUTES, selectedMinutes)
            putBoolean(KEY_SHOULD_PAUSE_AT_END, shouldPauseAtEnd)
            putBoolean(KEY_SHOULD_EXIT_APP, shouldExitApp)
            putBoolean(KEY_TIMER_RUNNING, timerRunning)
            putLong(KEY_START_TIME, startTime)
            putLong(KEY_REMAINING_TIME, totalDuration)
        }
    }

    /**
     * Removes every key with an asynchronous write, so the selected minutes and both options are
     * dropped too, and the next loadState returns the defaults.
     */
    internal fun clearState(context: Context) {
        getPrefs(context).edit(commit = false) { clear() }
    }

    @SuppressLint("UnsafeOptInUsageError")
    internal fun executeTimerAction(context: Context) {
        // Playback is paused whenever it is playing, whatever the options. The exit option is
        // checked first, so when both options are set the app exits.
        val controller = PlayController.getInstance(context)
        if (controller.isCurrentlyPlaying()) {
            controller.pause()
        }

        when {
            shouldExitApp -> {
                JaltaRiaToast.show(
                    context,
                    "定时结束，即将关闭应用",
                    position =JaltaRiaToast.ToastPosition.CENTER
                )
                // The one-second delay leaves the toast on screen before the process is killed.
                coroutineScope.launch {
                    delay(1000)
                    Process.killProcess(Process.myPid())
                    System.exit(0)
                }
            }
            shouldPauseAtEnd -> {
                JaltaRiaToast.show(
                    context,
                    "定时结束，已暂停播放",
                    position = JaltaRiaToast.ToastPosition.CENTER
                )
            }
            else -> {
                JaltaRiaToast.show(
                    context,
             "定时结束，已暂停播放",
                    position = JaltaRiaToast.ToastPosition.CENTER
                )
            }
        }
    }

    fun show(fragment: Fragment) {
        // Returns silently when the fragment is detached, because requireContext would throw.
        if (!fragment.isAdded) return

        val context = fragment.requireContext()
        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setView(R.layout.father_dialog_ui) { v -> onPanelInflated(context, v) }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    private fun onPanelInflated(context: Context, v: View) {
        // The shell layout holds a ViewStub; inflating it with panel_timer produces the actual
        // panel, whose content container gets bottom padding from the system bar insets.
        v.findViewById<ViewStub>(R.id.vs).apply {
            setLayoutResource(R.layout.panel_timer)
            inflate().also { panelView ->
                // 应用系统栏插值到内容容器
                InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(
                    panelView.findViewById(R.id.content_container)
                )
                setupTimerUI(panelView, context)
            }
        }
    }

    private fun setupTimerUI(view: View, context: Context) {
        val timeScale = view.findViewById<TimeScaleView>(R.id.time_scale)
        val untilEndLayout = view.findViewById<View>(R.id.layout_until_end)
        val exitAppLayout = view.findViewById<View>(R.id.layout_exit_app)
        val untilEndIcon = view.findViewById<ImageView>(R.id.iv_until_end)
        val exitAppIcon = view.findViewById<ImageView>(R.id.iv_exit_app)
        val startCard = view.findViewById<View>(R.id.card_start)
        val startText = view.findViewById<TextView>(R.id.tv_start)

        // State is reloaded each time the panel opens, so the fields follow the saved values
        // rather than leftovers from a finished countdown.
        loadState(context)

        // Zero means nothing was saved, so the scale's current value is used, or 15 when the
        // layout has no scale. This value is only saved once the scale moves or a countdown
        // starts.
        if (selectedMinutes == 0) {
            selectedMinutes = timeScale?.getCurrentMinutes() ?: 15
        }
        if (selectedMinutes > 0) {
            timeScale?.setCurrentMinutes(selectedMinutes)
        }

        untilEndIcon.setImageResource(
            if (shouldPauseAtEnd) R.drawable.check_circle else R.drawable.radio_button_unchecked
        )
        exitAppIcon.setImageResource(
            if (shouldExitApp) R.drawable.check_circle else R.drawable.radio_button_unchecked
        )

        // While a countdown runs, the scale and both options are disabled and drawn at half alpha,
        // so the settings cannot change mid-countdown.
        if (timerRunning) {
            timeScale?.isEnabled = false
            timeScale?.alpha = 0.5f
            untilEndLayout?.isEnabled = false
            untilEndLayout?.alpha = 0.5f
            exitAppLayout?.isEnabled = false
            exitAppLayout?.alpha = 0.5f
        }

        // Example: a 15-minute timer (900000 ms) started 5 minutes ago gives elapsed 300000 and
        // remaining 600000. The button shows "10:00" and a new coroutine bound to these views
        // continues from there.
        if (timerRunning && startTime > 0 && totalDuration > 0) {
            val elapsed = System.currentTimeMillis() - startTime
            val remaining = (totalDuration - elapsed).coerceAtLeast(0)
            if (remaining > 0) {
                val minutes = (remaining / 1000) / 60
                val seconds = (remaining / 1000) % 60
                startText?.text = "点击取消 " + String.format("%02d:%02d", minutes, seconds)
                restoreTimer(context, startText, remaining, timeScale, untilEndLayout, exitAppLayout)
            } else {
                // A saved countdown that has already run out is cleared and the controls are
                // re-enabled, without calling executeTimerAction.
                timerRunning = false
                clearState(context)
                timeScale?.isEnabled = true
                timeScale?.alpha = 1.0f
                untilEndLayout?.isEnabled = true
                untilEndLayout?.alpha = 1.0f
                exitAppLayout?.isEnabled = true
                exitAppLayout?.alpha = 1.0f
            }
        }

        // Each scale change is saved immediately through onMinutesChanged.
        timeScale?.setOnTimeChangedListener { minutes ->
            onMinutesChanged(context, minutes)
        }

        untilEndLayout?.setOnClickListener {
            onPauseAtEndToggled(it, untilEndIcon, context)
        }

        exitAppLayout?.setOnClickListener {
            onExitAppToggled(it, exitAppIcon, context)
        }

        startCard?.setOnClickListener {
            onStartClicked(it, startText, context, timeScale,untilEndLayout,exitAppLayout,)
        }
    }

    private fun onMinutesChanged(context: Context,minutes: Int) {
        selectedMinutes = minutes
        saveState(context)
    }

    private fun onPauseAtEndToggled(view: View, icon: ImageView, context: Context) {
        HapticFeedbackHelper.performKeyboardTap(view)
        shouldPauseAtEnd = !shouldPauseAtEnd
        icon.setImageResource(
            if (shouldPauseAtEnd) R.drawable.check_circle else R.drawable.radio_button_unchecked
        )
        saveState(context)
    }

    private fun onExitAppToggled(view: View, icon: ImageView, context: Context) {
        HapticFeedbackHelper.performKeyboardTap(view)
        shouldExitApp = !shouldExitApp
        icon.setImageResource(
            if (shouldExitApp) R.drawable.check_circle else R.drawable.radio_button_unchecked
        )
        saveState(context)
    }

    private fun onStartClicked(
        view: View,
        textView: TextView?,
        context: Context,
        timeScale:  TimeScaleView?,
        untilEndLayout: View?,
        exitAppLayout: View?
    ) {
        HapticFeedbackHelper.performKeyboardTap(view)

        // Tapping the start card toggles: it cancels a running countdown and otherwise starts a
        // new one.
        if (timerRunning) {
            // 取消定时器
            cancelTimer()
            textView?.text = "开始"
            timerRunning = false
            clearState(context)

            // 重新启用所有控件
            timeScale?.isEnabled = true
            timeScale?.alpha = 1.0f
            untilEndLayout?.isEnabled = true
            untilEndLayout?.alpha = 1.0f
            exitAppLayout?.isEnabled = true
            exitAppLayout?.alpha = 1.0f

            JaltaRiaToast.show(
                context,
                "定时器已取消",
                position = JaltaRiaToast.ToastPosition.CENTER
            )
        } else {
            // 启动定时器
            if (selectedMinutes == 0) {
                JaltaRiaToast.show(
                    context,
                    "请选择定时时间",
                    position = JaltaRiaToast.ToastPosition.CENTER
                )
                return
            }

            startTimer(context, textView, timeScale, untilEndLayout, exitAppLayout)
            timeScale?.isEnabled = false
            timeScale?.alpha = 0.5f
            untilEndLayout?.isEnabled = false
            untilEndLayout?.alpha = 0.5f
            exitAppLayout?.isEnabled = false
            exitAppLayout?.alpha = 0.5f
        }
    }

    private fun startTimer(context: Context, textView: TextView?, vararg controls: View?) {
        // Minutes times 60 times 1000L gives milliseconds as a Long, so 15 becomes 900000.
        val durationMillis = selectedMinutes * 60 * 1000L
        totalDuration = durationMillis
        startTime = System.currentTimeMillis()
        timerRunning = true
        // Cancels any earlier coroutine so two countdowns never write to the same text.
        timerJob?.cancel()

        saveState(context)

        timerJob = coroutineScope.launch {
            var remaining = durationMillis
            // Example: 754000 ms is 754 s, shown as "12:34". Remaining drops 1000 per tick, so a
            // 900000 countdown shows 15:00 down to 00:01 before the loop exits at 0.
            while (remaining > 0 && isActive) {
                val minutes = (remaining / 1000) / 60
                val seconds = (remaining / 1000) % 60
                textView?.text = "点击取消 " + String.format("%02d:%02d", minutes, seconds)

                delay(1000)
                remaining -= 1000
            }

            // Skipped when the job was cancelled. Otherwise it resets the text, flag and prefs,
            // re-enables the controls passed as vararg, then runs the end action.
            if (isActive) {
                textView?.text = "开始"
                timerRunning = false
                clearState(context)
                controls.forEach { it?.isEnabled = true; it?.alpha = 1.0f }
                executeTimerAction(context)
            }
        }

        JaltaRiaToast.show(
            context,
            "定时器已启动",
            position = JaltaRiaToast.ToastPosition.CENTER
        )
    }

    /**
     * Same loop as startTimer, but it starts from the computed remaining time and neither saves
     * state nor shows a toast. The saved start time and duration stay unchanged, so a later reopen
     * recomputes from them.
     */
    private fun restoreTimer(context: Context, textView: TextView?, remainingMillis: Long, vararg controls: View?) {
        timerJob?.cancel()
        timerJob = coroutineScope.launch {
            var remaining = remainingMillis
            while (remaining > 0 && isActive) {
                val minutes = (remaining / 1000) / 60
                val seconds = (remaining / 1000) % 60
                textView?.text = "点击取消 " + String.format("%02d:%02d", minutes, seconds)

                delay(1000)
                remaining -= 1000
            }

            if (isActive) {
                textView?.text = "开始"
                timerRunning = false
                clearState(context)
                controls.forEach { it?.isEnabled = true; it?.alpha = 1.0f }
                executeTimerAction(context)
            }
        }
    }

    /**
     * Only stops the coroutine; the running flag and prefs are left as they are, and resetTimer
     * adds those steps.
     */
    fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    fun resetTimer(context: Context) {
        cancelTimer()
        timerRunning = false
        clearState(context)
    }
}
