/*
 * Lays out three screens in a 360×720 dp window and checks their geometry: the QR scanner's frame
 * and bars, the notification panel opened from the home screen after a stored login, and the
 * notification test screen's scrolling log. isInside compares views by ancestry, and the window
 * helpers compare them by position in the window. idle() runs the main looper for a span of looper
 * time, so layouts and posted work settle before each check.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.notify.NotifyFragment
import com.jaltaria.rcloud.notify.NotifyTestActivity
import com.jaltaria.rcloud.toolkit.qrtik.DimensionalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The QR scan screen, the notification panel and the notification test screen in a phone-sized window. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ScanAndNotifyScreensTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * Clears user managers left by earlier tests, which run in the same process.
     */
    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms and runs everything due in that time; 300 ms by
     * default.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Y of the view's top-left corner in window coordinates; windowLeft gives the X.
     */
    private fun View.windowTop() = IntArray(2).also { getLocationInWindow(it) }[1]
    private fun View.windowLeft() = IntArray(2).also { getLocationInWindow(it) }[0]
    private fun View.windowBottom() = windowTop() + height

    /**
     * Strict ancestry up the parent chain: a view is not inside itself, and the walk stops at a
     * parent that is not a View.
     */
    private fun View.isInside(ancestor: View): Boolean = parent === ancestor || (parent as? View)?.isInside(ancestor) == true

    @Test
    fun scanScreenFramesTheMiddleOfThePreviewBetweenItsBars() {
        val scan = Robolectric.buildActivity(DimensionalActivity::class.java, Intent(app, DimensionalActivity::class.java)).setup().get()
        idle()
        val preview = scan.findViewById<ViewGroup>(R.id.camera_preview)
        val root = preview.parent as View
        // The camera preview fills its parent in both directions.
        assertEquals(root.width, preview.width)
        assertEquals(root.height, preview.height)

        // decodeFrame reads the centred 70% x 50% of each frame: the frame marks that part.
        val frame = scan.findViewById<View>(R.id.scan_container)
        // 70% of the width and 50% of the height within 2 px; if the preview is 720 px wide, the
        // frame is 504 px wide and starts at 108 px.
        assertEquals(preview.width * 0.7, frame.width.toDouble(), 2.0)
        assertEquals(preview.height * 0.5, frame.height.toDouble(), 2.0)
        assertEquals((preview.width - frame.width) / 2.0, frame.windowLeft().toDouble(), 2.0)
        // Vertical centring is measured from the preview's own top, not from the window's top.
        assertEquals((preview.height - frame.height) / 2.0, (frame.windowTop() - preview.windowTop()).toDouble(), 2.0)
        assertSame(frame, scan.findViewById<View>(R.id.scaner).parent)
        // The scan line sits in the frame and spans its full height.
        assertEquals(frame.height, scan.findViewById<View>(R.id.scaner).height)

        val topBar = scan.findViewById<View>(R.id.top_bar)
        val bottom = scan.findViewById<View>(R.id.bottom_controls)
        // Close is in the top bar, which must end above the frame.
        assertTrue(scan.findViewById<View>(R.id.close).isInside(topBar) && topBar.windowBottom() <= frame.windowTop())
        assertTrue(scan.findViewById<View>(R.id.iv_album).isInside(scan.findViewById(R.id.album_card)))
        assertTrue(scan.findViewById<View>(R.id.iv_flashlight).isInside(scan.findViewById(R.id.flashlight_card)))
        assertTrue(scan.findViewById<View>(R.id.album_card).isInside(bottom) && scan.findViewById<View>(R.id.flashlight_card).isInside(bottom))
        // The bottom controls start below the frame and end exactly at the preview's bottom edge.
        assertTrue(bottom.windowTop() >= frame.windowBottom() && bottom.windowBottom() == preview.windowBottom())
        assertTrue(scan.findViewById<View>(R.id.iv_album).isShown && scan.findViewById<View>(R.id.iv_flashlight).isShown)

        val loading = scan.findViewById<View>(R.id.loading_overlay)
        // The loading overlay starts hidden but already holds its text and progress bar.
        assertFalse(loading.isShown)
        assertTrue(scan.findViewById<View>(R.id.tv_loading).isInside(loading) && scan.findViewById<View>(R.id.pb_loading).isInside(loading))

        scan.findViewById<View>(R.id.close).performClick()
        // Close finishes the activity.
        assertTrue(scan.isFinishing)
    }

    @Test
    fun notifyPanelFromHomeShowsItsTabsOverPagesThatTakeTheRest() {
        // isInitialized is a static flag (setBoolean on null); resetting it lets BottomCardManager
        // set up again for this test's activities.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        // commit() writes the login synchronously, before StartActivity starts.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(2000)
        // StartActivity asks for MainActivity during the two seconds of looper time; Robolectric
        // only records that intent, so the activity is built from it by hand.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()

        // iv_notify opens the notification panel, whose views are then looked up from the decor
        // view.
        main.findViewById<View>(R.id.iv_notify).performClick()
        idle(1000)
        val header = main.window.decorView.findViewById<View>(R.id.top_content)
        val tabs = main.window.decorView.findViewById<ViewGroup>(R.id.tagTabLayout)
        val pager = main.window.decorView.findViewById<ViewPager2>(R.id.viewPager)
        val close = main.window.decorView.findViewById<View>(R.id.end_close)
        // The tabs and the close button are both in the header and both shown.
        assertTrue(tabs.isInside(header) && close.isInside(header) && tabs.isShown && close.isShown)
        assertTrue(pager.windowTop() >= header.windowBottom())
        // The pager starts below the header and reaches the decor view's bottom, and the
        // NotifyFragment page must be as tall as the pager.
        assertEquals(main.window.decorView.height, pager.windowBottom())
        val page = main.supportFragmentManager.fragments.filterIsInstance<NotifyFragment>().single().requireView()
        assertEquals(pager.height, page.height)

        // The second tab: the tag row holds one view per tab.
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        idle()
        // Tapping the second tag moves the pager to index 1.
        assertEquals(1, pager.currentItem)

        close.performClick()
        idle(1000)
        // Close removes the panel, so its header is no longer attached to a window.
        assertFalse(header.isAttachedToWindow)
    }

    @Test
    fun notifyTestLogScrollsBelowItsButtons() {
        val screen = Robolectric.buildActivity(NotifyTestActivity::class.java, Intent(app, NotifyTestActivity::class.java)).setup().get()
        idle()
        val markGlobalRead = screen.findViewById<View>(R.id.btnMarkGlobalRead)
        // No one is logged in: each check only logs that the token is missing.
        repeat(20) { screen.findViewById<View>(R.id.btnHasNew).performClick() }
        idle()
        // tvResult's parent is the log's scrolling container.
        val log = screen.findViewById<View>(R.id.tvResult).parent as View
        // The last button stays shown above the log, and the log ends within the window.
        assertTrue(markGlobalRead.isShown && markGlobalRead.windowBottom() <= log.windowTop())
        assertTrue(log.windowBottom() <= screen.window.decorView.height)
        // After twenty entries the log has content below its visible part, so it can scroll down.
        assertTrue(log.canScrollVertically(1))
    }
}
