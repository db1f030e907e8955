package com.jaltaria.rcloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.service.MiddleOut
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * How StartActivity hands on: a shared rcloud:// link goes on to MainActivity (which opens the
 * share panel, closed first by back) only with a stored login, and the "no splash" setting hands on at once.
 */
@RunWith(RobolectricTestRunner::class)
class StartHandOnTest {
    @get:Rule
    val standIn = StandIn()

    private val app get() = RuntimeEnvironment.getApplication()

    /** MainActivity's user managers keep this test's Application: let the next test's get its own. */
    @After
    fun forgetUsers() = forgetUserManagers()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()).execute()
            .use { return JSONObject(it.body!!.string()) }
    }

    /** A playlist share link, as another user's app would create and send it. */
    private fun sharedPlaylistLink(): Intent {
        val email = "sharer@example.com"
        post("part/email", "action" to "send", "email" to email)
        val token = post("api/login", "action" to "3", "email" to email, "code" to standIn.lastCode(email)!!)
            .getJSONObject("daten").getString("user_token")
        val data = JSONObject().put("playlist_name", "夜跑歌单").put("song_count", "12").toString()
        val shareId = post("api/share", "action" to "create", "token" to token, "share_type" to "playlist", "share_data" to data)
            .getJSONObject("daten").getString("share_id")
        return Intent(Intent.ACTION_VIEW, Uri.parse("rcloud://playlist?id=p1&shareId=$shareId"))
    }

    /** Starts StartActivity as the root of a new task, as the launcher or a link from another app does. */
    private fun launch(intent: Intent) = Robolectric.buildActivity(StartActivity::class.java, intent)
        .apply { shadowOf(get()).setIsTaskRoot(true) }

    private fun splashWith(intent: Intent): Intent {
        launch(intent).setup()
        idle(2000)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun loggedInLinkReachesMainWhoseSharePanelBackClosesFirst() {
        forgetUserManagers()
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        val link = sharedPlaylistLink()
        val next = splashWith(link)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(link.data, next.data)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val title = { main.window.decorView.findViewById<TextView>(R.id.tv_name)?.text?.toString() }
        repeat(200) { if (title() == null) { Thread.sleep(50); idle(50) } }
        assertEquals("夜跑歌单", title())

        main.onBackPressedDispatcher.onBackPressed() // the panel takes back before MainActivity
        idle(1000)
        assertNull(title())
        assertFalse(shadowOf(main).isTaskMovedToBack)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun loginPathDropsTheLink() {
        val next = splashWith(Intent(Intent.ACTION_VIEW, Uri.parse("rcloud://song?id=1&route=cloud&shareId=abc")))
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertNull(next.action)
        assertNull(next.data)
    }

    @Test
    fun splashDisabledHandsOnAtOnce() {
        SettingsManager.isSplashDisabled = true
        try {
            // Only onCreate: the splash's 1 s animation (which setup() plays through) never starts.
            val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).create().get()
            assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
            assertTrue(splash.isFinishing)
        } finally {
            SettingsManager.isSplashDisabled = false
        }
    }
}
