/*
 * Drives StartActivity from the launch intent under Robolectric and checks which activity the
 * splash hands on to, depending on whether the user_info preferences hold a stored login. Each
 * test builds the splash and idles the main looper so its timed hand-on runs. It then takes the
 * next started intent from the shadow Application and builds that activity itself, because
 * Robolectric does not launch started activities.
 */
package com.jaltaria.rcloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.jaltaria.rcloud.fragment.home.HomeFragment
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

/** From the launcher: a fresh install lands on the login screen, a stored login on the Home tab. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * MainActivity's user managers keep the Application of the test that made them, so they are
     * dropped before each test and MainActivity here gets ones bound to this test's Application.
     */
    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the splash until it hands on, and returns the intent of the activity it started. */
    private fun leaveSplash(): Intent {
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Two seconds of looper time play the splash through to its hand-on; if nothing was
        // started by then, nextStartedActivity is null and the callers fail on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun freshInstallLandsOnLogin() {
        val next = leaveSplash()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login: Activity = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertTrue(login.findViewById<View>(R.id.emailEditText).isShown)
        assertTrue(login.findViewById<View>(R.id.verificationEditText).isShown)
    }

    @Test
    fun storedLoginLandsOnMainWithHomeShown() {
        // commit() writes synchronously, so the login is stored before the splash reads these
        // preferences.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        val next = leaveSplash()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val home = main.supportFragmentManager.fragments.single { it is HomeFragment }
        assertTrue(home.isVisible)
    }
}
