/*
 * Checks the three outcomes of MainActivity's start-up update check against a StandIn server. Each
 * run builds a versions.tsv holding the running version's row and, when given, one newer row. Each
 * test goes through startApp: it writes that table, starts the server, logs a user in over HTTP,
 * then walks StartActivity on to MainActivity. waitFor then polls while the check answers from
 * another thread. The server is kept in a field so the @After hook can stop it even when a test
 * fails partway.
 */
package com.jaltaria.rcloud

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.service.MiddleOut
import java.io.File
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * At start-up MainActivity asks api/app_update about the running version: with none newer it
 * deletes the APKs an earlier update left in app_updates, with a newer one Home shows its update
 * badge, with a forced one the update panel opens over the app.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created inside startApp, once the versions file it takes exists. It is null before that, so
     * stopStandIn must tolerate null.
     */
    private var standIn: StandIn? = null

    @After
    fun stopStandIn() {
        standIn?.stop()
    }

    /** Starts the stand-in knowing [newer] (a versions.tsv row) besides the app's own version, logs in, starts the app. */
    private fun startApp(newer: String?): MainActivity {
        val versions = newer?.let {
            File.createTempFile("versions", ".tsv").apply {
                deleteOnExit()
                // The first row is the running version; the forced test's panel shows 26.1.0.6.1
                // as the from-side. The caller's row, if any, becomes the second line.
                writeText("android\t521\t26.1.0.6.1\t0\t26.1.0.0.0\t2026-01-06\t旧版\n$it\n")
            }
        }
        val stand = StandIn(versions = versions).also { standIn = it; it.start() }
        // Without this the user-manager singletons would still point at an earlier test's
        // Application, and saveUserInfo would write elsewhere.
        forgetUserManagers()
        val email = "update@example.com"
        post("part/email", "action" to "send", "email" to email)
        val user = post("api/login", "action" to "3", "email" to email, "code" to stand.lastCode(email)!!).getJSONObject("daten")
        LocalUserManager.getInstance(app).saveUserInfo(user.getString("user_id"), user.getString("user_token"), user.getString("nickname"), user.getString("role"))

        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Two seconds of looper clock let the splash screen decide where to go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(app).nextStartedActivity
        // Fails if StartActivity sent the stored user anywhere but MainActivity.
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()).execute()
            .use { return JSONObject(it.body!!.string()) }
    }

    /**
     * Tries up to 200 times, 50 ms apart, running due main-looper work between tries. On timeout
     * it just returns, leaving the assertion after it to report the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun noUpdateDeletesOldApks() {
        // An APK left by an earlier update, in the app_updates folder the no-update path clears.
        val old = File(app.getExternalFilesDir(null), "app_updates/RCloud_26.1.0.5.0.apk")
        old.parentFile!!.mkdirs()
        old.writeText("old apk")
        val main = startApp(newer = null)
        waitFor { !old.exists() }
        assertFalse(old.exists())
        assertEquals(View.GONE, main.findViewById<View>(R.id.new_update).visibility)
    }

    @Test
    fun newerVersionShowsHomeBadge() {
        val main = startApp("android\t530\t26.1.0.7.0\t0\t26.1.0.0.0\t2026-02-01\t新版")
        waitFor { main.findViewById<View>(R.id.new_update).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.new_update).visibility)
    }

    @Test
    fun forcedUpdateOpensUpdatePanel() {
        // This row differs from the newer-version row only in its fourth field (1 instead of 0)
        // and its note.
        val main = startApp("android\t530\t26.1.0.7.0\t1\t26.1.0.0.0\t2026-02-01\t必须更新")
        // Looked up from the decor view because the panel is added over the activity's layout. It
        // is null until the panel opens.
        val content = { main.window.decorView.findViewById<TextView>(R.id.tv_update_content)?.text?.toString() }
        waitFor { content()?.contains("26.1.0.7.0") == true }
        // The panel text is the running version, an arrow, the newer version, a blank line, then
        // the row's last field.
        assertEquals("26.1.0.6.1 -> 26.1.0.7.0\n\n必须更新", content())
        // A forced update offers no close button.
        assertEquals(View.GONE, main.window.decorView.findViewById<View>(R.id.end_close).visibility)
    }
}
