/*
 * Drives the Profile tab of MainActivity under Robolectric, with a new user started for each test.
 * profile() starts the app through the standIn rule, opens the tab and waits until the check-in
 * button and two successful today checks have come back, so each test begins from a settled
 * header. Tests find views by id anywhere in the window through shown() and its helpers, so panels
 * laid over the tab are found too. They create listening time, check-ins or other users directly
 * through DurationManager, CheckinManager or plain OkHttp form posts. closePanels resets the
 * process-wide overlay and the chart cache after each test.
 */
package com.jaltaria.rcloud

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jaltaria.rcloud.container.chart.MusicChartPanel
import com.jaltaria.rcloud.event.UserEventBus
import com.jaltaria.rcloud.fragment.profile.DownFragment
import com.jaltaria.rcloud.fragment.profile.HistoryFragment
import com.jaltaria.rcloud.fragment.profile.PlaylistFragment
import com.jaltaria.rcloud.fragment.profile.ShareFragment
import com.jaltaria.rcloud.manager.CheckinManager
import com.jaltaria.rcloud.manager.DurationManager
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.PhotoDialogs
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.service.MiddleOut
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The Profile tab of a new user (fragment/profile/ProfileFragment) against the stand-in: the
 * header's numbers and their refresh events, the tab pager, the daily check-in, the weekly
 * listening chart, the level rules page and the cards that are still being polished.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ProfileTabTest {
    /**
     * Used to start the new user, to read its log of answered requests (answered) and to get the
     * last e-mail code sent to an address (lastCode).
     */
    @get:Rule
    val standIn = StandIn()

    /** Panels are process-wide; the chart panel keeps its last answer for five minutes. */
    @After
    fun closePanels() {
        // Closes any overlay this test left open, since the next test runs in the same process.
        TipsOverlayManager.dismiss(false)
        // cachedResponse is cleared through reflection on the panel object, so the next test's
        // chart asks the server again instead of showing this test's ranks.
        MusicChartPanel::class.java.getDeclaredField("cachedResponse").apply { isAccessible = true }.set(MusicChartPanel, null)
    }

    /**
     * Pre-order walk: this view first, then each child's subtree in child order; a view that is
     * not a group yields only itself.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Only shown views count, and the last match in walk order wins, so a view later in the tree,
     * such as an overlay over the tab, is taken over a reused id under it.
     */
    private fun MainActivity.shown(id: Int): View? = window.decorView.all().lastOrNull { it.id == id && it.isShown }

    /**
     * Null when the view is missing, hidden or not a TextView, so a text assertion fails instead
     * of throwing.
     */
    private fun MainActivity.text(id: Int) = (shown(id) as? TextView)?.text?.toString()

    /**
     * Throws on a missing or hidden view, then runs the main looper so the click's effects land
     * before the next check.
     */
    private fun MainActivity.tap(id: Int) {
        shown(id)!!.performClick()
        idle()
    }

    /** A new user, from the app's start, on the Profile tab once its check-in state has come. */
    private fun profile(email: String = "listener@example.com"): MainActivity = standIn.startAsNewUser(email).get().also { main ->
        main.customBottomBar.findViewById<View>(R.id.card3).performClick()
        // One second of looper time lets the tab switch finish and its first requests go out.
        idle(1000)
        // check() throws IllegalStateException if waitFor gives up before the button reads 签到, so
        // a test never starts from a half-loaded tab.
        check(waitFor { main.text(R.id.tv_check) == "签到" })
        // The start's and the tab's today checks are answered before a check-in can follow them.
        check(waitFor { standIn.answered.count { it.endsWith("action=check_today -> 200") } >= 2 })
        // Short real sleeps between looper runs let callbacks that network threads post after
        // those answers reach the main thread.
        repeat(5) { Thread.sleep(20); idle(20) }
    }

    /**
     * Read on each use, so it is the token of whoever is logged in on this device at that moment.
     */
    private val token get() = LocalUserManager.getInstance(app).getUserToken()

    /** Which URL Glide last loaded into [id]. */
    private fun MainActivity.glideModel(id: Int) = shown(id)!!.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()

    /**
     * Writes a 400×400 red PNG into the cache directory on each call, replacing the last one, and
     * returns a file Uri for the photo cutter.
     */
    private fun photo(): Uri {
        val file = File(app.cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Listening time sent as PlayController reports it (DurationManager). */
    private fun listened(token: String, songId: String, millis: Long) = runBlocking {
        // runBlocking waits for the suspend call on the test thread, and getOrThrow turns a failed
        // Result into a test error before the status is compared.
        assertEquals(200, DurationManager.addDuration(token, songId, "cool", 215_000, millis).getOrThrow().status)
    }

    @Test
    fun myProfileShowsTheServersNumbersAndFollowsUploadsAndListening() {
        val main = profile()
        // A brand-new account: the name is the address's local part, and every count, day and
        // minute field starts at zero.
        val shown = mapOf(R.id.user_name_just to "listener", R.id.user_level to "lv.0", R.id.follow_count to "0", R.id.fans_count to "0",
            R.id.register_time to "0天", R.id.listen_duration to "0分钟", R.id.happy_motion to "0", R.id.streak_days to "0")
        // Comparing whole maps reports every field that differs at once.
        assertEquals(shown, shown.mapValues { main.text(it.key) })
        // The default avatar is the request Glide last loaded, under the server's public/avatar/
        // path.
        assertTrue(main.glideModel(R.id.user_avatar_just).contains(MiddleOut.requestLink("public/avatar/")))

        // A new avatar as the photo cutter uploads it (avatar: type 1, background: type 2).
        for ((type, view) in listOf(1 to R.id.user_avatar_just, 2 to R.id.iv_background)) {
            // The 400×400 crop size matches photo()'s bitmap; type 1 pairs with the avatar view
            // and type 2 with the background.
            PhotoDialogs.showPhotoCut(main, photo(), 400, 400, type)
            idle()
            // btn_next confirms the crop, and the loop then waits for Glide to load a URL under
            // uploads/avatar/ or uploads/background/.
            main.tap(R.id.btn_next)
            val kind = if (type == 1) "avatar" else "background"
            assertTrue(waitFor { main.glideModel(view).contains(MiddleOut.requestLink("uploads/$kind/")) })
        }

        // 62 minutes of listening, reported and counted the way PlayController does.
        listened(token, "228908", 3_720_000)
        // 3720 seconds is the 3,720,000 ms sent above, which the header must show as 62 minutes,
        // 1小时2分钟.
        LocalUserManager.getInstance(app).updateListenDuration(3720)
        runBlocking { UserEventBus.emitListenDurationUpdated(true) }
        assertTrue(waitFor { main.text(R.id.listen_duration) == "1小时2分钟" })
    }

    @Test
    fun theTabsTurnThePagerToPlaylistsDownloadsHistoryAndShares() {
        ShadowEnvironment.addExternalDir("sdcard") // a device always has one; the downloads page asks about it
        val main = profile()
        val pager = main.findViewById<ViewPager2>(R.id.vpProfileLibrary)
        // Tab label to fragment type in pager order, so each pair's index is the expected
        // currentItem.
        val pages = listOf("歌单" to PlaylistFragment::class, "下载" to DownFragment::class, "历史播放" to HistoryFragment::class, "我的分享" to ShareFragment::class)
        // Walked from the last tab back to the first, so the first tap already moves the pager off
        // its starting page and the final index-0 check follows a real tap.
        for ((i, page) in pages.withIndex().reversed()) {
            // single() fails if the label is missing or repeated; the click goes to the label's
            // parent view.
            main.findViewById<View>(R.id.tagTabLayout).all().single { it is TextView && it.text == page.first }.let { (it.parent as View).performClick() }
            idle(1000)
            assertEquals(i, pager.currentItem)
            // The page's fragment must be the only one of its type and have a shown view, not just
            // match the pager index.
            assertTrue(main.supportFragmentManager.fragments.single { page.second.isInstance(it) }.view!!.isShown)
        }
    }

    @Test
    fun aCheckInShowsDoneTheTotalAndTheRewardAndASecondIsRefused() {
        val main = profile()
        main.tap(R.id.card_check)
        // The first check-in's toast reports a reward of 10, which happy_motion then shows, and
        // the streak becomes 1.
        assertTrue(waitFor { appToast() == "签到成功，乐力 +10" })
        assertTrue(waitFor { main.text(R.id.streak_days) == "1" })
        assertEquals("已签到", main.text(R.id.tv_check))
        assertEquals("10", main.text(R.id.happy_motion))

        // The refusal is asserted right after the tap without waitFor, so it must come within the
        // tap's own looper run; the streak stays 1.
        main.tap(R.id.card_check)
        assertEquals("今日已签到", appToast())
        assertEquals("1", main.text(R.id.streak_days))
    }

    @Test
    fun aCheckInTheServerAlreadyHasIsRefusedWithItsMessage() {
        val main = profile()
        // Checked in on another device after this tab asked.
        runBlocking { assertEquals(200, CheckinManager.checkin(token).getOrThrow().status) }
        main.tap(R.id.card_check)
        // Waiting for the card to be enabled again as well as the toast makes sure the tap's
        // request has finished before the unchanged fields are read.
        assertTrue(waitFor { appToast() == "今日已签到" && main.shown(R.id.card_check)!!.isEnabled })
        assertEquals("签到", main.text(R.id.tv_check))
        // No reward is added and the button still reads 签到, since this device's own check-in was
        // refused.
        assertEquals("0", main.text(R.id.happy_motion))
    }

    @Test
    fun theWeeklyChartRanksWhatWasSentAndShowsMyPlace() {
        // A separate address so the chart row can be matched by the nickname "me".
        val main = profile("me@example.com")
        val mine = token
        // 1,800,000 + 600,000 ms = 2,400,000 ms, 40 minutes this week.
        listened(mine, "228908", 1_800_000)
        listened(mine, "228911", 600_000)
        // Two more listeners: one ahead, one behind.
        listened(otherUser("ahead@example.com"), "305127", 7_500_000)
        listened(otherUser("behind@example.com"), "228915", 300_000)

        main.tap(R.id.listen_content)
        // rv_list occurs in more than one layout; the chart's list is the one whose parent's
        // subtree also holds tv_percent, and single() fails on none or several.
        val list = main.window.decorView.all().single { it.id == R.id.rv_list && it.parent.let { p -> p is View && p.all().any { v -> v.id == R.id.tv_percent } } } as RecyclerView
        assertTrue(waitFor { list.childCount == 3 })
        idle()
        // Each row becomes "rank nickname hours:minutes".
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val data = row.findViewById<ViewGroup>(R.id.layout_data)
            // Children 0 and 2 of layout_data hold the hours and minutes numbers, and a field that
            // is not shown reads as "-", so "-:40" means no hours field and 40 minutes.
            val (h, m) = listOf(0, 2).map { (data.getChildAt(it) as TextView).let { t -> if (t.isShown) t.text.toString() else "-" } }
            "${row.findViewById<TextView>(R.id.tv_rankin).text} ${row.findViewById<TextView>(R.id.tv_nickname).text} $h:$m"
        }
        // ahead 125 min gives 2:5, me 40 min gives -:40, behind 5 min gives -:5.
        assertEquals(listOf("1 ahead 2:5", "2 me -:40", "3 behind -:5"), rows)
        // The panel's numbers are set in a later main-thread block than its list.
        assertTrue(waitFor { main.text(R.id.tv_weekly_rank_number) == "2" })
        // 40 is this user's 2,400,000 ms in minutes.
        assertEquals("40", main.text(R.id.tv_weekly_minutes))
        // With one of the three ranked listeners behind this user, 1/3 gives the 33.3%.
        assertEquals("听歌总时长，超过全国33.3%的融云用户", main.text(R.id.tv_percent))
    }

    @Test
    fun theLevelCardOpensTheServersLevelRules() {
        val main = profile()
        // The level card opens a panel whose WebView has the id web.
        main.tap(R.id.card_level)
        idle(500)
        val web = main.shown(R.id.web) as WebView
        // Robolectric's shadow only records the URL, so the page itself is fetched below.
        val url = shadowOf(web).lastLoadedUrl
        assertEquals(MiddleOut.requestLink("public/level_rules.html"), url)
        // Fetching the same URL with a plain client checks that the server serves the rules page.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("<title>等级规则</title>"))
    }

    @Test
    fun theRankLocalAndInviteCardsSayTheyAreBeingPolished() {
        val main = profile()
        // Each of the three cards must give the same placeholder toast.
        for (card in listOf(R.id.card_rank, R.id.card_local, R.id.card_invite)) {
            // Cleared first so appToast reports this card's toast and not the previous card's.
            ShadowToast.reset()
            main.tap(card)
            assertEquals("功能完善中，敬请期待", appToast())
        }
    }

    /** Another user of the stand-in (e-mail code log-in, not on this device); returns the token. */
    private fun otherUser(email: String): String {
        // Form POST to a path under MiddleOut.requestLink; the whole answer body is parsed as one
        // JSON object.
        fun post(path: String, vararg form: Pair<String, String>): JSONObject {
            val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
            return OkHttpClient().newCall(Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()).execute()
                .use { JSONObject(it.body!!.string()) }
        }
        // Sends a code to the address so the rule's lastCode can return it.
        post("part/email", "action" to "send", "email" to email)
        // Login action 3 with the e-mail and code; the token is under daten.user_token and is not
        // stored on this device, so the activity stays logged in as its own user.
        return post("api/login", "action" to "3", "email" to email, "code" to standIn.lastCode(email)!!)
            .getJSONObject("daten").getString("user_token")
    }
}
