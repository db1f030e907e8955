/*
 * Launches the app logged in through StartActivity, queues and plays a song as a song list row
 * does, opens the full player from the bottom bar's card2, and then opens its panels one by one.
 * Each check finds views in the top-most TipsOverlay and requires them to be shown, sized and not
 * clipped by the window. Timing rests on idle, which only moves Robolectric's main looper, and on
 * waitFor, which also sleeps in real time for work off the main thread, such as qualities from the
 * server.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.MusicInfoManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.UnifyManager
import com.jaltaria.rcloud.model.CloudMusicItem
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlay
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The player and the panels it opens, in a phone-sized window: logged in from the launcher, a song
 * played as a list row's click plays it (its list becomes the queue), the player opened from the
 * bottom bar's mini-player. Each control must lie wholly inside the window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class PlayerPanelsTest {
    @get:Rule
    val standIn = StandIn()

    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    /** The panels' objects outlive the activity here (one JVM): close the panels as a user would. */
    @After
    fun closePanels() {
        repeat(4) { TipsOverlayManager.dismiss(false); idle() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    /**
     * This moves the main looper's clock by ms and runs what falls due; the default is 300 ms.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: () -> Boolean) {
        // It runs up to 200 rounds of 50 ms real sleep plus 100 ms of looper time, about 10 s and
        // 20 s in all. It stops waiting once the condition holds, then asserts it.
        repeat(200) { if (!what()) { Thread.sleep(50); idle(100) } }
        assertTrue(what())
    }

    /** The top-most panel on the window. */
    private fun top(): TipsOverlay = (main.window.decorView as ViewGroup).let { decor ->
        fun all(v: View): List<TipsOverlay> = when (v) {
            is TipsOverlay -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
            else -> emptyList()
        }
        // The walk is depth-first from the decor view, and an overlay is not searched inside. The
        // last one found in child order is taken as top-most.
        all(decor).last()
    }

    private fun <T : View> inTop(id: Int): T = top().findViewById(id)

    private fun assertWhollyShown(v: View) {
        val r = Rect()
        assertTrue(v.isShown && v.width > 0 && v.height > 0)
        // getGlobalVisibleRect gives the view's visible part. That part equals a rect of the
        // view's full size at the same corner only when nothing is clipped.
        assertTrue(v.getGlobalVisibleRect(r))
        assertEquals("$v clipped", Rect(r.left, r.top, r.left + v.width, r.top + v.height), r)
    }

    private fun click(v: View) {
        v.performClick()
        // 1.5 s of looper time lets what the click posts run before the next check.
        idle(1500)
    }

    private fun startPlayer() {
        // This clears BottomCardManager's static flag, which outlives activities in the JVM, so
        // this activity sets the bottom card up again.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        // commit, unlike apply, finishes writing before it returns, so the login values are in
        // place when StartActivity is created.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(2000)
        // After 2 s of looper time, the activity that StartActivity started is built as
        // MainActivity.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        // What UnifyAdapter does when a row of a song list is tapped.
        val list = listOf(UnifyItem.CloudMediaItem(cloudMusicItem = CloudMusicItem(1901371647L, "晨光小路", "林间乐队", ""))) +
            (2..12).map { UnifyItem.CloudMediaItem(cloudMusicItem = CloudMusicItem(it.toLong(), "歌曲$it", "歌手$it", "")) }
        // There are twelve items: the first carries the name and artist the player checks expect,
        // and the rest are numbered 2 to 12.
        UnifyManager.saveAudioData(main, list[0], 0)
        QueueManager.getInstance(main).addToMemoryCache(list)
        MusicInfoManager.updateMusicInfo(main)
        MusicInfoManager.playCurrentMusic(main)
        waitFor { MusicInfoManager.hasCurrentMusicInfo() }

        // card2 opens the full player; waiting for the song's name confirms its card is filled.
        click(main.findViewById(R.id.card2))
        waitFor { inTop<View>(R.id.inc_card).findViewById<TextView>(R.id.tv_music_name).text.toString() == "晨光小路" }
    }

    @Test
    fun playerShowsCoverInfoControlsAndLyrics() {
        startPlayer()
        val card = inTop<View>(R.id.inc_card)
        for (v in listOf(card.findViewById(R.id.card_view), card.findViewById(R.id.tv_music_name), card.findViewById<View>(R.id.tv_music_artist)))
            assertWhollyShown(v)
        assertEquals("林间乐队", card.findViewById<TextView>(R.id.tv_music_artist).text.toString())
        for (id in listOf(R.id.lyric, R.id.seekBar_View, R.id.progress_current_time, R.id.progress_total_time, R.id.play_pauseLayout,
                R.id.previous_button, R.id.next_button, R.id.queue_button, R.id.favorite_button, R.id.more_button, R.id.lyrics_button))
            assertWhollyShown(inTop(id))

        // The lyrics page takes the cover's place; the controls stay.
        click(inTop(R.id.lyrics_button))
        assertWhollyShown(inTop<View>(R.id.inc_lrc).findViewById(R.id.lyric_view))
        assertWhollyShown(inTop(R.id.play_pauseLayout))
        click(inTop(R.id.lyrics_button))
        assertEquals(View.GONE, inTop<View>(R.id.inc_lrc).visibility)

        click(inTop(R.id.landscape_button))
        val landscape = inTop<View>(R.id.inc_landscape)
        for (id in listOf(R.id.lyric_view, R.id.play_pauseLayout, R.id.seekBar_View, R.id.exit_landscape_button, R.id.tv_music_name))
            assertWhollyShown(landscape.findViewById(id))
    }

    @Test
    fun playerPanelsShowTheirContent() {
        startPlayer()

        click(inTop(R.id.queue_button))
        val queue = inTop<RecyclerView>(R.id.listView)
        assertWhollyShown(inTop(R.id.title))
        assertWhollyShown(queue)
        // Twelve queued songs overflow the panel, so it must still scroll downward.
        assertTrue(queue.childCount > 0 && queue.canScrollVertically(1))
        // Each panel is dismissed before the next one opens, so inTop finds the new panel.
        TipsOverlayManager.dismiss(false)

        click(inTop(R.id.card_quality))
        // The qualities come from the server.
        waitFor { inTop<RecyclerView>(R.id.rv_quality).childCount > 0 }
        assertWhollyShown(inTop<RecyclerView>(R.id.rv_quality).getChildAt(0))
        TipsOverlayManager.dismiss(false)

        click(inTop(R.id.more_button))
        assertEquals("晨光小路", inTop<TextView>(R.id.tv_music_name).text.toString())
        for (id in listOf(R.id.iv_cover, R.id.tv_music_name, R.id.tv_music_artist, R.id.like_card)) assertWhollyShown(inTop(id))
        assertWhollyShown(inTop<View>(R.id.include_audio).findViewById(R.id.content_4))
        // content_2 in the more panel opens a list, whose title and first row must fit.
        click(inTop<View>(R.id.include_content).findViewById(R.id.content_2))
        val speeds = inTop<RecyclerView>(R.id.listView)
        assertWhollyShown(inTop(R.id.title))
        assertWhollyShown(speeds.getChildAt(0))
        TipsOverlayManager.dismiss(false)

        click(inTop(R.id.more_button))
        // content_1 opens the panel whose timer controls are checked below.
        click(inTop<View>(R.id.include_content).findViewById(R.id.content_1))
        for (id in listOf(R.id.time_scale, R.id.layout_until_end, R.id.layout_exit_app, R.id.card_start)) assertWhollyShown(inTop(id))
    }
}
