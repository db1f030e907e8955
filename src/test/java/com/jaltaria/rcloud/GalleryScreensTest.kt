/*
 * Opens PhotoGalleryActivity and VideoGalleryActivity directly under Robolectric in a 360 by 720
 * dp window. It checks their layout, folder switching and picking against a fake media store.
 * MediaStoreProvider is registered under MediaStore's authority before each test, so the
 * galleries' queries get 14 generated rows; perDay decides how the rows spread over days. The
 * galleries load off the main thread, so tests poll with waitFor, which advances the looper
 * between tries and throws when time runs out. Positions are compared in window coordinates
 * through the small View helpers.
 */
package com.jaltaria.rcloud

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.photoview.PhotoGalleryActivity
import com.jaltaria.rcloud.photoview.VideoGalleryActivity
import com.jaltaria.rcloud.photoview.ui.PhotoGalleryFragment
import com.jaltaria.rcloud.photoview.viewmodel.PhotoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The photo and video galleries (opened by explicit intent; in the app the profile's avatar panel
 * opens the photo one) in a phone-sized window, over a device media store holding 14 items in two
 * folders, added on three days.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class GalleryScreensTest {
    @get:Rule
    val standIn = StandIn()

    /** The device's media store: 14 photos or videos, even ones in "Camera", odd ones in "Screenshots". */
    class MediaStoreProvider : ContentProvider() {
        // A companion field is static, so one test's change would outlive it; deviceMedia resets
        // it before every test.
        companion object {
            /** How many items were added each day. */
            var perDay = 5
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // With no projection requested the cursor has only an _ID column.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
            // A folder query passes its bucket name as the only selection argument. With no
            // arguments, or more than one, singleOrNull gives null and every row is returned.
            val bucket = args?.singleOrNull()
            // DATE_ADDED is in seconds, so the clock is divided down from milliseconds.
            val now = System.currentTimeMillis() / 1000
            return MatrixCursor(columns).apply {
                for (i in 1..14) {
                    // Even ids go to Camera and odd ids to Screenshots, seven in each.
                    val folder = if (i % 2 == 0) "Camera" else "Screenshots"
                    if (bucket != null && bucket != folder) continue
                    addRow(columns.map<String, Any?> {
                        when (it) {
                            MediaStore.MediaColumns._ID -> i.toLong()
                            // Integer division groups ids into days. With perDay 5, ids 1 to 4 are
                            // today, 5 to 9 one day back, 10 to 14 two days back. With perDay 1
                            // each id is its own day, from one to fourteen days back.
                            MediaStore.MediaColumns.DATE_ADDED -> now - i / perDay * 86_400L
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> folder
                            MediaStore.MediaColumns.DISPLAY_NAME -> "item_$i"
                            // The same rows serve both galleries; only the uri decides between
                            // image and video.
                            MediaStore.MediaColumns.MIME_TYPE -> if (uri.toString().contains("video")) "video/mp4" else "image/png"
                            // 61 s per id, so id 1 lasts 61 000 ms, which the video grid shows as
                            // 1:01.
                            MediaStore.Video.VideoColumns.DURATION -> 61_000L * i
                            else -> 1
                        }
                    }.toTypedArray())
                }
            }
        }
        // Read-only store: nothing can be inserted, deleted or updated.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun deviceMedia() {
        MediaStoreProvider.perDay = 5
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The view models load on an IO thread and post back to the main looper. */
    private fun waitFor(what: () -> Boolean) {
        // At most 100 tries, each a 30 ms sleep plus 100 ms of looper time; this waitFor fails the
        // test itself rather than returning.
        for (i in 0 until 100) {
            if (what()) return
            Thread.sleep(30)
            idle()
        }
        throw AssertionError("timed out")
    }

    /**
     * Builds the activity with its default intent, with no extras, and lets posted work run.
     */
    private fun <A : Activity> open(type: Class<A>): A =
        Robolectric.buildActivity(type).setup().get().also { idle() }

    private fun View.windowTop() = IntArray(2).also { getLocationInWindow(it) }[1]
    private fun View.windowLeft() = IntArray(2).also { getLocationInWindow(it) }[0]
    private fun View.windowBottom() = windowTop() + height

    private fun Activity.windowHeight() = window.decorView.height

    @Test
    fun photoGridFillsTheScreenInThreeSquareColumnsAndCountsPicks() {
        val gallery = open(PhotoGalleryActivity::class.java)
        val grid = gallery.findViewById<RecyclerView>(R.id.rv_photo_groups)
        waitFor { grid.childCount > 3 }

        val first = grid.getChildAt(0)
        // Three columns: a cell is a third of the grid's width, within 8 px.
        assertEquals(grid.width / 3.0, first.width.toDouble(), 8.0)
        val photo = first.findViewById<View>(R.id.iv_photo)
        assertEquals(photo.width, photo.height)
        // Cells 0 and 2 share a row, and cell 3 starts at or below that row's bottom.
        assertEquals(first.windowTop(), grid.getChildAt(2).windowTop())
        assertTrue(grid.getChildAt(3).windowTop() >= first.windowBottom())

        // The selection circle sits in the photo's top-end corner; the bottom bar stays at the foot.
        val circle = first.findViewById<View>(R.id.card_select)
        // Right of the photo's middle and above its middle means the top-end corner.
        assertTrue(circle.windowLeft() > photo.windowLeft() + photo.width / 2 && circle.windowBottom() < photo.windowTop() + photo.height / 2)
        val next = gallery.findViewById<View>(R.id.btn_next)
        assertTrue(next.isShown && next.windowBottom() <= gallery.windowHeight() && grid.windowBottom() <= next.windowTop())
        assertFalse(gallery.findViewById<View>(R.id.progress_bar).isShown)

        // Picking the first cell numbers it 1 and updates the counter and size line.
        first.findViewById<View>(R.id.rl_select_container).performClick()
        idle(500)
        val picked = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_select_number)
        assertEquals("1", picked.text.toString())
        assertTrue(picked.isShown)
        assertEquals("1/6", gallery.findViewById<TextView>(R.id.count).text.toString())
        assertTrue(gallery.findViewById<View>(R.id.size).isShown)
        assertFalse(first.findViewById<View>(R.id.tv_content).isShown) // durations are for videos
    }

    @Test
    fun folderSelectorRisesFromTheFootAndSwitchesTheGrid() {
        val gallery = open(PhotoGalleryActivity::class.java)
        val grid = gallery.findViewById<RecyclerView>(R.id.rv_photo_groups)
        // All 14 rows show under the all-items entry 最近照片 before any folder is chosen.
        waitFor { grid.adapter!!.itemCount == 14 }
        assertEquals("最近照片", gallery.findViewById<TextView>(R.id.tv_current_folder).text.toString())
        // The selector shows the folders loaded so far (they are posted apart from the photos).
        val photos = gallery.supportFragmentManager.fragments.filterIsInstance<PhotoGalleryFragment>().single()
        // Three folders: the all-items entry plus the Camera and Screenshots buckets.
        waitFor { ViewModelProvider(photos)[PhotoViewModel::class.java].photoFolders.value?.size == 3 }

        gallery.findViewById<View>(R.id.folder_selector_card).performClick()
        idle(500)
        // Looked up from the decor view because the selector is shown over the activity's layout.
        val folders = gallery.window.decorView.findViewById<RecyclerView>(R.id.rv_folders)
        val rows = (0 until folders.childCount).map { folders.getChildAt(it) }
        assertEquals(listOf("最近照片", "Screenshots", "Camera"), rows.map { it.findViewById<TextView>(R.id.tv_folder_name).text.toString() })
        assertTrue(rows.all { it.findViewById<View>(R.id.tv_folder_name).isShown && it.windowBottom() <= gallery.windowHeight() })
        // Only the current all-items entry carries the tick.
        assertEquals(listOf(true, false, false), rows.map { it.findViewById<View>(R.id.iv_selected).isShown })
        // The list ends exactly at the window's foot, where the selector rises from.
        assertEquals(gallery.windowHeight(), folders.windowBottom())

        rows[1].performClick()
        idle(500)
        // Screenshots holds the seven odd ids.
        waitFor { grid.adapter!!.itemCount == 7 }
        assertEquals("Screenshots", gallery.findViewById<TextView>(R.id.tv_current_folder).text.toString())
        // Choosing a folder removes the selector from the window.
        assertFalse(folders.isAttachedToWindow)
    }

    @Test
    fun videoGalleryShowsEachDayOverItsGridWithDurations() {
        val gallery = open(VideoGalleryActivity::class.java)
        val groups = gallery.findViewById<RecyclerView>(R.id.rv_photo_groups)
        // Three day groups, from perDay 5.
        waitFor { groups.childCount == 3 }

        val today = groups.getChildAt(0)
        val date = today.findViewById<TextView>(R.id.tv_date)
        val videos = today.findViewById<RecyclerView>(R.id.rv_photos)
        assertEquals("今天", date.text.toString())
        assertTrue(date.windowBottom() <= videos.windowTop())
        // Today holds ids 1 to 4, so four videos.
        assertEquals(4, videos.childCount)
        val cell = videos.getChildAt(0)
        // Four columns in the video grid, within 8 px.
        assertEquals(videos.width / 4.0, cell.width.toDouble(), 8.0)
        // The third day's header starts inside the window.
        assertTrue(groups.getChildAt(2).windowTop() < gallery.windowHeight())

        val badge = cell.findViewById<View>(R.id.tv_content)
        assertTrue(badge.isShown && badge.windowBottom() <= cell.windowBottom())
        assertEquals("1:01", cell.findViewById<TextView>(R.id.tv_duration).text.toString())
        assertFalse(gallery.findViewById<View>(R.id.player_include).isShown)
    }

    @Test
    fun aVideoPickStaysWithItsDayWhenTheListScrollsAwayAndBack() {
        // One video per day gives 14 groups, enough to scroll the first one out of view.
        MediaStoreProvider.perDay = 1
        val gallery = open(VideoGalleryActivity::class.java)
        val groups = gallery.findViewById<RecyclerView>(R.id.rv_photo_groups)
        waitFor { groups.adapter!!.itemCount == 14 && groups.childCount > 0 }
        // The first video of a day's group; the !! fails if that group is not bound at the moment.
        fun video(day: Int) = groups.findViewHolderForAdapterPosition(day)!!.itemView.findViewById<RecyclerView>(R.id.rv_photos).getChildAt(0)

        video(0).findViewById<View>(R.id.rl_select_container).performClick()
        idle(500)
        // Scrolling far away and back rebinds day 0's holder, so the overlay must come from the
        // stored pick, not the old view.
        groups.scrollToPosition(13)
        idle(500)
        groups.scrollToPosition(0)
        idle(500)
        assertTrue(video(0).findViewById<View>(R.id.view_selected_overlay).isShown)
        video(1).findViewById<View>(R.id.rl_select_container).performClick()
        idle(500)
        // The second pick, on another day, makes the counter 2.
        assertEquals("2", gallery.findViewById<TextView>(R.id.count).text.toString())
    }
}
