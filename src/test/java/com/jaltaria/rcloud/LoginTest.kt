/*
 * One Robolectric test goes from the launcher to LoginActivity and signs in with an e-mail code.
 * It checks the toast for an invalid address, then sends a code to a valid one and checks that the
 * countdown on the send button falls by 10 over 10 seconds. A wrong code is refused before the
 * code the StandIn recorded logs in. waitFor polls the main looper because the server's replies
 * arrive on other threads. The test ends by checking that MainActivity was started and the
 * user_info preferences were filled.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** From the launcher to the login screen: the e-mail code is sent, counted down, checked, and logs in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val standIn = StandIn()

    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Text of the app's last toast (JaltaRiaToast shows its own view). */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    /** Idles the main looper until [done] holds (the network replies come from other threads). */
    private fun waitFor(done: () -> Boolean) {
        // Waits at most 300 × 50 ms, about 15 s of real time, and returns without failing, so the
        // assertion after each call reports a timeout.
        repeat(300) {
            if (done()) return
            // Sleeping gives the network threads time to post their replies; idling then runs them
            // on the main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun emailCodeLogsIn() {
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val email = login.findViewById<EditText>(R.id.emailEditText)
        val code = login.findViewById<EditText>(R.id.verificationEditText)
        val send = login.findViewById<TextView>(R.id.sendVerificationCode)
        val loginButton = login.findViewById<android.view.View>(R.id.loginButton)

        email.setText("not an address")
        send.performClick()
        // The address check produces its toast during the click, so no waiting is needed.
        assertEquals("请输入有效的邮箱地址", toast())

        val address = "listener@example.com"
        email.setText(address)
        send.performClick()
        waitFor { toast() == "验证码已发送" }
        assertEquals("验证码已发送", toast())
        val sent = standIn.lastCode(address)!!
        val before = send.text.toString()
        // For example, "60秒后重发" should read "50秒后重发" after 10 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val after = send.text.toString()
        assertTrue("$before -> $after", before.endsWith("秒后重发") &&
                before.removeSuffix("秒后重发").toInt() - after.removeSuffix("秒后重发").toInt() == 10)

        // Picks a six-digit code that always differs from the one sent.
        code.setText(if (sent == "000000") "111111" else "000000")
        loginButton.performClick()
        waitFor { toast() == "验证码错误" }
        assertEquals("验证码错误", toast())

        code.setText(sent)
        loginButton.performClick()
        // Finishing the login screen is the sign that the login succeeded.
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        val prefs = app.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("is_logged_in", false))
        assertTrue(prefs.getString("user_token", "")!!.isNotEmpty())
        assertEquals("listener", prefs.getString("nickname", null))
        assertTrue(prefs.getString("avatar", "")!!.startsWith("public/avatar/"))
    }
}
