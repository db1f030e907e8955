/*
 * Checks that values the server returns for a logged-in user replace older ones cached in the
 * user_info preferences and show on the Profile tab. The test logs a user in over HTTP, seeds the
 * cache with different numbers, launches StartActivity, builds the MainActivity it started, waits
 * until user_info_json is written, then opens Profile and compares its texts with the server's
 * values.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jaltaria.rcloud.fragment.profile.ProfileFragment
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
import java.time.Duration

/** At start-up MainActivity refreshes the stored profile from api/user; the Profile tab shows the server's values. */
@RunWith(RobolectricTestRunner::class)
class ProfileRefreshTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Robolectric keeps statics between tests, so user state left by an earlier test is cleared
     * first.
     */
    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test
    fun profileTabShowsTheServersProfile() {
        // A session the stand-in issued (e-mail code log-in), checked in once (leli power 10), with
        // an older profile still cached on the device.
        val address = "reader@example.com"
        post("part/email", "action" to "send", "email" to address)
        val token = post("api/login", "action" to "3", "email" to address, "code" to standIn.lastCode(address)!!)
            .getJSONObject("daten").getString("user_token")
        post("api/checkin", "action" to "checkin", "token" to token)
        val prefs = app.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the stale values are stored before any activity reads
        // them.
        prefs.edit().putBoolean("is_logged_in", true).putString("user_token", token).putString("nickname", "旧昵称")
            .putInt("level", 5).putInt("follow_count", 3).putInt("fans_count", 4).putInt("leli_power", 99).commit()

        // Two seconds of looper time let StartActivity start MainActivity, whose intent
        // nextStartedActivity then returns.
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Up to 300 rounds of 50 ms, about 15 s; once user_info_json is stored the remaining
        // rounds do nothing.
        repeat(300) {
            if (prefs.getString("user_info_json", null) == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        main.customBottomBar.findViewById<View>(R.id.card3).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val profile = main.supportFragmentManager.fragments.single { it is ProfileFragment }
        assertTrue(profile.isVisible)
        val shown = { id: Int -> profile.requireView().findViewById<TextView>(id).text.toString() }
        // Every expected value differs from the cached one, so each assertion shows the refresh
        // replaced it.
        assertEquals("reader", shown(R.id.user_name_just))
        assertEquals("lv.0", shown(R.id.user_level))
        assertEquals("0", shown(R.id.follow_count))
        assertEquals("0", shown(R.id.fans_count))
        assertEquals("10", shown(R.id.happy_motion))
    }
}
