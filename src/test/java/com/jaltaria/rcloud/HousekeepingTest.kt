/*
 * These Robolectric tests check what the app sets going once a user with a stored login opens it.
 * startMain writes the login preferences, runs the launcher's StartActivity and builds
 * MainActivity from the intent it started. The first test grants the notification permission
 * MainActivity asks for. It then runs the ForegroundService that was started, and finds the
 * looping player of R.raw.silent and the 15-minute periodic unique work. The second test turns the
 * floating player on and watches the window manager's views as MainActivity stops and starts
 * again.
 */
package com.jaltaria.rcloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jaltaria.rcloud.floating.SuspensionPlayerWindow
import com.jaltaria.rcloud.service.ForegroundService
import com.jaltaria.rcloud.service.KeepAliveWorker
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.concurrent.TimeUnit

/** What the app sets going at start: the keep-alive service and work, and the floating player window. */
@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Runs before each test, so user state from an earlier test in the same JVM is not reused.
     */
    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due, 300 ms by
     * default.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Launcher with a stored login; the splash is stopped when it hands on, as the system does. */
    private fun startMain(): ActivityController<MainActivity> {
        // commit() writes synchronously, so StartActivity reads the login when it is set up on the
        // next line.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        val splash = Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Two seconds of looper time let the splash's delayed work run, so the next line finds the
        // intent it started.
        idle(2000)
        // nextStartedActivity removes that intent from the queue, so a later call returns the next
        // started activity instead.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // MainActivity is set up before the splash is torn down, the same order in which the
        // system stops a screen that hands on.
        splash.pause().stop().destroy()
        idle()
        return main
    }

    @Test
    fun keepAliveServiceAndWorkStartOnceNotificationsAreAllowed() {
        val players = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer created from now on, so the service's player can be found by
        // its source later.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // Robolectric decodes no audio
        // The system creates the manifest's providers (WorkManager's initializer) before the app starts; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val main = startMain().get()

        // The user allows notifications in the dialog MainActivity asks for.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant is made on the shadow first, so permission checks inside the callback already
        // see it granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component!!.className)
        Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1)
        idle()
        // single() fails if no player, or more than one, was created from R.raw.silent.
        val player = players.single { shadowOf(it).sourceResId == R.raw.silent }
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)

        // Blocks for up to 10 seconds on WorkManager's future for the unique work name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("keep_alive_work_tag").get(10, TimeUnit.SECONDS)
        val keepAlive = work.single()
        assertEquals(WorkInfo.State.ENQUEUED, keepAlive.state)
        assertTrue(KeepAliveWorker::class.java.name in keepAlive.tags)
        assertEquals(TimeUnit.MINUTES.toMillis(15), keepAlive.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun floatingWindowShowsWhenTheLastActivityStopsAndHidesWhenOneStarts() {
        ShadowSettings.setCanDrawOverlays(true) // the user allowed drawing over other apps
        SuspensionPlayerWindow.setEnabled(app, true) // its on switch: nothing in the app calls it yet
        try {
            val main = startMain()
            val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
            // The floating window is recognised as any added view that contains lock_layout.
            val floatingShown = { windowManager.views.any { it.findViewById<View>(R.id.lock_layout) != null } }
            assertFalse(floatingShown())

            // Stopping MainActivity leaves the app with no started activity.
            main.pause().stop()
            idle()
            assertTrue(floatingShown())

            main.start().resume()
            idle()
            assertFalse(floatingShown())
        } finally {
            // Switched off in finally, so the setting does not carry into later tests even when an
            // assertion fails.
            SuspensionPlayerWindow.setEnabled(app, false)
        }
    }
}
