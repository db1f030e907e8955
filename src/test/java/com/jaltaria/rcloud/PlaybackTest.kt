/*
 * Drives the whole app under Robolectric through its real activities, managers and views, then
 * checks the playback state, the views, the saved files and the notification. Each test calls
 * forgetPlayback before and after, launches through StandIn, and plays either through a
 * search-result tap or through the calls a list row makes. Helpers then click, touch, drag or
 * press the headset, and move time forward with play, idle and playUntil. The AudioOutput shadow
 * replaces AudioTrack for every test in the class, so playback positions advance only with the
 * clock the tests move. Singletons such as PlayController and QueueManager outlive each activity,
 * so closeAll first dismisses panels and destroys the activity.
 */
package com.jaltaria.rcloud

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.manager.UnifyManager
import com.jaltaria.rcloud.model.CoolmeMusicItem
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.service.MusicNotification
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.ui.RlyricView
import com.jaltaria.rcloud.utils.MusicDiskCache
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Playing music as a new user from the launcher: a song tapped in the search results, the mini
 * player and the full player, lyrics, the queue, the end of a song, the media notification and
 * session, audio focus. The real ExoPlayer plays the stand-in's audio; [AudioOutput] plays what it
 * is given at the pace of the test's clock, so playback time passes only as the test lets it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = [PlaybackTest.AudioOutput::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Only tests that launch the app set this. closeAll checks isInitialized because the
     * lyric-parsing test never sets it.
     */
    private lateinit var start: ActivityController<MainActivity>
    /**
     * This reads through start on every use, so it follows a controller that is replaced mid-test,
     * as the restart test does.
     */
    private val main get() = start.get()
    /**
     * This is looked up on every use rather than cached, so each check sees the instance that is
     * live at that moment.
     */
    private val player get() = PlayController.getInstance(app)
    /**
     * This is null when no song is current, and the checks compare it with song names.
     */
    private val playing get() = MusicInfoManager.getCurrentMusicInfo()?.songName

    @Before
    fun newProcess() = forgetPlayback()

    @After
    fun closeAll() {
        // Dismissing up to four times closes stacked panels one at a time, idling after each so
        // the removal runs before the activity is torn down.
        repeat(4) { TipsOverlayManager.dismiss(false); idle() }
        if (::start.isInitialized) start.pause().stop().destroy()
        forgetPlayback()
    }

    @Test
    fun aSongTappedInSearchResultsPlaysAndShowsInTheMiniPlayerAndThePlayer() {
        playFromSearch()
        assertEquals("晨光小路", playing)
        // The song is 215 000 ms long; the controls test sees this shown as 03:35.
        assertEquals(215_000L, player.getDuration())
        val before = player.getCurrentPosition()
        // Two seconds of position can pass only as AudioOutput drains what the player wrote.
        assertTrue(playUntil { player.getCurrentPosition() >= before + 2000 })

        // This is the expected cover colour for id 228908, compared below with what the mini
        // player and then the full player draw.
        val cover = coverColour("228908")
        val bar = main.findViewById<View>(R.id.bottomBar)
        assertEquals("晨光小路", bar.findViewById<TextView>(R.id.musicNameText).text.toString())
        assertEquals("林间乐队", bar.findViewById<TextView>(R.id.musicArtistText).text.toString())
        // The cover is waited for rather than checked at once, since it may be drawn after the
        // text.
        assertTrue(playUntil { sameColour(cover, shownColour(bar.findViewById(R.id.musicCover))) })

        main.openPlayer()
        val card = inTop<View>(R.id.inc_card)
        assertEquals("晨光小路", card.findViewById<TextView>(R.id.tv_music_name).text.toString())
        assertEquals("林间乐队", card.findViewById<TextView>(R.id.tv_music_artist).text.toString())
        assertTrue(playUntil { sameColour(cover, shownColour(card.findViewById(R.id.iv_cover))) })
    }

    /** Where a song is played from: the cache the app fills while playing, else the server at the chosen quality. */
    @Test
    fun aSongPlaysFromTheServerAtTheChosenQualityAndTheNextFromTheCache() {
        start = standIn.startAsNewUser()
        // Setting the quality before the tap makes the first URL carry 128kmp3 on route cool.
        QualityManager.getInstance(app).setQuality(QualityManager.TYPE_COOL, "128kmp3")
        main.tapSearchResult(0)
        // The current item's URI must equal the server address that MiddleOut.playUrlLink builds
        // for that quality.
        val first = player.currentMediaItem.value!!.localConfiguration!!.uri.toString()
        assertEquals(MiddleOut.playUrlLink("228908", "128kmp3", "cool"), first)

        // This waits until the next song, 228915, is in the disk cache and valid. The skip below
        // must then play that file rather than the server.
        assertTrue(playUntil { MusicDiskCache.getInstance(app).isCachedAndValid("cool:228915") })
        // card2 in the bottom bar opens the full player.
        click(main.findViewById<View>(R.id.card2))
        click(inTop(R.id.next_button))
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        // Only the paths are compared: the played URI's path must be the cached file's path.
        assertEquals(MusicDiskCache.getInstance(app).getCachedFile("cool:228915")!!.toURI().path,
            player.currentMediaItem.value!!.localConfiguration!!.uri.path)
    }

    @Test
    fun thePlayersControlsPauseResumeSkipSeekAndSetModeScreenAndOutput() {
        // A wired headset is marked on before playback; the hardware label checked below reflects
        // it.
        @Suppress("DEPRECATION")
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isWiredHeadsetOn = true
        playFromSearch()
        main.openPlayer()
        val time = inTop<TextView>(R.id.progress_current_time)
        // 215 000 ms is 3 min 35 s.
        assertEquals("03:35", inTop<TextView>(R.id.progress_total_time).text.toString())
        val shown = time.text.toString()
        // The current-time text must change while playing, showing that the progress view updates.
        assertTrue(playUntil { time.text.toString() != shown })
        // The screen is kept on while the player is shown. The end of the test checks that the
        // flag is cleared once the panel is dismissed.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("有线耳机", inTop<TextView>(R.id.tv_hardware).text.toString())

        val at = player.getCurrentPosition()
        // k10 skips forward, so the position must grow by at least 10 000 ms.
        click(inTop(R.id.k10))
        assertTrue(player.getCurrentPosition() >= at + 10_000)
        // A tap at half the seek bar's width seeks to half of 215 000 ms, which is 107 500 ms; the
        // check allows 1 s either way.
        tap(inTop(R.id.seekBar_View), 0.5f)
        assertTrue(abs(player.getCurrentPosition() - 107_500) < 1000)
        assertTrue(playUntil { player.isCurrentlyPlaying() })

        click(inTop(R.id.play_pauseLayout))
        assertFalse(player.isCurrentlyPlaying())
        // While paused, the position must hold: 2 s of clock later it is still within 1 s of 107
        // 500.
        play(2000)
        assertTrue(abs(player.getCurrentPosition() - 107_500) < 1000)
        click(inTop(R.id.play_pauseLayout))
        assertTrue(playUntil { player.isCurrentlyPlaying() })

        click(inTop(R.id.next_button))
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        assertEquals("旧街灯", inTop<View>(R.id.inc_card).findViewById<TextView>(R.id.tv_music_name).text.toString())
        click(inTop(R.id.previous_button))
        assertTrue(playUntil { playing == "晨光小路" && player.isCurrentlyPlaying() })

        // From a new user's mode, one click on state gives SHUFFLE, and the mode is written to
        // queue_settings.json by the time the click returns.
        click(inTop(R.id.state))
        assertEquals(QueueManager.PlayMode.SHUFFLE, QueueManager.getInstance(app).getPlayMode())
        assertEquals("""{"playMode":"SHUFFLE"}""", File(app.filesDir, ".RCLOUD_DATA/QUEUE/queue_settings.json").readText())

        TipsOverlayManager.dismiss(false)
        idle(1000)
        // Once the panel has closed, the keep-screen-on flag must be cleared.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun lyricsAreFetchedStoredAndFollowThePositionAndATapOnALineSeeks() {
        playFromSearch()
        main.openPlayer()
        val stored = File(app.filesDir, "lyrics/cool_228908.lrc")
        // Each [mm:ss.cc] tag becomes (mm·60 + ss)·1000 + cc·10 ms, so [01:02.50] gives 62 500. A
        // file that does not exist yet gives no times.
        fun times() = Regex("""^\[(\d\d):(\d\d)\.(\d\d)]""", RegexOption.MULTILINE).findAll(if (stored.exists()) stored.readText() else "")
            .map { (it.groupValues[1].toLong() * 60 + it.groupValues[2].toLong()) * 1000 + it.groupValues[3].toLong() * 10 }.toList()
        // Written on another thread (and twice): wait for the whole file.
        assertTrue(playUntil { times().size == 8 })
        val times = times()

        val small = inTop<RlyricView>(R.id.lyric)
        player.seekTo(times[1] - 1000)
        play(300)
        assertEquals(0, small.currentLineIndex)
        assertTrue(playUntil { small.currentLineIndex == 1 })
        assertTrue(player.getCurrentPosition() >= times[1])

        // lyrics_button opens the full lyrics page, which must start on the same line as the small
        // view.
        click(inTop(R.id.lyrics_button))
        val page = inTop<View>(R.id.inc_lrc).findViewById<RlyricView>(R.id.lyric_view)
        assertEquals(1, page.currentLineIndex)
        touch(page, MotionEvent.ACTION_DOWN, page.width / 2f, page.height * 0.5f)
        touch(page, MotionEvent.ACTION_UP, page.width / 2f, page.height * 0.5f)
        play(300)
        val line = page.currentLineIndex
        assertTrue(line > 1)
        assertTrue(abs(player.getCurrentPosition() - times[line]) < 1000)
        // The lyrics page is closed before landscape is opened.
        click(inTop(R.id.lyrics_button))

        // The landscape view must open on the line the tap reached.
        click(inTop(R.id.landscape_button))
        val landscape = inTop<View>(R.id.inc_landscape)
        assertEquals(line, landscape.findViewById<RlyricView>(R.id.lyric_view).currentLineIndex)
        assertEquals("晨光小路", landscape.findViewById<TextView>(R.id.tv_music_name).text.toString())
        click(landscape.findViewById(R.id.exit_landscape_button))
    }

    /** The queue of a long list (the stand-in's whole catalogue, played as a list row's tap plays it). */
    @Test
    fun aLyricLineWithSeveralTimesIsShownAtEachOfThem() {
        val view = RlyricView(app)
        // The first line has two time tags, so it must appear at both 1 s and 20 s, on either side
        // of the 10 s line.
        view.loadLyric("[00:01.00][00:20.00]副歌\n[00:10.00]主歌")
        // lyricLines is private, so it is read by reflection. The expected list is sorted by time:
        // 1000, 10000, 20000.
        val lines = RlyricView::class.java.getDeclaredField("lyricLines").apply { isAccessible = true }.get(view) as List<*>
        assertEquals(listOf(RlyricView.LyricLine(1000, "副歌"), RlyricView.LyricLine(10000, "主歌"), RlyricView.LyricLine(20000, "副歌")), lines)
    }

    @Test
    fun theQueuePanelLocatesPlaysDeletesReordersAndClears() {
        start = standIn.startAsNewUser()
        // The standin.dir property names the folder holding songs.tsv. Lines starting with # are
        // skipped; columns 1, 3 and 4 give the id, name and artist.
        val catalogue = File(System.getProperty("standin.dir"), "songs.tsv").readLines().filter { !it.startsWith("#") }
            .map { it.split("\t") }.map { item(it[1].toLong(), it[3], it[4]) }
        // Playing row 12 makes the whole list the queue, and the panel is expected to show 16
        // rows.
        playAsAListRowDoes(catalogue, 12)
        assertTrue(playUntil { player.isCurrentlyPlaying() })
        main.openPlayer()
        click(inTop(R.id.queue_button))
        val list = inTop<RecyclerView>(R.id.listView)
        assertEquals(16, list.adapter!!.itemCount)
        // The panel scrolls to the playing row once it has reread the queue file: let it, then scroll away.
        assertTrue(playUntil { shownRow(list, 12) != null })
        list.scrollToPosition(0)
        play(300)
        // After scrolling to the top, row 12 is out of view, and gps must bring it wholly back
        // into view.
        assertTrue(shownRow(list, 12) == null)
        click(inTop(R.id.gps))
        assertEquals("山谷回声", shownRow(list, 12)!!.findViewById<TextView>(R.id.tv_music_name).text.toString())

        list.scrollToPosition(0)
        play(300)
        // A click on row 1 plays that row's song.
        click(list.getChildAt(1))
        assertTrue(playUntil { playing == "海风来信" && player.isCurrentlyPlaying() })

        // Dragging row 0 down two rows puts its song at index 2 and moves the former rows 1 and 2
        // up. The queue and the shown rows must agree, and the new order must reach
        // music_data.json.
        drag(list, from = 0, rows = 2)
        assertEquals(listOf("海风来信", "Paper Lanterns", "晨光小路", "旧街灯"), queue().take(4))
        assertEquals(listOf("海风来信", "Paper Lanterns", "晨光小路", "旧街灯"), rowNames(list).take(4))
        assertTrue(playUntil { savedQueue().startsWith("""[{"localId":0,"route":"cool","songArtist":"苏漫","songId":"228911"""") })

        // Deleting row 1 removes that song from the queue, leaving 15 rows.
        click(list.getChildAt(1).findViewById(R.id.delete_item))
        assertEquals(listOf("海风来信", "晨光小路", "旧街灯"), queue().take(3))
        assertEquals(15, list.adapter!!.itemCount)

        // card_content1 empties the queue in memory and on disk, where the file becomes an empty
        // JSON array.
        click(inTop(R.id.card_content1))
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(playUntil { savedQueue() == "[]" })
    }

    @Test
    fun theQueueAndTheSongSurviveARestartAndPlayOnWhenAutoPlayIsOn() {
        // The second search result is played, so the restored song is not the first in the queue.
        playFromSearch(row = 1)
        SettingsManager.isAutoPlayOnStart = true
        idle()
        // The activity is destroyed and playback forgotten while the settings are kept. Only saved
        // files and settings can bring the song back.
        start.pause().stop().destroy()
        forgetPlayback(forgetSettings = false)
        // isInitialized is a static field of BottomCardManager. setBoolean with a null receiver
        // clears it, so the new activity sets the bottom card up again.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)

        // The app is started as from the launcher; the activity that StartActivity starts next is
        // then built as MainActivity.
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(2000)
        start = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals("旧街灯", main.findViewById<View>(R.id.bottomBar).findViewById<TextView>(R.id.musicNameText).text.toString())
        assertTrue(playUntil { player.isCurrentlyPlaying() })
        assertEquals("旧街灯", playing)

        main.openPlayer()
        click(inTop(R.id.queue_button))
        // The restored queue must be the three search results, in their order.
        assertEquals(listOf("晨光小路", "旧街灯", "晚安，城市"), rowNames(inTop(R.id.listView)))
    }

    @Test
    fun theEndOfASongPlaysTheNextOneByThePlayMode() {
        playFromSearch()
        // endSong leaves 1.5 s of the song. Playing on in the default mode must move to the next
        // song.
        endSong()
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })

        QueueManager.getInstance(app).setPlayMode(QueueManager.PlayMode.SINGLE_LOOP)
        endSong()
        // SINGLE_LOOP restarts the same song, which shows as a position below 10 s.
        assertTrue(playUntil { player.getCurrentPosition() < 10_000 && player.isCurrentlyPlaying() })
        assertEquals("旧街灯", playing)

        QueueManager.getInstance(app).setPlayMode(QueueManager.PlayMode.SHUFFLE)
        endSong()
        // In SHUFFLE, the song after the end must differ from the one that ended.
        assertTrue(playUntil { playing != "旧街灯" && player.isCurrentlyPlaying() })
    }

    /** A song the server cannot give is skipped only while "auto next on failure" is on. */
    @Test
    fun aSongThatFailsToPlayIsSkippedOnlyWhenAutoNextOnFailureIsOn() {
        start = standIn.startAsNewUser()
        val list = listOf(item(999_001, "无此歌", "无名"), item(228911, "海风来信", "苏漫"))
        // Id 999_001 cannot be played. With the failure setting as a new user has it, the second
        // item must start instead.
        playAsAListRowDoes(list, 0)
        assertTrue(playUntil { playing == "海风来信" && player.isCurrentlyPlaying() })

        SettingsManager.isAutoNextOnFailureEnabled = false
        playAsAListRowDoes(list, 0)
        // With the setting off, the player falls to IDLE and stays on the failing song without
        // playing.
        assertTrue(playUntil { player.playbackState.value == PlayController.PlaybackState.IDLE })
        play(1000)
        assertEquals("无此歌", playing)
        assertFalse(player.isCurrentlyPlaying())
    }

    @Test
    fun theNotificationShowsTheSongAndItsButtonsDrivePlayback() {
        playFromSearch()
        val cover = coverColour("228908")
        // The title and the large icon are waited for together, since the notification may be
        // posted before its cover is set.
        assertTrue(playUntil { notification()?.extras?.getCharSequence("android.title") == "晨光小路" && notification()?.getLargeIcon() != null })
        assertEquals("林间乐队", notification()!!.extras.getCharSequence("android.text"))
        // The large icon is drawn into a bitmap of its own size, and its centre pixel is compared
        // with the cover colour.
        assertTrue(sameColour(cover, notification()!!.getLargeIcon().loadDrawable(app)!!.let { d ->
            Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888).also {
                d.setBounds(0, 0, it.width, it.height); d.draw(Canvas(it))
            }.let { it.getPixel(it.width / 2, it.height / 2) }
        }))

        // Each action is found by its exact title, and its PendingIntent is sent as a tap on that
        // button would send it.
        button("暂停").send()
        assertTrue(playUntil { !player.isCurrentlyPlaying() })
        play(500)
        button("播放").send()
        assertTrue(playUntil { player.isCurrentlyPlaying() })
        button("下一首").send()
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        assertTrue(playUntil { notification()?.extras?.getCharSequence("android.title") == "旧街灯" })
        button("上一首").send()
        assertTrue(playUntil { playing == "晨光小路" && player.isCurrentlyPlaying() })
    }

    @Test
    fun headsetPressesAudioFocusAndUnpluggingDrivePlayback() {
        start = standIn.startAsNewUser()
        // With playing alongside other apps turned off, the app must request full focus,
        // AUDIOFOCUS_GAIN.
        SettingsManager.isAllowOtherPlayEnabled = false
        main.tapSearchResult(0)
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.lastAudioFocusRequest.durationHint)

        // One press toggles play and pause, two presses skip to the next song, and three go back
        // to the previous one.
        pressHeadset(1)
        assertFalse(player.isCurrentlyPlaying())
        pressHeadset(1)
        assertTrue(playUntil { player.isCurrentlyPlaying() })
        pressHeadset(2)
        assertTrue(playUntil { playing == "旧街灯" && player.isCurrentlyPlaying() })
        pressHeadset(3)
        assertTrue(playUntil { playing == "晨光小路" && player.isCurrentlyPlaying() })

        // Calling the recorded focus listener with AUDIOFOCUS_LOSS acts as another app taking
        // focus, and playback must stop.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        play(300)
        assertFalse(player.isCurrentlyPlaying())

        click(main.findViewById<View>(R.id.bottomBar).findViewById(R.id.playPauseButton))
        assertTrue(playUntil { player.isCurrentlyPlaying() })
        // ACTION_AUDIO_BECOMING_NOISY must pause playback.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        play(300)
        assertFalse(player.isCurrentlyPlaying())
    }

    // ---------------------------------------------------------------- driving the app

    /** A new user searches "林间" and taps a result row; returns once it plays. */
    private fun playFromSearch(row: Int = 0) {
        // The returned controller becomes start, which main and closeAll read.
        start = standIn.startAsNewUser()
        main.tapSearchResult(row)
    }

    /** What a song list row's tap does (UnifyAdapter): the list becomes the queue, the row plays. */
    private fun playAsAListRowDoes(list: List<UnifyItem>, position: Int) {
        // The order matters: the chosen item is saved first, then the list becomes the in-memory
        // queue and is written to disk, and only then is the current song info updated and played.
        UnifyManager.saveAudioData(main, list[position], position)
        QueueManager.getInstance(main).addToMemoryCache(list)
        // saveToLocalFile suspends, so runBlocking waits until the queue file is written before
        // play begins.
        runBlocking { QueueManager.getInstance(main).saveToLocalFile() }
        MusicInfoManager.updateMusicInfo(main)
        MusicInfoManager.playCurrentMusic(main)
    }

    /**
     * The id, name and artist are wrapped in a CoolmeMediaItem with an empty fourth argument.
     */
    private fun item(id: Long, name: String, artist: String) = UnifyItem.CoolmeMediaItem(coolmeMusicItem = CoolmeMusicItem(id, name, artist, ""))

    private fun endSong() {
        // This seeks to 1.5 s before the end and plays 300 ms; the callers' playUntil then lets
        // the song finish.
        player.seekTo(player.getDuration() - 1500)
        play(300)
    }

    /** A tap on [v] at [fraction] of its width. */
    private fun tap(v: View, fraction: Float) {
        touch(v, MotionEvent.ACTION_DOWN, v.width * fraction, v.height / 2f)
        touch(v, MotionEvent.ACTION_UP, v.width * fraction, v.height / 2f)
        play(300)
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        // The down time and the event time are both the current uptime.
        val now = SystemClock.uptimeMillis()
        // Each event is recycled once it has been dispatched; the final 0 is the meta state.
        MotionEvent.obtain(now, now, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    /** Holds row [from]'s drag handle and moves it down by [rows] rows. */
    private fun drag(list: RecyclerView, from: Int, rows: Int) {
        val row = list.getChildAt(from)
        val handle = row.findViewById<View>(R.id.drag_icon)
        // The handle and the list are both located in window coordinates. Their difference gives
        // the handle's centre in the list's own coordinates, where the events are dispatched.
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        var y = at[1] - origin[1] + handle.height / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        // The drag moves in rows·5 + 2 steps of a fifth of a row each. For rows = 2 that is 12
        // steps, or 2.4 rows, going past the target. idle(50) between moves lets the list follow.
        repeat(rows * 5 + 2) {
            y += row.height / 5f
            touch(list, MotionEvent.ACTION_MOVE, x, y)
            idle(50)
        }
        touch(list, MotionEvent.ACTION_UP, x, y)
        play(600)
    }

    /** The system's media-button dispatch: [times] presses of the headset's button, to the app's media session. */
    private fun pressHeadset(times: Int) {
        // Reflection follows PlayController's lazy musicNotification to its MediaSessionCompat,
        // then the framework MediaSession's handler, to the MediaSession.Callback registered on
        // it.
        val notification = PlayController::class.java.getDeclaredField("musicNotification\$delegate")
            .apply { isAccessible = true }.get(player) as Lazy<*>
        val session = MusicNotification::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(notification.value) as MediaSessionCompat
        val handler = MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(session.mediaSession)!!
        val callback = handler.javaClass.getDeclaredField("mCallback").apply { isAccessible = true }.get(handler) as MediaSession.Callback
        // Each press is a KEYCODE_HEADSETHOOK down and up, with 100 ms of playback between
        // presses. The final 800 ms let the presses take effect before the caller checks.
        repeat(times) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)))
            }
            play(100)
        }
        play(800)
    }

    /**
     * The notification with id 1 is read from the shadow NotificationManager; this is null when it
     * is not posted.
     */
    private fun notification(): android.app.Notification? = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    /**
     * single throws unless exactly one action has this title.
     */
    private fun button(title: String) = notification()!!.actions.single { it.title == title }.actionIntent

    private fun queue() = QueueManager.getInstance(app).getMemoryCache().map { it.songName }

    /**
     * This gives the trimmed text of the saved queue, or an empty string when the file does not
     * exist yet.
     */
    private fun savedQueue() = File(app.filesDir, ".RCLOUD_DATA/QUEUE/music_data.json").takeIf { it.exists() }?.readText()?.trim() ?: ""

    /** Row [position] of the list when it lies wholly inside the list's bounds, else null. */
    private fun shownRow(list: RecyclerView, position: Int): View? =
        list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { it.top >= 0 && it.bottom <= list.height }

    /**
     * Only the rows laid out as children are read, in child order.
     */
    private fun rowNames(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_music_name).text.toString() }

    private fun <T : View> inTop(id: Int): T = main.topPanel().findViewById(id)

    /**
     * The device's audio output: plays what the player writes at the pace of the clock, and takes
     * no more than its buffer holds (Robolectric's own track counts each write as played at once).
     */
    @Implements(AudioTrack::class)
    class AudioOutput : ShadowAudioTrack() {
        // This is the real AudioTrack the shadow is bound to; the play state, rate, channels and
        // buffer size are read from it.
        @RealObject
        lateinit var track: AudioTrack
        // This counts the frames accepted from the player since creation or the last flush.
        private var written = 0L
        // This counts the frames played so far. It is a Double so that fractions of a frame from
        // short intervals are kept.
        private var played = 0.0
        // This is the uptime of the last advance.
        private var last = SystemClock.uptimeMillis()

        private fun advance() {
            val now = SystemClock.uptimeMillis()
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                // Elapsed ms × rate / 1000 gives new frames, capped at written. At 44 100 Hz, 100
                // ms adds 4 410 frames, but never more than the player has written.
                played = minOf(written.toDouble(), played + (now - last) * track.sampleRate / 1000.0)
            }
            // last moves even while not playing, so paused time is never later counted as played.
            last = now
        }

        // Bytes per frame are channels × bytes per sample, so stereo 16-bit gives 4. Any encoding
        // other than 8-bit or float counts as 2 bytes.
        private fun frameSize() = track.channelCount * when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }

        private fun room(size: Int): Int {
            advance()
            // This is the capacity in frames, or a quarter second of audio when the track reports
            // none.
            val buffer = track.bufferSizeInFrames.takeIf { it > 0 } ?: (track.sampleRate / 4)
            // Free frames are the buffer minus the unplayed frames (written − played), never
            // negative, turned into bytes and capped at the request. With an 11 025-frame buffer,
            // 11 025 written, 4 410 played and 4 bytes per frame, up to 17 640 bytes are taken.
            return minOf(size.toLong(), (buffer - (written - played.toLong())).coerceAtLeast(0) * frameSize()).toInt()
        }

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            advance()
            // The head reports whole frames played, so the player's position follows the clock's
            // pace.
            return played.toInt()
        }

        // This path is shadowed from API 29 up, as minSdk says; the write is cut to the room left.
        @Implementation(minSdk = 29)
        override fun native_write_native_bytes(buffer: ByteBuffer, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            val room = room(size)
            // Zero accepted bytes tell the player nothing fit, so it must write again after time
            // passes.
            if (room == 0) return 0
            // Only bytes the parent accepted are counted, converted to frames.
            return super.native_write_native_bytes(buffer, offset, room, format, blocking).also { if (it > 0) written += it / frameSize() }
        }

        // The byte-array write follows the same room rule as the ByteBuffer path.
        @Implementation
        override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            val room = room(size)
            if (room == 0) return 0
            return super.native_write_byte(data, offset, room, format, blocking).also { if (it > 0) written += it / frameSize() }
        }

        @Implementation
        override fun flush() {
            // A flush drops queued audio, so both counters restart at zero and the head reads 0
            // again.
            super.flush()
            written = 0
            played = 0.0
        }
    }

}
