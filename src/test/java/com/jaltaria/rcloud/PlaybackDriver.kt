package com.jaltaria.rcloud

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.container.PlayerPanel
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.toolkit.HeadsetManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.toolkit.PlayerViewController
import com.jaltaria.rcloud.utils.MusicDiskCache
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.math.abs
import org.junit.Assert.assertTrue

/*
 * What the playback tests share: time that passes for the player, the colours of covers, and the
 * playback singletons a new process would start without.
 */

/** One step of the clock: the player's threads get a turn between steps. */
const val STEP = 20L

/** Lets [ms] of the clock pass in small steps, giving the player's threads time to work. */
fun play(ms: Long) = repeat((ms / STEP).toInt()) {
    Thread.sleep(2)
    idle(STEP)
}

/** A tap on [v], then 600 ms for the player to work on. */
fun click(v: View) {
    v.performClick()
    play(600)
}

/** From the bottom bar's Search card: searches "林间" and plays result [row]. */
fun MainActivity.tapSearchResult(row: Int) {
    click(findViewById(R.id.card4))
    click(findViewById(R.id.open_search_layout))
    findViewById<EditText>(R.id.edit).setText("林间")
    click(findViewById(R.id.start_search))
    val results = findViewById<RecyclerView>(R.id.rv_content)
    assertTrue(playUntil { results.childCount >= 3 })
    results.getChildAt(row).performClick()
    assertTrue(playUntil { PlayController.getInstance(app).isCurrentlyPlaying() })
}

/** Opens the player panel from the mini player. */
fun MainActivity.openPlayer() {
    click(findViewById(R.id.card2))
    assertTrue(playUntil { runCatching { topPanel().findViewById<View>(R.id.inc_card) }.isSuccess })
}

/** Plays on until [done] holds (network answers come in real time); false if it never does. */
fun playUntil(done: () -> Boolean): Boolean {
    repeat(1500) {
        if (done()) return true
        Thread.sleep(10)
        idle(STEP)
    }
    return done()
}

/** The colour in the middle of the cover the stand-in gives for the song. */
fun coverColour(id: String): Int {
    val request = Request.Builder().url(MiddleOut.coverPicLink(id, 0, "cool")).build()
    val bytes = OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.getPixel(it.width / 2, it.height / 2) }
}

fun shownColour(v: ImageView): Int {
    if (v.width == 0 || v.height == 0) return 0
    val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bitmap))
    return bitmap.getPixel(v.width / 2, v.height / 2)
}

fun sameColour(a: Int, b: Int) =
    abs(Color.red(a) - Color.red(b)) < 10 && abs(Color.green(a) - Color.green(b)) < 10 && abs(Color.blue(a) - Color.blue(b)) < 10

/**
 * What a new process would start without: the playback singletons keep the first test's
 * Application (and its files) for the whole JVM here, so each test forgets them, releasing the
 * player, the open lyric/progress loops and the headset listener first. SettingsManager is
 * forgotten too unless [forgetSettings] is false, and opened again for this test's Application
 * unless [reopenSettings] is false (the next test's start opens it itself).
 */
fun forgetPlayback(forgetSettings: Boolean = true, reopenSettings: Boolean = true) {
    PlayerViewController.stopProgressUpdate()
    fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    (static(PlayController::class.java, "INSTANCE").get(null) as PlayController?)?.release()
    (static(PlayerPanel::class.java, "headsetManager").get(null) as HeadsetManager?)?.unregister()
    static(PlayerPanel::class.java, "headsetManager").set(null, null)
    static(PlayerPanel::class.java, "isHeadsetManagerInitialized").setBoolean(null, false)
    for ((type, name) in listOf(PlayController::class.java to "INSTANCE", QueueManager::class.java to "INSTANCE",
            QualityManager::class.java to "INSTANCE", MusicDiskCache::class.java to "instance", ImageCacheManager::class.java to "instance")) {
        static(type, name).set(null, null)
    }
    if (forgetSettings) {
        static(SettingsManager::class.java, "prefs").set(null, null)
        if (reopenSettings) SettingsManager.initialize(app)
    }
}
