/*
 * Checks, in a 360×720 dp window, that lists filled from server answers get the screen height left
 * to them. Each test logs a user in over HTTP, stores the token in user_info, starts the app
 * through StartActivity and MainActivity, and waits with until() while answers arrive. Playlists
 * or a share for the test are made by form posts before the app starts. shownRows() counts only
 * rows that lie wholly on screen, so a list that is clipped or pushed past the bottom shows fewer
 * rows than its adapter holds.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.service.MiddleOut
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * Search, the Profile tab, a shared playlist's details, batch editing and the playlist picker in a
 * phone-sized window, with a stored login: each list the code fills gets the height left on screen
 * and shows its rows there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SearchProfileLayoutsTest {
    @get:Rule
    val standIn = StandIn()

    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Form POST to a path under MiddleOut.requestLink; the whole answer body is parsed as one JSON
     * object.
     */
    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** A user the stand-in knows (e-mail code log-in); returns the token. */
    private fun logIn(address: String): String {
        // Asks for a code for the address, reads it back from the rule, then logs in with action
        // 3; the token is under daten.user_token.
        post("part/email", "action" to "send", "email" to address)
        return post("api/login", "action" to "3", "email" to address, "code" to standIn.lastCode(address)!!)
            .getJSONObject("daten").getString("user_token")
    }

    /** Logged in on this device, started from [intent] (the launcher's by default). */
    private fun startMain(token: String, intent: Intent? = null): MainActivity {
        // commit() writes synchronously, so the login is stored before StartActivity starts.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", token).commit()
        // Static flag reset so BottomCardManager sets up again for this test's activities.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(StartActivity::class.java, start).setup()
        idle(2000)
        // StartActivity asks for MainActivity during the two seconds of looper time; Robolectric
        // only records the intent, so the activity is built from it here.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get().also { idle() }
    }

    /** Runs the main looper while the app's network answers arrive, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // At most 200 rounds of 50 ms real sleep plus 100 ms of looper time; it returns quietly
        // when time runs out and leaves the following assertions to fail.
        for (i in 0 until 200) {
            if (done()) return
            Thread.sleep(50)
            idle(100)
        }
    }

    /** The list's laid-out rows that lie wholly on the screen. */
    private fun shownRows(list: RecyclerView): List<View> {
        val screen = Rect(0, 0, list.rootView.width, list.rootView.height)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { row ->
            val r = Rect()
            // getGlobalVisibleRect is false for a row that is not visible at all; a clipped row
            // has a shorter visible height; the visible rect must also lie within the root view.
            row.getGlobalVisibleRect(r) && r.height() == row.height && screen.contains(r)
        }
    }

    /**
     * The view's visible part in screen coordinates; the rect is left empty if nothing of the view
     * is visible.
     */
    private fun View.globalRect() = Rect().also { getGlobalVisibleRect(it) }

    /** Every view with [id] in this tree (a panel reuses ids of the screen under it). */
    private fun View.all(id: Int): List<View> = (if (this.id == id) listOf(this) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: emptyList())

    /**
     * Clicks the view the activity finds for id, then runs the looper for 300 ms.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun searchResultsTakeTheHeightBelowTheSearchBox() {
        val main = startMain(logIn("search@example.com"))
        main.click(R.id.card4)
        main.click(R.id.open_search_layout)
        main.findViewById<EditText>(R.id.edit).setText("林间")
        main.click(R.id.start_search)
        val results = main.findViewById<RecyclerView>(R.id.rv_content)
        // Searching 林间 gives three songs; until also waits for all three rows to be wholly on
        // screen.
        until { results.adapter?.itemCount == 3 && shownRows(results).size == 3 }

        val searchLayout = main.findViewById<View>(R.id.search_layout)
        // bottom is measured in the list's parent, so this holds when the list ends at the bottom
        // edge of the search layout it sits in.
        assertEquals(searchLayout.height, results.bottom)
        // The list begins at or below the text box's bottom on screen.
        assertTrue(main.findViewById<View>(R.id.edit).globalRect().bottom <= results.globalRect().top)
        assertEquals(3, shownRows(results).size)
    }

    @Test
    fun profilePagerListReachesTheFootAndGetsTheHeaderHeightWhenCollapsed() {
        val token = logIn("profile@example.com")
        // Two playlists are made on the server before the app starts; the tab's adapter then holds
        // three items.
        post("api/playlist", "action" to "create", "token" to token, "playlist_name" to "周末单曲循环")
        post("api/playlist", "action" to "create", "token" to token, "playlist_name" to "睡前")
        val main = startMain(token)
        main.click(R.id.card3)
        val playlists = main.findViewById<RecyclerView>(R.id.rv_playlist)
        until { playlists.adapter?.itemCount == 3 && shownRows(playlists).isNotEmpty() }

        // While the app bar is expanded, the list's visible part ends at the profile container's
        // bottom.
        assertEquals(main.findViewById<View>(R.id.profile_container).globalRect().bottom, playlists.globalRect().bottom)
        // Collapsing the app bar without animation gives the header's height to the list, which
        // must then show all three rows wholly.
        main.findViewById<AppBarLayout>(R.id.rv_appBarLayout).setExpanded(false, false)
        idle()
        assertEquals(3, shownRows(playlists).size)
    }

    @Test
    fun sharedPlaylistShowsItsSongsThenBatchEditsThemIntoAnOwnPlaylist() {
        val sharer = logIn("sharer@example.com")
        // share_data names the shared playlist 通勤路上 with 5 songs; the answer's share_id goes into
        // the deep link.
        val data = JSONObject().put("playlist_name", "通勤路上").put("song_count", "5").toString()
        val shareId = post("api/share", "action" to "create", "token" to sharer, "share_type" to "playlist", "share_data" to data)
            .getJSONObject("daten").getString("share_id")
        val token = logIn("listener@example.com")
        post("api/playlist", "action" to "create", "token" to token, "playlist_name" to "周末单曲循环")
        // The deep link names playlist 3312001 and the share, and goes through StartActivity like
        // a launcher start.
        val main = startMain(token, Intent(Intent.ACTION_VIEW, Uri.parse("rcloud://playlist?id=3312001&shareId=$shareId")))

        // Looked up from the decor view on every call, because the share panel and details page
        // appear only after answers arrive.
        val open = { main.window.decorView.findViewById<TextView>(R.id.tv_open_button) }
        until { open() != null }
        open()!!.performClick()
        val songs = { main.window.decorView.findViewById<RecyclerView>(R.id.music_list) }
        until { songs()?.let { shownRows(it).size == 5 } == true }
        assertEquals(5, shownRows(songs()!!).size)
        // tv_playlistTitle must be unique in the whole window and sit above the song list.
        val title = main.window.decorView.all(R.id.tv_playlistTitle).single()
        assertTrue(title.globalRect().bottom < songs()!!.globalRect().top)

        var details: View = songs()!!
        // Climbs from the song list to details_root, so iv_operate is taken from the details page
        // and not from another screen with the same id.
        while (details.id != R.id.details_root) details = details.parent as View
        details.findViewById<View>(R.id.iv_operate).performClick()
        idle(1000)
        // The batch-edit list shows all five songs.
        assertEquals(5, shownRows(main.window.decorView.findViewById(R.id.rv_batch)).size)

        // Choose, then collect into a playlist; the picker is found by its title text, since
        // tv_title occurs in other panels too.
        main.click(R.id.tv_choose)
        main.click(R.id.action_collect_playlist)
        val picker = { main.window.decorView.all(R.id.tv_title).map { it as TextView }.singleOrNull { it.text.startsWith("选择歌单") } }
        val pickerRows = { shownRows((picker()!!.parent as View).findViewById(R.id.rv_playlist)) }
        until { picker() != null && pickerRows().isNotEmpty() }
        // The picker's title counts the five chosen songs, and its list holds only the listener's
        // own playlist.
        assertEquals("选择歌单 (5首歌曲)", picker()!!.text.toString())
        assertEquals("周末单曲循环", pickerRows().single().findViewById<TextView>(R.id.tv_playlist_name).text.toString())
    }
}
