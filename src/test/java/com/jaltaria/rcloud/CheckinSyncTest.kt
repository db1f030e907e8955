/*
 * Checks that a check-in known only to the server reaches this install's user_info prefs once
 * MainActivity starts. The test logs a user in over HTTP against the StandIn rule and checks in
 * through api/checkin with the new token. It then launches StartActivity and MainActivity as the
 * launcher would, and polls the prefs while the app's background sync runs.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.os.Looper
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.service.MiddleOut
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** At start-up MainActivity copies the server's check-in state (today's, total days) into user_info. */
@RunWith(RobolectricTestRunner::class)
class CheckinSyncTest {
    @get:Rule
    val standIn = StandIn()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()).execute()
            .use { return JSONObject(it.body!!.string()) }
    }

    @Test
    fun checkinStateFromServerLandsInUserInfo() {
        // Drops the user-manager singletons first, so saveUserInfo writes this test's Application
        // prefs.
        forgetUserManagers()
        val email = "checkin@example.com"
        post("part/email", "action" to "send", "email" to email)
        // Two-step email login: send a code, then trade the code read back with lastCode for the
        // user under daten.
        val user = post("api/login", "action" to "3", "email" to email, "code" to standIn.lastCode(email)!!).getJSONObject("daten")
        val token = user.getString("user_token")
        LocalUserManager.getInstance(app).saveUserInfo(user.getString("user_id"), token, user.getString("nickname"), user.getString("role"))
        // Checked in today on another device: the server knows it, this install does not yet.
        assertEquals(200, post("api/checkin", "action" to "checkin", "token" to token).getInt("status"))

        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Two seconds of looper clock carry StartActivity through to starting MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // setup runs MainActivity to resumed, which starts the sync. The activity itself is not
        // kept because only the prefs are checked.
        Robolectric.buildActivity(MainActivity::class.java, next).setup()

        val prefs = app.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        // Stops early only once both values are in. It tries up to 200 times, 50 ms apart, running
        // main-looper work between tries; on timeout the assertions below show which value is
        // missing.
        for (i in 0 until 200) {
            if (prefs.getBoolean("today_checked_in", false) && prefs.getInt("checkin_days", 0) == 1) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(true, prefs.getBoolean("today_checked_in", false))
        // One check-in on the server so far gives a total of 1 day.
        assertEquals(1, prefs.getInt("checkin_days", 0))
    }
}
