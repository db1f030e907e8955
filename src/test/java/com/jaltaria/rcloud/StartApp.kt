package com.jaltaria.rcloud

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import java.time.Duration

/**
 * The start (`mvn -B test -Pstart`): does the host's part for the app under Robolectric. The real
 * Application comes from the manifest; this installs the stand-in for the device's key store
 * (stubs/java/standin/keystore), creates the manifest's content providers, launches the
 * launcher activity, then each activity the app asks for, runs the main looper, prints each screen's name in order and writes a screenshot
 * of each to target/screens/. The stand-in server (StandIn) answers the app's requests meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A device's framework installs its "AndroidKeyStore" provider; the host JVM has none.
        Security.addProvider(AndroidKeyStoreProvider())
        // A device creates the manifest's content providers at start (WorkManager's initializer among them).
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        val screens = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown = 0
        while (intent != null && shown < MAX_SCREENS) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shown++
            println("Screen $shown: ${type.simpleName}")
            screenshot(activity, File(screens, "%02d-%s.png".format(shown, type.simpleName)))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        const val MAX_SCREENS = 8
    }
}
