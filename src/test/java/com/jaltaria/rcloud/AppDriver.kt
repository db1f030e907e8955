package com.jaltaria.rcloud

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.jaltaria.rcloud.event.DownloadEventBus
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.overlay.TipsOverlay
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

/*
 * What the tests do to reach a screen: the app's own start under Robolectric, driven as a user
 * drives it (launcher, splash, e-mail code log-in against the stand-in server).
 */

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper for [ms] of its clock. */
fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [done] holds (replies come on other threads); false if it never does. */
fun waitFor(seconds: Int = 15, done: () -> Boolean): Boolean {
    repeat(seconds * 20) {
        if (done()) return true
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return done()
}

/** The top-most panel (TipsOverlay) on the activity's window. */
fun Activity.topPanel(): TipsOverlay {
    fun all(v: View): List<TipsOverlay> = when (v) {
        is TipsOverlay -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
        else -> emptyList()
    }
    return all(window.decorView).last()
}

/** Song ids of the play queue the app saved, in order; none while the app is still writing the file. */
fun savedQueueIds(): List<String> = File(app.filesDir, ".RCLOUD_DATA/QUEUE/music_data.json").let { f ->
    if (!f.exists()) return emptyList()
    runCatching { JSONArray(f.readText()) }.getOrNull()?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("songId") } } ?: emptyList()
}

/** Text of the app's last toast (JaltaRiaToast shows its own view). */
fun appToast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

/** The launcher: runs the splash until it hands on, and returns the intent of the activity it started. */
fun leaveSplash(): Intent {
    Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    idle(2000)
    return shadowOf(app).nextStartedActivity
}

/**
 * A new user from the launcher: the splash, the log-in screen with the code the stand-in mailed to
 * [email], then MainActivity as log-in starts it. Forgets what earlier tests left in the app's
 * singletons first (one Application per process on a device, one per test here).
 */
fun StandIn.startAsNewUser(email: String = "listener@example.com"): ActivityController<MainActivity> {
    forgetUserManagers()
    stopEarlierDownloadListeners()
    BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
    val login = Robolectric.buildActivity(LoginActivity::class.java, leaveSplash()).setup().get()
    login.findViewById<EditText>(R.id.emailEditText).setText(email)
    login.findViewById<View>(R.id.sendVerificationCode).performClick()
    check(waitFor { appToast() == "验证码已发送" }) { "no code was sent to $email" }
    login.findViewById<EditText>(R.id.verificationEditText).setText(lastCode(email))
    login.findViewById<View>(R.id.loginButton).performClick()
    check(waitFor { login.isFinishing }) { "log-in did not finish: ${appToast()}" }
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().also { idle() }
}

/**
 * Activities that earlier tests left running (never destroyed) still listen to the
 * process-wide download bus, and each would rewrite download_data.json at once with this
 * test's pages (a device has one such page). They listen to the playlist bus too, and each
 * would reload its playlists with an earlier stand-in's login and say that it failed.
 * Their listening coroutines are cancelled.
 */
private fun stopEarlierDownloadListeners() {
    val slots = Class.forName("kotlinx.coroutines.flow.internal.AbstractSharedFlow").getDeclaredField("slots").apply { isAccessible = true }
    val cont = Class.forName("kotlinx.coroutines.flow.SharedFlowSlot").getField("cont")
    val flows = listOf("_downloadCompletedEvent", "_downloadDeletedEvent").map { DownloadEventBus::class.java.getDeclaredField(it).apply { isAccessible = true }.get(DownloadEventBus) } +
        PlaylistEventBus::class.java.declaredFields.filter { MutableSharedFlow::class.java.isAssignableFrom(it.type) }.map { it.apply { isAccessible = true }.get(PlaylistEventBus) }
    for (flow in flows) {
        (slots.get(flow) as Array<*>?)?.forEach { slot -> (slot?.let { cont.get(it) } as Continuation<*>?)?.context?.get(Job)?.cancel() }
    }
}
