/*
 * Robolectric tests that open the settings panels in a 360 by 720 dp phone window and check their
 * geometry: every checked view is drawn whole inside the window, scroll views start under the
 * header and reach the window's foot, and scrolling to the end shows a list's last row. Every test
 * first calls startMain, which marks the user as logged in, runs StartActivity and builds
 * MainActivity from the intent it starts. After that, panel(), find(), top() and bottom() read the
 * top-most panel in window pixels. After every click the main looper is advanced with idle, so
 * posted and delayed UI work has run before anything is measured.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.overlay.TipsOverlay
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.PhotoDialogs
import com.jaltaria.rcloud.photoview.PhotoViewerOverlay
import com.jaltaria.rcloud.photoview.model.Photo
import java.io.File
import java.time.Duration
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
import org.robolectric.annotation.Config

/**
 * The settings panel Home's settings icon opens, the panels its rows open, and the photo crop and
 * preview panels, in a phone-sized window: each shows its content inside the window, and lists
 * longer than the window scroll. The stand-in knows a newer version, so the version row offers it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SettingsPanelTest {
    /**
     * The versions file holds two android rows separated by tabs; the update test below expects
     * the first row's version as the current one, the second row's 26.1.0.7.0 as the newer one,
     * and the second row's last column as the update text.
     */
    @get:Rule
    val standIn = StandIn(versions = File.createTempFile("versions", ".tsv").apply {
        // The file is deleted only when the JVM exits, and each test gets a new instance of this
        // class and so its own file.
        deleteOnExit()
        writeText("android\t521\t26.1.0.6.1\t0\t26.1.0.0.0\t2026-01-06\t旧版\nandroid\t530\t26.1.0.7.0\t0\t26.1.0.0.0\t2026-02-01\t新版\n")
    })

    @Before
    fun forgetEarlierTestsUsers() = forgetUserManagers()

    /**
     * A getter rather than a stored value, so each use reads the Application that Robolectric set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by startMain. Every test calls startMain first, because the helpers below read main
     * and throw UninitializedPropertyAccessException before it is set.
     */
    private lateinit var main: MainActivity

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task that falls
     * due on the way; the default is one second.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun startMain() {
        // isInitialized is a static field that would keep its value from an earlier test in the
        // same JVM. Resetting it through reflection lets this test's MainActivity set up the
        // bottom bar again.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        // commit() writes at once, so StartActivity already reads the logged-in flag and the token
        // when it is created on the next line.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user_token", "token-1").commit()
        // StartActivity is launched as the launcher would; idle(2000) then gives it time to start
        // MainActivity.
        Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle(2000)
        // nextStartedActivity hands over the intent StartActivity started, so MainActivity is
        // created with whatever that intent carries.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
    }

    /** Lets the stand-in's answers arrive. */
    private fun waitFor(done: () -> Boolean) {
        // At most 200 rounds, each sleeping 50 ms of wall clock and then idling 50 ms of looper
        // time, so about ten seconds of each. Sleeping lets background threads answer, and idling
        // delivers what they post to the main thread. On timeout it returns silently, and the
        // caller's next assertion reports the failure.
        for (i in 0 until 200) {
            if (done()) return
            Thread.sleep(50)
            idle(50)
        }
    }

    private fun openSettings() {
        main.findViewById<View>(R.id.iv_settings).performClick()
        idle()
    }

    /** The top-most panel. */
    private fun panel(): TipsOverlay = (main.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) as TipsOverlay }

    /**
     * Searches only the top-most panel, so an id that several stacked panels share, such as
     * tv_playlistTitle0, resolves to the newest one.
     */
    private fun <T : View> find(id: Int): T = panel().findViewById(id)

    /** Shown whole, inside the window. */
    private fun assertWhole(view: View) {
        // getGlobalVisibleRect returns false when no part of the view is visible. Otherwise it
        // fills rect with the clipped visible area in window coordinates.
        val rect = Rect()
        val decor = main.window.decorView
        assertTrue("$view not shown", view.isShown && view.getGlobalVisibleRect(rect))
        // The visible area matches the full size only when nothing clips the view. For example, a
        // 100 by 40 row half hidden by a scroll edge gives 100 by 20 and fails here.
        assertEquals("$view cut off", view.width to view.height, rect.width() to rect.height())
        assertTrue("$view outside the window", Rect(0, 0, decor.width, decor.height).contains(rect))
    }

    /**
     * getLocationInWindow writes x and y into the array; index 1 is the top edge in window pixels.
     */
    private fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

    private fun bottom(view: View) = top(view) + view.height

    /**
     * The scroll view holding [list] starts below the panel's header and reaches the window's foot;
     * scrolled to its end it shows the list's last row whole.
     */
    private fun assertScrollsToLastRow(header: View, list: RecyclerView) {
        // Climbs from the list to its nearest NestedScrollView ancestor. The climb stops at the
        // panel itself or at a parent that is not a View, so without such an ancestor it ends on
        // the panel's direct child.
        var scroll: View = list
        while (scroll !is NestedScrollView && scroll.parent is View && scroll.parent !is TipsOverlay) {
            scroll = scroll.parent as View
        }
        assertTrue(top(scroll) >= bottom(header))
        // The scroll view must end exactly at the window's foot, neither short of it nor running
        // past it.
        assertEquals(main.window.decorView.height, bottom(scroll))
        // The 100000 px request is far beyond any content here. NestedScrollView clamps it to its
        // largest offset, which lands on the end.
        scroll.scrollBy(0, 100_000)
        idle()
        // Every adapter item is a laid-out child only when the list takes its full height inside
        // the scroll view instead of recycling rows.
        assertEquals(list.adapter!!.itemCount, list.childCount)
        assertWhole(list.getChildAt(list.childCount - 1))
    }

    /** Taps the row of a settings list that is titled [title]. */
    private fun tapRow(list: RecyclerView, title: String) {
        // A list takes one tap per 300 ms of the wall clock (SettingsAdapter.isFastClick).
        Thread.sleep(300)
        // Matches rows among the laid-out children by the start of their contentDescription.
        // single() throws when no row matches or when more than one does.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.contentDescription?.startsWith(title) == true }
        // The tap goes to the row's text_container child.
        row.findViewById<View>(R.id.text_container).performClick()
        idle()
    }

    private fun close() {
        // Closes the top-most panel; idle(400) lets its removal finish before the next tap.
        TipsOverlayManager.dismiss(false)
        idle(400)
    }

    @Test
    fun settingsListsShowUnderTheHeaderAndScrollToTheVersionRow() {
        startMain()
        openSettings()
        assertWhole(find(R.id.end_close))
        // The title text is also checked, so this must be the settings panel and not another panel
        // on top.
        assertWhole(find<TextView>(R.id.tv_playlistTitle0).also { assertEquals("设置", it.text) })
        // The five lists of the settings panel, from top to bottom.
        val lists = listOf(R.id.list_player, R.id.list_cache, R.id.list_preference, R.id.list_profile, R.id.list_general)
            .map { find<RecyclerView>(it) }
        assertWhole(lists.first().getChildAt(0))
        // The scroll container two levels above the first list can still scroll down, so the
        // content is taller than the window.
        assertTrue(lists.first().parent.parent.let { (it as View).canScrollVertically(1) })
        assertScrollsToLastRow(find(R.id.top_content), lists.last())
        // Index 3 of the last list is the version row, whose description starts with the app's
        // name.
        assertTrue(lists.last().getChildAt(3).contentDescription.startsWith("RCloud"))
    }

    @Test
    fun rowsOpenPanelsThatFillTheWindow() {
        startMain()
        openSettings()
        val cache = find<RecyclerView>(R.id.list_cache)
        val preference = find<RecyclerView>(R.id.list_preference)
        val profile = find<RecyclerView>(R.id.list_profile)
        val general = find<RecyclerView>(R.id.list_general)

        // Each row's panel is checked and then closed, so the next tapRow finds the settings lists
        // on top again.
        tapRow(cache, "数据与存储")
        assertEquals("数据与存储", find<TextView>(R.id.tv_playlistTitle0).text)
        assertScrollsToLastRow(find(R.id.top_content), find(R.id.list_view1))
        close()

        tapRow(preference, "自定义底部栏")
        val bottomBar = find<View>(R.id.bottomBar)
        assertWhole(bottomBar)
        assertWhole(find<RecyclerView>(R.id.list_view).getChildAt(0))
        val sliders = find<RecyclerView>(R.id.list_view_1)
        // The sliders' scroll container ends at or above the top of the bottom-bar preview, so the
        // preview never covers a slider.
        assertTrue(bottom(sliders.parent.parent as View) <= top(bottomBar))
        (sliders.parent.parent as View).scrollBy(0, 100_000)
        idle()
        // All three slider rows are laid out once the container is scrolled to its end.
        assertEquals(3, sliders.childCount)
        assertWhole(sliders.getChildAt(2).findViewById(R.id.iv_plus))
        close()

        tapRow(preference, "刷新率")
        val rates = find<RecyclerView>(R.id.list_player)
        // The refresh-rate list starts right at the header's bottom edge and ends at the window's
        // foot.
        assertEquals(bottom(find(R.id.top_content)), top(rates))
        assertEquals(main.window.decorView.height, bottom(rates))
        close()

        tapRow(profile, "修改个人信息")
        assertScrollsToLastRow(find(R.id.top_content), find(R.id.list_view3))
        close()

        tapRow(general, "帮助与反馈")
        assertWhole(find<TextView>(R.id.tv_playlistTitle0).also { assertEquals("帮助与反馈", it.text) })
        assertWhole(find(R.id.end_close))
    }

    @Test
    fun themePanelShowsItsColoursAndTheCustomColourOpensThePicker() {
        startMain()
        openSettings()
        tapRow(find(R.id.list_preference), "主题与颜色")
        for (button in listOf(R.id.btnThemeLight, R.id.btnThemeDim, R.id.btnThemeDark, R.id.btnThemeSystem)) {
            assertWhole(find(button))
        }
        assertWhole(find(R.id.themeSegmentIndicator))
        val colours = find<ViewGroup>(R.id.colorListContainer)
        // Seven colour swatches; the seventh, at index 6, is the custom colour.
        assertEquals(7, colours.childCount)
        val custom = colours.getChildAt(6)
        assertWhole(custom)
        assertEquals("自定义", custom.findViewById<TextView>(R.id.color_name).text)

        custom.findViewById<View>(R.id.rl_content).performClick()
        idle()
        for (id in listOf(R.id.color_picker, R.id.color_display, R.id.et_color, R.id.card_next)) {
            assertWhole(find(id))
        }
        // The picker panel's second child reaches the window's foot.
        assertEquals(main.window.decorView.height, bottom(panel().getChildAt(1)))
        // The colour wheel starts below the top third of the window.
        assertTrue(top(find(R.id.color_picker)) > main.window.decorView.height / 3)
    }

    @Test
    fun versionRowOpensTheUpdatePanelWithItsDownloadButton() {
        startMain()
        // Waits until Home shows its update badge, which the version check against the StandIn's
        // newer row turns on.
        waitFor { main.findViewById<View>(R.id.new_update).visibility == View.VISIBLE }
        openSettings()
        tapRow(find(R.id.list_general), "RCloud")
        // The download button's text stays empty until the update panel has its answer.
        waitFor { find<TextView>(R.id.tv_download_text).text.isNotEmpty() }
        // The update text is the current version, an arrow, the newer version, a blank line, and
        // then the last column of the newer row.
        assertEquals("26.1.0.6.1 -> 26.1.0.7.0\n\n新版", find<TextView>(R.id.tv_update_content).text.toString())
        assertWhole(find(R.id.tv_update_content))
        assertEquals("现在下载", find<TextView>(R.id.tv_download_text).text)
        assertWhole(find(R.id.btn_download))
        // The progress line stays hidden until a download starts.
        assertEquals(View.GONE, find<View>(R.id.tv_download_progress).visibility)
    }

    /**
     * A 400 by 300 solid red PNG in the cache directory, given as a file Uri. Each call overwrites
     * the same file.
     */
    private fun photo(): Uri {
        val file = File(app.cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun avatarCropFrameIsASquareInThePhotoAboveItsButtons() {
        startMain()
        // As GalleryPanel opens it for an avatar (upload type 1).
        PhotoDialogs.showPhotoCut(main, photo(), 1, 1, 1)
        idle()
        val frame = find<View>(R.id.crop_frame)
        val photoView = find<View>(R.id.photo_view)
        val bar = find<View>(R.id.bottom_bar)
        // The crop frame is square even though the photo is wider than it is tall.
        assertEquals(frame.width, frame.height)
        assertWhole(frame)
        assertTrue(bottom(frame) <= top(bar) && bottom(photoView) <= top(bar))
        // The frame's visible area lies inside the photo's visible area, so the crop never reaches
        // past the picture.
        assertTrue(Rect().also { photoView.getGlobalVisibleRect(it) }.contains(Rect().also { frame.getGlobalVisibleRect(it) }))
        // The button bar sits at the window's foot, and the frame and the photo both end above it.
        assertEquals(main.window.decorView.height, bottom(bar))
        assertWhole(find(R.id.iv_end))
        assertWhole(find(R.id.btn_next))
    }

    @Test
    fun photoPreviewBarsShowOverThePhotoAndTheSelectionNumberAfterPicking() {
        startMain()
        var picked: Set<Long>? = null
        // The photo's id is 7; the callback receives the set of picked ids.
        PhotoViewerOverlay.show(main, listOf(Photo(7, photo(), "photo.png", 0, 1, "image/png", 400, 300)), 0, onSelectionChanged = { picked = it })
        idle()
        val pager = find<View>(R.id.pager)
        assertEquals(main.window.decorView.height, pager.height)
        assertWhole(find(R.id.btn_back))
        // The badge and the selection number stay hidden until a photo is picked.
        assertEquals(View.GONE, find<View>(R.id.badge).visibility)
        assertEquals(View.GONE, find<View>(R.id.tv_select_number).visibility)

        find<View>(R.id.rl_select_container).performClick()
        idle()
        val number = find<TextView>(R.id.tv_select_number)
        // The first picked photo is numbered 1.
        assertEquals("1", number.text)
        assertWhole(number)
        assertWhole(find(R.id.btn_confirm))
        find<View>(R.id.btn_confirm).performClick()
        // No idle comes between the click and this check, so the callback runs synchronously
        // inside the confirm click.
        assertEquals(setOf(7L), picked)
    }
}
