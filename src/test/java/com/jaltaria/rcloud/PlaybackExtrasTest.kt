package com.jaltaria.rcloud

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.container.TimerPanel
import com.jaltaria.rcloud.floating.SuspensionPlayerWindow
import com.jaltaria.rcloud.ui.RlyricView
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.DurationManager
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.event.HistoryPlaylistUpdatedEvent
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.profile.local.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceSwitchItem
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.widget.TimeScaleView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Around playback, for a new user from the launcher against the stand-in: quality, speed and the
 * sleep timer from the player, play counts and history, listening time, and the floating player
 * window the settings panel switches on. The player's audio goes to [PlaybackTest.AudioOutput].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = [PlaybackTest.AudioOutput::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackExtrasTest {
    @get:Rule
    val standIn = StandIn()

    private lateinit var start: ActivityController<MainActivity>
    private val main get() = start.get()
    private val player get() = PlayController.getInstance(app)
    private val playing get() = MusicInfoManager.getCurrentMusicInfo()?.songName

    @Before
    fun newProcess() = forgetPlayback()

    @After
    fun closeAll() {
        repeat(4) { TipsOverlayManager.dismiss(false); idle() }
        SuspensionPlayerWindow.setEnabled(app, false)
        TimerPanel.resetTimer(app)
        if (::start.isInitialized) start.pause().stop().destroy()
        forgetPlayback(reopenSettings = false)
    }

    @Test
    fun theFloatingWindowSwitchAsksForTheOverlayPermissionAndTheWindowPlaysInTheBackground() {
        startAsNewUser()
        val row = floatingWindowRow()
        assertFalse(row.switch().isChecked())
        row.performClick()
        idle()
        assertTrue(SettingsManager.isFloatingWindowEnabled)
        assertEquals(listOf("package:${app.packageName}"), overlayPermissionAsked())
        TipsOverlayManager.dismiss(false)
        idle()
        ShadowSettings.setCanDrawOverlays(true)

        main.tapSearchResult(0)
        assertNull(floatingWindow())
        start.pause().stop()
        val window = floatingWindow()!!
        assertTrue(playUntil { sameColour(coverColour("228908"), shownColour(window.findViewById(R.id.iv_cover))) })
        assertTrue(window.height < main.window.decorView.height / 2 && inside(window, window.findViewById(R.id.play_pause)))

        click(window.findViewById(R.id.play_pause))
        assertFalse(player.isCurrentlyPlaying())
        click(window.findViewById(R.id.play_pause))
        assertTrue(playUntil { player.isCurrentlyPlaying() })
        click(window.findViewById(R.id.next))
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        assertTrue(playUntil { window.lyricTitle()?.startsWith("旧街灯 - ") == true })
        click(window.findViewById(R.id.previous))
        assertTrue(playUntil { playing == "晨光小路" && window.lyricTitle()?.startsWith("晨光小路 - ") == true })
        click(window.findViewById(R.id.lock_layout))
        assertEquals(View.GONE, window.findViewById<View>(R.id.control_layout).visibility)
        click(window.findViewById(R.id.lock_layout))
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.control_layout).visibility)

        start.start().resume()
        idle()
        assertNull(floatingWindow())
    }

    /** With the permission already given nothing is asked; off, the window no longer shows. */
    @Test
    fun theFloatingWindowAsksNothingWhenAllowedAndSwitchedOffShowsNoMore() {
        ShadowSettings.setCanDrawOverlays(true)
        startAsNewUser()
        floatingWindowRow().performClick()
        idle()
        assertTrue(SuspensionPlayerWindow.isEnabled())
        assertEquals(emptyList<String>(), overlayPermissionAsked())
        floatingWindowRow().performClick()
        idle()
        assertFalse(SettingsManager.isFloatingWindowEnabled)
        TipsOverlayManager.dismiss(false)
        idle()
        start.pause().stop()
        idle()
        assertNull(floatingWindow())
        start.start().resume()
        idle()
        assertFalse(floatingWindowRow().switch().isChecked())
    }

    /** A quality picked on the player's quality card replays the song from its link where it was. */
    @Test
    fun aQualityPickedInThePlayerPlaysTheSongAtThatQualityFromWhereItWas() {
        startAsNewUser("quality@example.com")
        main.tapSearchResult(0)
        main.openPlayer()
        play(3000)
        val at = player.getCurrentPosition()
        click(inTop(R.id.card_quality))
        inTop<RecyclerView>(R.id.rv_quality).getChildAt(2).performClick()
        assertTrue(playUntil { uri() == MiddleOut.playUrlLink("228908", "320kmp3", "cool") && player.isCurrentlyPlaying() })
        assertTrue(player.getCurrentPosition() in at..at + 3000)
        TipsOverlayManager.dismiss(false)
        idle()
        assertEquals("极高音质", inTop<TextView>(R.id.tv_quality).text.toString())
    }

    /** The speed picked from the player's menu is the player's and is kept for the panel. */
    @Test
    fun aSpeedPickedFromThePlayersMenuIsThePlayersSpeed() {
        startAsNewUser("speed@example.com")
        main.tapSearchResult(0)
        main.openPlayer()
        click(inTop(R.id.more_button))
        click(inTop<View>(R.id.include_content).findViewById(R.id.content_2))
        inTop<RecyclerView>(R.id.listView).getChildAt(9).performClick()
        play(600)
        assertEquals(2.0f, player.getPlaybackSpeed())
        assertEquals(2.0f, SettingsManager.getPlaybackSpeed())
        assertTrue(player.isCurrentlyPlaying())
    }

    /** The sleep timer picked from the player's menu counts down, then pauses playback. */
    @Test
    fun theSleepTimerCountsDownAndThenPauses() {
        startAsNewUser("timer@example.com")
        main.tapSearchResult(0)
        main.openPlayer()
        click(inTop(R.id.more_button))
        click(inTop<View>(R.id.include_content).findViewById(R.id.content_1))
        inTop<TimeScaleView>(R.id.time_scale).setCurrentMinutes(5)
        click(inTop(R.id.layout_until_end))
        click(inTop(R.id.card_start))
        minutes(1)
        assertTrue(inTop<TextView>(R.id.tv_start).text.matches(Regex("点击取消 0(4:00|3:59)")))
        assertTrue(player.isCurrentlyPlaying())
        minutes(4)
        assertFalse(player.isCurrentlyPlaying())
        assertEquals("定时结束，已暂停播放", appToast())
    }

    /** Each play is counted and lands in the user's history playlist, which is announced. */
    @Test
    fun aPlayedSongIsCountedAndAddedToTheUsersHistory() {
        startAsNewUser("history@example.com")
        val events = java.util.concurrent.CopyOnWriteArrayList<HistoryPlaylistUpdatedEvent>()
        val listening = CoroutineScope(Dispatchers.Unconfined).launch { PlaylistEventBus.historyPlaylistUpdatedEvent.collect { events += it } }
        main.tapSearchResult(0)
        assertTrue(playUntil { HistoryPlaylistUpdatedEvent("晨光小路", true) in events })
        listening.cancel()
        val users = UserManager.getInstance(app)
        val history = runBlocking { PlaylistManager(app).getPlaylistDetail(users.getDefaultHistoryPlaylist(), users.getUserToken()) }
        assertTrue(Regex("\"228908\".*\"play_count\":\\s*1\\b").containsMatchIn(history.getOrThrow().data!!.songData))
    }

    /** Half a song's playing time is sent as listening time, recorded by the server and shown on the profile tab. */
    @Test
    fun listeningTimeIsSentAndShownOnTheProfileTab() {
        startAsNewUser("listen@example.com")
        main.tapSearchResult(0)
        click(main.findViewById(R.id.card3))
        val shown = main.findViewById<TextView>(R.id.listen_duration)
        assertEquals("0分钟", shown.text.toString())
        minutes(2) { shown.text.toString() != "0分钟" }
        assertEquals("1分钟", shown.text.toString())
        val records = runBlocking { DurationManager.getDuration(UserManager.getInstance(app).getUserToken()) }.getOrThrow().data!!.records
        assertEquals(listOf("cool/228908"), records.map { "${it.route}/${it.songId}" })
        assertTrue(records.single().totalThisTime >= 97_000)
    }

    /** With "边听边存" switched off the next songs are not cached and the next plays from the server. */
    @Test
    fun withTheSongCacheOffTheNextSongPlaysFromTheServer() {
        startAsNewUser("nocache@example.com")
        settingsRow(R.id.list_cache, "边听边存").performClick()
        idle()
        assertFalse(SettingsManager.isSongCacheEnabled)
        TipsOverlayManager.dismiss(false)
        main.tapSearchResult(0)
        assertFalse(playUntil { MusicDiskCache.getInstance(app).isCachedAndValid("cool:228915") })
        main.openPlayer()
        click(inTop(R.id.next_button))
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        assertEquals(MiddleOut.playUrlLink("228915", "192kmp3", "cool"), uri())
    }

    /** Playing caches the covers of the song and the next ones; the mini player then shows the cached file. */
    @Test
    fun playingCachesTheCoversAndTheMiniPlayerShowsTheCachedOne() {
        startAsNewUser("covers@example.com")
        main.tapSearchResult(0)
        val covers = ImageCacheManager.getInstance(app)
        assertTrue(playUntil { covers.getCacheFilePath("cool", "228915") != null })
        main.openPlayer()
        click(inTop(R.id.next_button))
        TipsOverlayManager.dismiss(false)
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        val mini = main.findViewById<ImageView>(R.id.musicCover)
        assertTrue(playUntil { mini.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains(covers.getCacheFilePath("cool", "228915")!!) })
        assertTrue(playUntil { sameColour(coverColour("228915"), shownColour(mini)) })
    }

    // ---------------------------------------------------------------- driving the app

    /**
     * startAsNewUser's way in, with the splash and the log-in screen stopped once they finish, as
     * the system stops them (Robolectric leaves a finished activity started): the app then counts
     * MainActivity as its only started screen, as on a device.
     */
    private fun startAsNewUser(email: String = "floating@example.com") {
        forgetUserManagers()
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        val splash = Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(2000)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        splash.pause().stop().destroy()
        login.get().findViewById<EditText>(R.id.emailEditText).setText(email)
        login.get().findViewById<View>(R.id.sendVerificationCode).performClick()
        assertTrue(waitFor { appToast() == "验证码已发送" })
        login.get().findViewById<EditText>(R.id.verificationEditText).setText(standIn.lastCode(email))
        login.get().findViewById<View>(R.id.loginButton).performClick()
        assertTrue(waitFor { login.get().isFinishing })
        login.pause()
        start = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        login.stop().destroy()
        idle()
    }

    /** The floating-window row of the settings panel Home's settings icon opens. */
    private fun floatingWindowRow(): View = settingsRow(R.id.list_player, "悬浮播放器")

    /** The row titled [title] in the list [list] of the settings panel Home's settings icon opens. */
    private fun settingsRow(list: Int, title: String): View {
        TipsOverlayManager.dismiss(false)
        idle()
        click(main.findViewById(R.id.iv_settings))
        val rows = (main.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) }.findViewById<RecyclerView>(list)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.contentDescription.startsWith("$title，") }
    }

    /** The apps the system's overlay-permission page was opened for since the last call. */
    private fun overlayPermissionAsked() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }.map { it.dataString }.toList()

    private fun View.switch() = findViewById<TraceSwitchItem>(R.id.text_container).switchView

    /** The floating window on the screen, if any. */
    private fun floatingWindow(): View? {
        idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        return windows.views.lastOrNull { it.findViewById<View>(R.id.lock_layout) != null }
    }

    /** The first line of the lyric the floating window shows. */
    private fun View.lyricTitle(): String? = (RlyricView::class.java.getDeclaredField("lyricLines").apply { isAccessible = true }
        .get(findViewById(R.id.artist)) as List<*>).firstOrNull()?.let { (it as RlyricView.LyricLine).text }

    /** Whether [v] lies wholly on [window] with its full size. */
    private fun inside(window: View, v: View): Boolean {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return v.isShown && v.height > 0 && at[1] >= 0 && at[1] + v.height <= window.height
    }

    private fun uri() = player.currentMediaItem.value?.localConfiguration?.uri?.toString()

    private fun <T : View> inTop(id: Int): T = main.topPanel().findViewById(id)

    /** Lets [n] minutes pass a second at a time, or less once [done] holds. */
    private fun minutes(n: Int, done: () -> Boolean = { false }) {
        repeat(n * 60) {
            if (done()) return
            Thread.sleep(5)
            idle(1000)
        }
    }
}
