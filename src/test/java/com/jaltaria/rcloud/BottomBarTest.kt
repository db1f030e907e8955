/*
 * Drives MainActivity's four bottom cards under Robolectric in a 360 by 720 dp window. It checks
 * page switching, the order in which back closes things, pages after the window is rebuilt, card
 * order and visibility from stored settings, and how the home page sits against the window edges.
 * Each test writes a login straight into user_info, clears BottomCardManager's static init flag,
 * passes through StartActivity, and builds MainActivity from the intent StartActivity started. The
 * StandIn rule answers network calls, but the stored token is not one it issued, so profile loads
 * fail. Loads finish on other threads, so several checks poll until the main looper has run their
 * results.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.fragment.home.HomeFragment
import com.jaltaria.rcloud.fragment.home.RecommendPlaylistAdapter
import com.jaltaria.rcloud.fragment.profile.ProfileFragment
import com.jaltaria.rcloud.fragment.search.SearchFragment
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * MainActivity's bottom bar, from the launcher with a stored login, in a phone-sized window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class BottomBarTest {
    @get:Rule
    val standIn = StandIn()

    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the main looper's clock forward by ms, so delayed posts and animations due by then
     * run.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun startMain(): MainActivity = startMainController().get().also { idle() }

    /**
     * Returns the controller rather than the activity so a test can call recreate on it.
     */
    private fun startMainController(): ActivityController<MainActivity> {
        // One Application per process on a device; Robolectric makes one per test but keeps statics.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        // commit writes synchronously, so the login is in place before StartActivity is built.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(2000)
        // nextStartedActivity is the intent the splash screen fired during the two idle seconds.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * single throws unless exactly one of the three page fragments is visible, so each use also
     * proves no two pages show at once.
     */
    private fun MainActivity.shown() =
        supportFragmentManager.fragments.single { it.isVisible && (it is HomeFragment || it is SearchFragment || it is ProfileFragment) }

    /**
     * Depth-first search for the first RecyclerView backed by RecommendPlaylistAdapter that
     * already has child views. It returns null until the Home playlists have loaded and laid out.
     */
    private fun findPlaylistList(v: View): RecyclerView? = when {
        v is RecyclerView && v.adapter is RecommendPlaylistAdapter && v.childCount > 0 -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findPlaylistList(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun cardsSwitchPagesAndBackClosesSearchThenDetailsThenLeaves() {
        val main = startMain()
        // Every click is followed by 300 ms of looper time so fragment transactions finish.
        val click = { id: Int -> main.findViewById<View>(id).performClick(); idle() }

        click(R.id.card4)
        assertTrue(main.shown() is SearchFragment)
        click(R.id.card3)
        assertTrue(main.shown() is ProfileFragment)
        // The stored login is not one the stand-in knows, so the playlists page says its load failed.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("加载歌单失败") == true })
        click(R.id.card1)
        assertTrue(main.shown() is HomeFragment)
        click(R.id.card2) // no song yet
        // The music card (card2) opens nothing with no song chosen and toasts instead.
        assertEquals("请先选择一首歌曲播放", ShadowToast.getTextOfLatestToast())

        click(R.id.card4)
        // Opens the search overlay on the search page. The next back press must close only this
        // overlay.
        click(R.id.open_search_layout)
        val searchLayout = main.findViewById<View>(R.id.search_layout)
        assertEquals(View.VISIBLE, searchLayout.visibility)
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)
        assertEquals(View.GONE, searchLayout.visibility)

        click(R.id.card1)
        var playlists: RecyclerView? = null
        // Polls up to 200 times. Each miss sleeps 50 ms of wall-clock time and advances the looper
        // 100 ms while Home's playlists arrive.
        for (i in 0 until 200) {
            playlists = findPlaylistList(main.window.decorView) ?: run { Thread.sleep(50); idle(100); null }
            if (playlists != null) break
        }
        // The !! fails here if the playlists never loaded.
        playlists!!.getChildAt(0).performClick()
        idle(1000)
        assertTrue(PlaylistDetailsBackPressManager.hasPlaylistDetailsOpen())
        // Back first closes the open playlist details, and the task stays in front.
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)
        assertFalse(PlaylistDetailsBackPressManager.hasPlaylistDetailsOpen())
        assertFalse(shadowOf(main).isTaskMovedToBack)

        // With nothing left to close, back moves the task behind others and does not finish the
        // activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
    }

    @Test
    fun afterTheWindowIsRebuiltEachCardStillShowsItsOnePage() {
        val controller = startMainController()
        // The update check's answer is shown on the home page before the window is rebuilt.
        check(waitFor { standIn.answered.any { it.contains("api/app_update") } })
        idle()
        controller.get().findViewById<View>(R.id.card4).performClick()
        idle()
        // recreate destroys and rebuilds the activity, and its FragmentManager restores the page
        // fragments that existed.
        controller.recreate()
        idle(1000)
        val main = controller.get()
        for ((card, page) in listOf(R.id.card1 to HomeFragment::class, R.id.card4 to SearchFragment::class, R.id.card3 to ProfileFragment::class)) {
            main.findViewById<View>(card).performClick()
            idle()
            assertTrue(page.isInstance(main.shown()))
        }
        // Exactly three page fragments after the rebuild: restoring must not add a second copy of
        // any page.
        assertEquals(3, main.supportFragmentManager.fragments.count { it is HomeFragment || it is SearchFragment || it is ProfileFragment })
    }

    @Test
    fun cardOrderAndVisibilityFollowTheStoredSettings() {
        // As the bottom-bar settings panel (container/site/BottomCustomPanel) stores them.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        BottomCardManager.INSTANCE.initialize(app)
        BottomCardManager.INSTANCE.isShowSearch = false
        // The order string lists card indices from 0. For example, "3012" puts card4 first, then
        // card1, card2 and card3, as the row check below traces.
        SettingsManager.setCardOrder("3012")
        val main = startMain()
        val cards = listOf(R.id.card1, R.id.card2, R.id.card3, R.id.card4).map { main.findViewById<View>(it) }

        // With isShowSearch false only card4, the search card, is hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), cards.map { it.visibility })
        val row = cards[0].parent as ViewGroup
        assertEquals(listOf(cards[3], cards[0], cards[1], cards[2]), cards.sortedBy { row.indexOfChild(it) })

        // The flags are changed after the activity is up; one idle later the bar reflects them
        // without a restart, and card3 (profile) hides.
        BottomCardManager.INSTANCE.isShowSearch = true
        BottomCardManager.INSTANCE.isShowProfile = false
        idle()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE), cards.map { it.visibility })
        // Resets the stored order so a later test does not start with 3012.
        SettingsManager.setCardOrder("0123")
    }

    @Test
    fun homeSectionsFillThePhoneWindowOverTheBarAtItsFoot() {
        val main = startMain()
        val sections = main.findViewById<RecyclerView>(R.id.rv_home_sections)
        for (i in 0 until 200) {
            if (sections.isShown && sections.childCount >= 2) break
            Thread.sleep(50); idle(100)
        }
        val window = main.window.decorView
        // The bottom edge in window coordinates: the top from getLocationInWindow plus the height.
        fun bottomOf(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1] + v.height
        // True if parent appears anywhere up this view's chain of parents, not just as its direct
        // parent.
        fun View.isInside(parent: View): Boolean = this.parent === parent || (this.parent as? View)?.isInside(parent) == true

        assertFalse(main.findViewById<View>(R.id.layout_error).isShown)
        assertTrue(sections.childCount >= 2)
        // The sections list and the bottom bar both end at the window's foot, so the list runs
        // under the bar.
        assertEquals(window.height, bottomOf(sections))
        assertEquals(window.height, bottomOf(main.findViewById(R.id.bottomBar)))
        // Cards 1, 3 and 4 carry their icons. Card2 is the music card, holding the cover, title,
        // artist and play button.
        for ((card, icon) in listOf(R.id.card1 to R.id.icon1, R.id.card3 to R.id.icon3, R.id.card4 to R.id.icon4)) {
            val iconView = main.findViewById<android.widget.ImageView>(icon)
            assertTrue(iconView.isInside(main.findViewById(card)) && iconView.isShown && iconView.drawable != null)
        }
        for (id in listOf(R.id.musicCoverContainer, R.id.musicNameText, R.id.musicArtistText, R.id.playPauseButton)) {
            assertTrue(main.findViewById<View>(id).isInside(main.findViewById(R.id.card2)))
        }
        val settings = main.findViewById<android.widget.ImageView>(R.id.iv_settings)
        assertTrue(settings.isShown && settings.drawable != null && main.findViewById<android.widget.ImageView>(R.id.iv_notify).isShown)
        // The settings panel is added to the decor view as one more child.
        val layers = (window as ViewGroup).childCount
        settings.performClick()
        idle()
        assertEquals(layers + 1, window.childCount) // the settings panel
    }
}
