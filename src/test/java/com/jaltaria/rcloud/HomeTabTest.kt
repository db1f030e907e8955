/*
 * Exercises a new user's Home tab against the StandIn rule's data. It covers section cards and
 * play counts, heartbeat pages and playback, the daily cards, refresh with every loader failing,
 * the error page and retry, the unread badge and the top-bar icons. home() starts MainActivity
 * through standIn.startAsNewUser and waits until the sections list shows; section() scrolls a row
 * into view before it is read. Panels, the play queue and the player are process-wide singletons,
 * so @After closes them. waitClock polls while moving the looper clock for screens that animate
 * in.
 */
package com.jaltaria.rcloud

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.card.MaterialCardView
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.notify.NotifyManager
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.ColorCache
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import com.jaltaria.rcloud.widget.CardViewCreator
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Home tab (fragment/home) of a new user, filled from the stand-in: the playlist sections, the
 * heartbeat songs, the daily picks, pull to refresh and retry, the notification badge and the two
 * icons of its top bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class HomeTabTest {
    @get:Rule
    val standIn = StandIn()

    /** Panels and the player are process-wide singletons: close them for the next test. */
    @After
    fun closePanelsAndPlayer() {
        TipsOverlayManager.dismiss(false)
        PlaylistDetailsBackPressManager.INSTANCE.clearAll()
        PlayController.getInstance(app).stop()
        QueueManager.getInstance(app).clearMemoryCache()
    }

    /**
     * Flattens the view tree depth-first, the view itself first, so views in panels added to the
     * decor view are reached too.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Unlike findViewById, this skips views with the id that are not shown and returns the first
     * shown one.
     */
    private fun MainActivity.shown(id: Int): View? = window.decorView.all().firstOrNull { it.id == id && it.isShown }

    private fun MainActivity.shownText(id: Int) = (shown(id) as? TextView)?.text?.toString()

    /** Like waitFor, but also moves the main looper's clock (animations, delays). */
    private fun waitClock(done: () -> Boolean): Boolean {
        // 200 tries, each a 50 ms sleep and 100 ms of looper time. It ends with one last check
        // instead of throwing.
        repeat(200) {
            if (done()) return true
            Thread.sleep(50)
            idle(100)
        }
        return done()
    }

    private fun MainActivity.sectionsShown(): Boolean =
        findViewById<RecyclerView>(R.id.rv_home_sections).let { it.isShown && it.childCount >= 2 }

    /** A new user's Home tab once every section has answered. */
    private fun home(): MainActivity = standIn.startAsNewUser().get().also { main ->
        check(waitFor(30) { main.sectionsShown() }) { "the Home sections never showed" }
    }

    /** The row of Home section [position] (daily, heartbeat, recommended, Douyin, hot), scrolled into view. */
    private fun MainActivity.section(position: Int): View {
        val sections = findViewById<RecyclerView>(R.id.rv_home_sections)
        // Scroll, then idle so the row is laid out and bound. findViewHolderForAdapterPosition
        // returns null otherwise, and the !! fails.
        sections.scrollToPosition(position)
        idle()
        return sections.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.children() = (0 until childCount).map { getChildAt(it) }

    @Test
    fun playlistSectionsShowTheirCardsWithPlayCountsAndACardOpensItsSongs() {
        val main = home()
        // playlists.tsv by type: 1 recommended, 2 Douyin (tag 2189), 3 hot; counts as the cards write them.
        val expected = mapOf(
            2 to mapOf("通勤路上" to "12w", "雨天慢歌" to "9w", "深夜电台" to "21w"),
            3 to mapOf("短视频热门配乐" to "56w", "一听就上头" to "34w"),
            4 to mapOf("本周热歌" to "88w", "新歌速递" to "45w"),
        )
        // Each list must hold exactly the expected cards. A card whose name is not in the map
        // yields null and fails, with the name as the message.
        for ((position, cards) in expected) {
            val list = main.section(position).findViewById<RecyclerView>(R.id.rv_list)
            assertEquals(cards.size, list.adapter!!.itemCount)
            assertTrue(list.childCount > 0)
            for (card in list.children()) {
                val name = card.findViewById<TextView>(R.id.tagName).text.toString()
                assertEquals(name, cards[name], card.findViewById<CardViewCreator>(R.id.tagPlayCount).textView.text.toString())
            }
        }

        val hot = main.section(4).findViewById<RecyclerView>(R.id.rv_list).getChildAt(0)
        val name = hot.findViewById<TextView>(R.id.tagName).text.toString()
        hot.performClick()
        // Which hot card comes first is not fixed, so the expected song count is looked up by the
        // card's name.
        val songs = mapOf("本周热歌" to 6, "新歌速递" to 4).getValue(name)
        // The details panel's count reads 播放全部 followed by the number of songs and 首.
        assertTrue(waitClock { main.shownText(R.id.tv_playlistCount) == "播放全部${songs}首" })
        assertEquals(name, main.shownText(R.id.tv_playlistTitle))
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)
        // Back closed the details panel.
        assertFalse(PlaylistDetailsBackPressManager.hasPlaylistDetailsOpen())
    }

    @Test
    fun heartbeatSongsComeInPagesOfFourAndATapPlaysThatSong() {
        val main = home()
        val pager = main.section(1).findViewById<ViewPager2>(R.id.vp_heartbeat)
        // ViewPager2's first child is its internal RecyclerView, through which the page holders
        // are reached.
        val pages = pager.getChildAt(0) as RecyclerView
        fun page(index: Int) = pages.findViewHolderForAdapterPosition(index)!!.itemView
        fun names(page: View) = page.all().filter { it.id == R.id.tv_music_name && it.isShown }.map { (it as TextView).text.toString() }
        // The list 735209889 of playlists.tsv: six songs, four on the first page.
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(listOf("海风来信", "旧街灯", "夏夜萤火", "慢慢走"), names(page(0)))

        page(0).findViewById<View>(R.id.item1).performClick()
        val player = PlayController.getInstance(app)
        // The first song of the first page becomes the player's current item.
        assertTrue(waitFor { player.currentMediaItem.value?.mediaId == "228911" })
        val current = AudioDataManager.getCurrentPlayingAudio(app)!!
        assertEquals(listOf(0, "228911", "cool", "海风来信"), listOf(current.localId, current.song_id, current.song_route, current.song_name))
        // Tapping one song queues the whole list of six.
        assertEquals(6, QueueManager.getInstance(app).getCacheSize())
        assertTrue(waitFor { main.findViewById<TextView>(R.id.musicNameText).text.toString() == "海风来信" })

        // A song on the second page keeps its place in the whole list (the fifth song, localId 4).
        pager.setCurrentItem(1, false)
        idle(500)
        assertEquals(listOf("山谷回声", "星河电台"), names(page(1)))
        Thread.sleep(300) // Home takes one tap per 300 ms of wall-clock time
        page(1).findViewById<View>(R.id.item1).performClick()
        assertTrue(waitFor { player.currentMediaItem.value?.mediaId == "748391" })
        // Second page, first row: the fifth song of six, so its localId is 4, counting from 0.
        assertEquals(4, AudioDataManager.getCurrentPlayingAudio(app)!!.localId)
    }

    @Test
    fun dailyPicksAreThreeDatedCardsInTheirCoverColourAndOpenTheirSongs() {
        ColorCache.INSTANCE.clearColorCache() // keyed by card position for the whole process
        val main = home()
        val list = main.section(0).findViewById<RecyclerView>(R.id.rv_daily_recommend)
        // The card titles start with the abbreviated English month, a slash, and the day without
        // zero padding.
        val today = SimpleDateFormat("MMM/d", Locale.ENGLISH).format(Date())
        assertEquals(3, list.adapter!!.itemCount)
        for ((i, kind) in listOf("发现", "新热", "熟悉").withIndex()) {
            list.scrollToPosition(i)
            idle()
            val card = list.findViewHolderForAdapterPosition(i)!!.itemView as MaterialCardView
            assertEquals("$today · $kind", card.findViewById<TextView>(R.id.tv_title).text.toString())
            assertTrue(card.findViewById<TextView>(R.id.tv_artist).text.isNotEmpty())
            val key = "daily_recommend_$i"
            assertTrue(waitFor {
                // The card's colour is the cached colour for daily_recommend_i. It is polled
                // because the colour only appears once the cover has been processed.
                ColorCache.INSTANCE.hasColorCache(key) &&
                    card.cardBackgroundColor.defaultColor == Color.parseColor(ColorCache.getColorFromCover("", key))
            })
        }

        list.scrollToPosition(0)
        idle()
        // Opens the first daily card's songs.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The first card holds tab 1's picks: the whole catalogue of songs.tsv.
        assertTrue(waitClock { main.shownText(R.id.tv_playlistCount) == "播放全部16首" })
        assertEquals("$today · 发现", main.shownText(R.id.tv_playlistTitle))
        assertFalse(main.shown(R.id.card_share)!!.isEnabled) // MAY: no sharing
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)
    }

    @Test
    fun pullToRefreshReloadsEverySectionAndFailedLoadersKeepTheirItems() {
        val main = home()
        // The five section adapters in position order, 0 to 4.
        val adapters = listOf(
            main.section(0).findViewById<RecyclerView>(R.id.rv_daily_recommend).adapter!!,
            main.section(1).findViewById<ViewPager2>(R.id.vp_heartbeat).adapter!!,
        ) + (2..4).map { main.section(it).findViewById<RecyclerView>(R.id.rv_list).adapter!! }
        val before = adapters.map { it.itemCount }
        val changed = mutableSetOf<Int>()
        // Records the index of every adapter that announces a full data change.
        adapters.forEachIndexed { i, adapter ->
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    changed += i
                }
            })
        }

        standIn.stop() // every loader fails
        val refresh = main.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Starts a refresh from code, as a pull would.
        refresh.autoRefresh()
        // Done once every section has announced a change and the refresh layout is back to idle.
        assertTrue(waitClock { changed.size == adapters.size && refresh.state == RefreshState.None })
        // Counts match those before the refresh: failed loaders keep their earlier items.
        assertEquals(before, adapters.map { it.itemCount })
        assertTrue(main.sectionsShown())
    }

    @Test
    fun withNoSectionLoadedTheErrorPageShowsAndRetryLoadsThemAll() {
        // The first MainActivity stays: destroyed at once, its update check would answer into a gone view.
        standIn.startAsNewUser()
        // From here every request fails.
        standIn.stop()
        // The app opened again, logged in, with the server out of reach.
        val main = Robolectric.buildActivity(MainActivity::class.java, leaveSplash()).setup().get()
        assertTrue(waitFor(30) { main.findViewById<View>(R.id.layout_error).isShown })
        // The message asks the user to check the network and try again.
        assertEquals("加载失败，请检查网络后重试", main.findViewById<TextView>(R.id.tv_errors).text.toString())
        assertFalse(main.findViewById<View>(R.id.rv_home_sections).isShown)

        // The server is back before retry, so retry loads every section.
        standIn.start()
        main.findViewById<View>(R.id.btn_retry).performClick()
        assertTrue(waitFor(30) { main.sectionsShown() })
        assertFalse(main.findViewById<View>(R.id.layout_error).isShown)
        // The hot section holds two playlists again.
        assertEquals(2, main.section(4).findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }

    @Test
    fun theBadgeShowsWhenANotificationIsUnread() {
        // A suspend call, so runBlocking. getOrThrow fails the test if creating the notification
        // failed. It is made before Home starts, so it is unread when Home checks.
        runBlocking { NotifyManager.createGlobal("新歌单上线", "去首页看看", "system", 0) }.getOrThrow()
        val main = home()
        assertTrue(waitFor { main.findViewById<View>(R.id.new_notify).isShown })
    }

    @Test
    fun theSettingsAndNotificationIconsOpenTheirPanels() {
        val main = home()
        main.findViewById<View>(R.id.iv_settings).performClick()
        idle()
        // The settings panel shows its general list.
        assertTrue(main.shown(R.id.list_general) != null)
        TipsOverlayManager.dismiss(false)
        idle()
        // Dismissing the overlay removes the panel.
        assertTrue(main.shown(R.id.list_general) == null)

        main.findViewById<View>(R.id.iv_notify).performClick()
        idle()
        // The notification panel opens with its tab layout showing.
        assertTrue(main.shown(R.id.tagTabLayout) != null)
    }
}
