package com.jaltaria.rcloud

import android.os.Looper
import com.jaltaria.rcloud.manager.LyricManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's own LyricManager fetches a lyric over https from music-api.example, which the
 * stand-in server answers from its catalogue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun lyricOfACatalogueSongComesFromTheStandIn() {
        // The first song in the stand-in's catalogue: key, cool_id, cloud_id, name, artist, album, duration.
        val song = File(System.getProperty("standin.dir"), "songs.tsv").readLines()
            .first { it.isNotBlank() && !it.startsWith("#") }.split('\t')
        var lyric: String? = null
        var answered = false
        LyricManager().getLyricWithFallback(RuntimeEnvironment.getApplication(), song[1], song[3], song[4], "cool") {
            lyric = it
            answered = true
        }
        repeat(300) {
            if (!answered) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertTrue("lyric: $lyric", lyric?.contains("[ti:${song[3]}]") == true)
    }
}
