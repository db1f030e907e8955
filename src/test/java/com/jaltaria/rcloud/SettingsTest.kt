/*
 * Robolectric tests that drive the settings panels end to end for a new user. Each test starts
 * MainActivity through start(), which also starts a StandIn and keeps it for @After. Taps, looper
 * idling and wall-clock sleeps move through the panels, and the results are checked in
 * SettingsManager, shared preferences, cached files, toasts, activity intents and view tints.
 * Static singletons (SettingsManager's prefs, the MusicDiskCache and ImageCacheManager instances,
 * BottomCardManager.isInitialized) are cleared through reflection before and after every test,
 * because each test gets a new Application in the same JVM. Rows are found by their first shown
 * text.
 */
package com.jaltaria.rcloud

import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.DisplayControlUtil
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceBlurView
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceSwitchItem
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.utils.MusicDownloader
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/**
 * The settings panel Home's settings icon opens, and the panels its rows open, for a new user
 * against the stand-in: the switches, cache expiry, data and storage, theme and colours, the bottom
 * bar, the refresh rate, the avatar, help and feedback, and the app update.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SettingsTest {
    private var standIn: StandIn? = null

    /**
     * SettingsManager and the two caches keep what the first Application gave them for the whole
     * JVM (one Application per process on a device): let this test's Application and the next
     * test's have their own.
     */
    private fun forgetSettingsAndCaches() {
        // prefs is static, so reflection sets it with a null receiver.
        SettingsManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        for (cache in listOf(MusicDiskCache::class.java, ImageCacheManager::class.java)) {
            cache.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @Before
    fun useThisAppsSettings() {
        forgetSettingsAndCaches()
        // Runs after the fields are cleared, so SettingsManager is bound to this test's
        // Application.
        SettingsManager.initialize(app)
    }

    @After
    fun closePanelsAndStop() {
        // Six dismissals cover more panels than any test here stacks: the deepest reach settings,
        // the profile info panel, the gallery and the crop.
        repeat(6) { TipsOverlayManager.dismiss(false) }
        idle()
        standIn?.stop()
        // Reset so the next test's MainActivity sets up the bottom bar again.
        BottomCardManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        forgetSettingsAndCaches()
    }

    /** A new user's MainActivity; with [newer] the stand-in also knows a newer app version. */
    private fun start(newer: Boolean = false): MainActivity {
        // Without newer, the StandIn gets no versions file; with it, the file holds the same two
        // rows as in SettingsPanelTest.
        val versions = if (!newer) null else File.createTempFile("versions", ".tsv").apply {
            deleteOnExit()
            writeText("android\t521\t26.1.0.6.1\t0\t26.1.0.0.0\t2026-01-06\t旧版\nandroid\t530\t26.1.0.7.0\t0\t26.1.0.0.0\t2026-02-01\t新版\n")
        }
        // The StandIn is stored before it starts, so @After can still stop it if a later step
        // throws.
        return StandIn(versions = versions).also { standIn = it; it.start() }.startAsNewUser().get()
    }

    /** The top-most panel over [this]. */
    private fun MainActivity.top(): View = (window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    /** The activity's own views, under its panels. */
    private fun MainActivity.content(): View = findViewById(android.R.id.content)

    /**
     * Returns the panel that the click put on top.
     */
    private fun MainActivity.openSettings(): View {
        findViewById<View>(R.id.iv_settings).performClick()
        idle()
        return top()
    }

    /**
     * Walks the tree depth first in child order and keeps only shown TextViews with text,
     * EditTexts included. A row with a title and a value gives [title, value], and image-only
     * views give nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (isShown && text.isNotEmpty()) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.list(id: Int): RecyclerView = findViewById(id)

    /**
     * Only the rows laid out now, which are not necessarily every adapter item.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    /**
     * first() throws NoSuchElementException when no row's first text equals the title.
     */
    private fun RecyclerView.row(title: String): View = rows().first { it.texts().firstOrNull() == title }

    private fun View.switch() = findViewById<TraceSwitchItem>(R.id.text_container).switchView

    /** Taps a row that opens a panel (a list takes one such tap per 300 ms of the wall clock). */
    private fun View.open() {
        // The 300 ms sleep is wall-clock time for the list's fast-click guard, and the one-second
        // idle lets the new panel open.
        Thread.sleep(300)
        findViewById<View>(R.id.text_container).performClick()
        idle(1000)
    }

    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Builds the pair anew on each call, so MiddleOut.requestLink runs once per use.
     */
    private fun songToCache() = "cool:228908" to MiddleOut.requestLink("media/audio/cool/228908/standard.wav")

    /** Caches a song as PlayController does for what it plays, and returns its file. */
    private fun cacheSong(): File = runBlocking {
        // runBlocking holds the test thread until the cache call has finished.
        val cache = MusicDiskCache.getInstance(app)
        // A failed download fails here, not at the !! below.
        assertTrue(cache.cacheSingle(mapOf(songToCache())) is MusicDiskCache.CacheResult.Success)
        cache.getCachedFile(songToCache().first)!!
    }

    @Test
    fun switchesAreStoredAndShownAgainAndTheSplashIsSkippedOnTheNextStart() {
        val main = start()
        // linkedMapOf keeps insertion order, so the values line up with the list of defaults on
        // the next lines.
        val stored = linkedMapOf(
            "启动App自动播歌" to { SettingsManager.isAutoPlayOnStart },
            "播放失败自动下一首" to { SettingsManager.isAutoNextOnFailureEnabled },
            "允许与其他应用播放" to { SettingsManager.isAllowOtherPlayEnabled },
            "播放页常亮" to { SettingsManager.isKeepScreenOn },
            "边听边存" to { SettingsManager.isSongCacheEnabled },
            "歌曲封面缓存" to { SettingsManager.isCoverCacheEnabled },
            "触觉反馈" to { SettingsManager.isHapticFeedbackEnabled },
            "关闭启动界面" to { SettingsManager.isSplashDisabled },
        )
        // The defaults are read before any click.
        val defaults = stored.mapValues { it.value() }
        // Auto-play on start and skipping the splash are off for a new user; the other six
        // switches are on.
        assertEquals(listOf(false, true, true, true, true, true, true, false), defaults.values.toList())
        // associateBy keys each row by its first text; a title that appears twice keeps only the
        // last row.
        fun rows(settings: View) = listOf(R.id.list_player, R.id.list_cache, R.id.list_preference)
            .flatMap { settings.list(it).rows() }.associateBy { it.texts().first() }

        for ((title, row) in rows(main.openSettings()).filterKeys { it in stored }) {
            row.performClick()
            idle()
            // Each click must flip the stored value, and the title names the failing switch.
            assertEquals(title, !defaults.getValue(title), stored.getValue(title)())
        }
        TipsOverlayManager.dismiss(false)
        idle()
        // A freshly opened panel reads the stored values, so every switch must show its flipped
        // state.
        for ((title, row) in rows(main.openSettings()).filterKeys { it in stored }) {
            assertEquals(title, !defaults.getValue(title), row.switch().isChecked())
        }

        // The next start from the launcher goes on to MainActivity without the splash.
        val splash = Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // With the splash disabled, StartActivity finishes at once and goes straight on to
        // MainActivity.
        assertTrue(splash.get().isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun hapticFeedbackSwitchStopsTheTapFeedback() {
        val main = start()
        var taps = 0
        // Every tap of the app asks HapticFeedbackHelper for its feedback.
        val tapped = object : View(main) {
            // Counts the feedback requests instead of producing any.
            override fun performHapticFeedback(feedbackConstant: Int, flags: Int): Boolean {
                taps++
                return true
            }
        }
        HapticFeedbackHelper.performKeyboardTap(tapped)
        // Feedback is on by default, so the first tap counts once.
        assertEquals(1, taps)
        main.openSettings().list(R.id.list_preference).row("触觉反馈").performClick()
        idle()
        HapticFeedbackHelper.performKeyboardTap(tapped)
        HapticFeedbackHelper.performLongPress(tapped)
        // With the switch off, neither the keyboard tap nor the long press reaches the view.
        assertEquals(1, taps)
    }

    @Test
    fun listCoverSwitchRestartsTheAppWhoseSongListsThenShowNumbers() {
        val main = start()
        main.openSettings().list(R.id.list_preference).row("列表显示封面").performClick()
        idle(100)
        // The toast comes first; the process is killed only after the further second of idling
        // below.
        assertEquals("1秒后重启生效", appToast())
        // The list-cover setting is already stored as off before the restart.
        assertFalse(SettingsManager.isShowListCoverEnabled)
        idle(1000)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        var restart: Intent? = null
        // Drains the started intents until StartActivity's. The !! throws if the queue runs out
        // first.
        while (restart?.component?.className != StartActivity::class.java.name) restart = shadowOf(app).nextStartedActivity!!

        Robolectric.buildActivity(StartActivity::class.java, restart).setup()
        idle(2000)
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val sections = again.findViewById<RecyclerView>(R.id.rv_home_sections)
        // Waits until the Home sections have loaded their first two rows.
        assertTrue(waitFor(30) { sections.childCount >= 2 })
        sections.scrollToPosition(4)
        idle()
        // Opens a song list from the first item of the section at adapter position 4.
        sections.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<RecyclerView>(R.id.rv_list).getChildAt(0).performClick()
        fun numbers() = again.window.decorView.allViews.filter { it.id == R.id.tv_number && it.isShown }.map { (it as TextView).text.toString() }.toList()
        // The lambda idles on each round, so the list's rows get laid out while it waits.
        assertTrue(waitFor { idle(100); numbers().isNotEmpty() })
        assertEquals("1", numbers().first())
        // With covers turned off, the rows show numbers and no cover images.
        assertTrue(again.window.decorView.allViews.none { it.id == R.id.card_image && it.isShown })
    }

    @Test
    fun cacheExpiryIsStoredAndSongsCachedLongerAgoGoOnTheNextStart() {
        val main = start()
        val song = cacheSong()
        val cache = main.openSettings().list(R.id.list_cache)
        cache.row("缓存过期时间").open()
        val times = main.top().list(R.id.rv_quality)
        // The six expiry choices, in order.
        assertEquals(listOf("永久", "30天", "60天", "90天", "120天", "180天"), times.rows().map { it.texts().single() })
        times.row("30天").performClick()
        idle()
        assertEquals("缓存过期时间已设置为30天", appToast())
        assertEquals(30, SettingsManager.cacheExpireTime)
        // The settings list underneath updates its summary text in place, without being reopened.
        assertEquals(listOf("缓存过期时间", "当前设置：30 天"), cache.row("缓存过期时间").texts())

        // Back-dates the file by 40 days, which is 3,456,000,000 ms. The L on 40 makes the product
        // a Long, because that value is larger than Int.MAX_VALUE (2,147,483,647).
        assertTrue(song.setLastModified(song.lastModified() - 40L * 24 * 3600 * 1000))
        // Clearing and recreating the singletons stands for the next start of the app.
        forgetSettingsAndCaches() // the next start
        SettingsManager.initialize(app)
        MusicDiskCache.getInstance(app)
        // Creating the cache instance removed the file, because 40 days is more than the 30-day
        // limit.
        assertFalse(song.exists())
    }

    @Test
    fun dataAndStorageShowsTheCachedSizesAndClearsEachCache() {
        val main = start()
        val song = cacheSong()
        runBlocking {
            // One cover goes into the image cache, and the song download's flow is collected to
            // its end.
            ImageCacheManager.getInstance(app).cacheImage(MiddleOut.requestLink("media/cover/cool/228908.png"), "cool", "228908")
            MusicDownloader.downloadMusic(app, "228911", "cool", "海风来信", "苏漫").collect {}
        }
        main.openSettings().list(R.id.list_cache).row("数据与存储").open()
        val usage = { main.top().list(R.id.list_view0).rows().map { it.texts() } }
        // The sizes arrive after the names, so the wait lasts until the first usage row has all
        // three texts.
        assertTrue(waitFor { usage().firstOrNull()?.size == 3 })
        // Each usage row gives a title, a count per source, and the sizes.
        assertEquals(listOf("歌曲缓存用量", "cool: 1, cloud: 0", "3.3MB + 0B"), usage()[0])
        assertEquals(listOf("封面缓存用量", "cool: 1, cloud: 0"), usage()[1].take(2))
        // Only the suffix of the cover size is checked.
        assertTrue(usage()[1][2].endsWith("B + 0B"))
        assertEquals(listOf("下载用量", "cool: 1, cloud: 0", "4.2MB + 0B"), usage()[2])

        val clear = main.top().list(R.id.list_view1)
        clear.row("清理歌曲缓存").tap(R.id.text_container)
        assertTrue(waitFor { appToast() == "歌曲缓存已清理" })
        // After clearing, the row resets to the empty-cache text and the cached song file is gone.
        assertTrue(waitFor { usage()[0] == listOf("歌曲缓存用量", "cool: 0, cloud: 0", "暂无缓存") })
        assertFalse(song.exists())
        clear.row("清理封面缓存").tap(R.id.text_container)
        assertTrue(waitFor { appToast() == "封面缓存已清理" })
        assertTrue(waitFor { usage()[1] == listOf("封面缓存用量", "cool: 0, cloud: 0", "暂无缓存") })
        clear.row("清理歌曲缓存").tap(R.id.text_container)
        // A second clear with nothing cached toasts a different message.
        assertTrue(waitFor { appToast() == "暂无缓存可清理" })
    }

    @Test
    fun themesAndAccentColoursAreStoredAndTheAppRetints() {
        val main = start()
        val settings = main.openSettings()
        val title = settings.findViewById<TextView>(R.id.tv_playlistTitle0)
        val homeIcon = main.content().findViewById<ImageView>(R.id.icon1) // the selected card's icon
        val omConfig = app.getSharedPreferences("om_config", Context.MODE_PRIVATE)
        settings.list(R.id.list_preference).row("主题与颜色").open()
        val theme = main.top()

        // Each theme button stores its own value under om_config's theme key: dim stores dark,
        // dark stores darker, light stores light.
        for ((button, stored) in listOf(R.id.btnThemeDim to "dark", R.id.btnThemeDark to "darker", R.id.btnThemeLight to "light")) {
            theme.tap(button)
            assertEquals(stored, omConfig.getString("theme", null))
        }
        theme.tap(R.id.btnThemeDim)
        // The settings panel opened before the change is retinted to the dim theme's title colour.
        assertEquals(Color.parseColor("#F2F2F2"), title.currentTextColor)

        val colours = theme.findViewById<ViewGroup>(R.id.colorListContainer)
        // The second swatch stores its colour as custom_primary and tints Home's icon right away.
        colours.getChildAt(1).tap(R.id.rl_content)
        assertEquals("#04B84B", omConfig.getString("custom_primary", null))
        assertEquals(Color.parseColor("#04B84B"), homeIcon.imageTintList!!.defaultColor)
        val spinner = LayoutInflater.from(main).inflate(R.layout.loading_dialog, null).findViewById<ProgressBar>(R.id.progress_loading)
        // A loading spinner inflated after the change also takes the new accent.
        assertEquals(Color.parseColor("#04B84B"), spinner.indeterminateTintList!!.defaultColor)

        colours.getChildAt(6).tap(R.id.rl_content)
        val picker = main.top()
        val wheel = picker.findViewById<View>(R.id.color_picker)
        val hex = picker.findViewById<EditText>(R.id.et_color)
        // The touch point sits on the hue ring, at 0.91 of half the wheel's shorter side. For
        // example, a 600 by 600 px wheel gives ring 273 and a touch at (573, 300), which is hue 0.
        val ring = minOf(wheel.width, wheel.height) / 2f * 0.91f // at three o'clock: hue 0
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.width / 2f + ring, wheel.height / 2f, 0))
        // The hex box follows the touched colour, so its hue reads 0.
        assertEquals(0f, FloatArray(3).also { Color.colorToHSV(Color.parseColor(hex.text.toString()), it) }[0])
        hex.setText("#123456")
        picker.tap(R.id.card_next)
        idle(1000)
        assertEquals("#123456", omConfig.getString("user_custom_color", null))
        assertEquals(Color.parseColor("#123456"), homeIcon.imageTintList!!.defaultColor)
        // The custom swatch then shows the chosen hex.
        assertEquals("#123456", colours.getChildAt(6).findViewById<TextView>(R.id.color_string).text.toString())

        colours.getChildAt(0).tap(R.id.rl_content) // the default colour: the theme's own
        // The first swatch drops the custom accent, and the icon takes the dim theme's own primary
        // colour.
        assertEquals(Color.parseColor("#3D8BFF"), homeIcon.imageTintList!!.defaultColor)
    }

    @Test
    fun aBadHexFromTheColourBoxNeverBecomesTheAccent() {
        val main = start()
        main.openSettings().list(R.id.list_preference).row("主题与颜色").open()
        main.top().findViewById<ViewGroup>(R.id.colorListContainer).getChildAt(6).tap(R.id.rl_content)
        // "#12" is too short to be a colour.
        main.top().findViewById<EditText>(R.id.et_color).setText("#12")
        main.top().tap(R.id.card_next)
        idle(1000)
        // Both the stored primary and Home's icon tint keep the accent the new user started with.
        assertEquals(Color.parseColor("#0266D6"), TraceColorManager.getColor("colorPrimary", 0))
        assertEquals(Color.parseColor("#0266D6"), main.content().findViewById<ImageView>(R.id.icon1).imageTintList!!.defaultColor)
    }

    @Test
    fun bottomBarPanelHidesAndSwapsCardsAndBlursTheMainBar() {
        val main = start()
        val settings = main.openSettings()
        settings.list(R.id.list_preference).row("自定义底部栏").open()
        val panel = main.top()
        val preview = panel.findViewById<View>(R.id.bottomBar)
        val bar = main.content().findViewById<View>(R.id.bottomBar)

        // Turning off the search switch hides card4 in the main bar and in the preview.
        panel.list(R.id.list_view).row("显示搜索").switch().performClick()
        idle()
        assertFalse(BottomCardManager.INSTANCE.isShowSearch)
        assertEquals(View.GONE, bar.findViewById<View>(R.id.card4).visibility)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.card4).visibility)

        // Lists the four cards by their position in their parent, which is the order on screen.
        fun order(of: View) = listOf(R.id.card1, R.id.card2, R.id.card3, R.id.card4).map { of.findViewById<View>(it) }
            .sortedBy { (it.parent as ViewGroup).indexOfChild(it) }.map { it.id }
        preview.tap(R.id.card1)
        preview.tap(R.id.card3)
        // Tapping card1 and then card3 swaps the two, so the main bar reads card3, card2, card1,
        // card4.
        assertEquals("2103", SettingsManager.getCardOrder())
        assertEquals(listOf(R.id.card3, R.id.card2, R.id.card1, R.id.card4), order(bar))
        // Opened again, the preview swaps from the stored order.
        TipsOverlayManager.dismiss(false)
        idle()
        settings.list(R.id.list_preference).row("自定义底部栏").open()
        // The reopened preview starts from the stored order, so swapping card1 and card2 turns
        // card3, card2, card1, card4 into card3, card1, card2, card4.
        main.top().findViewById<View>(R.id.bottomBar).run { tap(R.id.card1); tap(R.id.card2) }
        assertEquals("2013", SettingsManager.getCardOrder())
        assertEquals(listOf(R.id.card3, R.id.card1, R.id.card2, R.id.card4), order(bar))

        val blur = main.top().list(R.id.list_view_1)
        val blurView = bar.findViewById<TraceBlurView>(R.id.blurView1)
        // Turning blur on sets the blur view's overlay colour key and brings the radius row to
        // full opacity.
        blur.row("启用模糊效果").switch().performClick()
        idle()
        assertTrue(BottomCardManager.INSTANCE.isEnableBlur)
        assertEquals("blur_color", blurView.traceBlurOverlayColorKey)
        assertEquals(1f, blur.row("模糊半径").alpha)
        blur.row("模糊半径").tap(R.id.iv_plus)
        blur.row("缩放因子").tap(R.id.iv_minus)
        // One plus tap on the radius and one minus tap on the scale factor give these values.
        assertEquals(9f, BottomCardManager.INSTANCE.blurRadius)
        assertEquals(4f, BottomCardManager.INSTANCE.blurDownscaleFactor)
        assertEquals("9f", blur.row("模糊半径").findViewById<TextView>(R.id.tv_value).text.toString())

        blur.row("启用模糊效果").switch().performClick()
        idle()
        assertEquals("background_level2", blurView.traceBlurOverlayColorKey)
        // Turning blur off switches the overlay key back and dims the radius row to half opacity.
        assertEquals(0.5f, blur.row("模糊半径").alpha)
    }

    @Test
    fun refreshRateListOffersTheDisplaysRatesAndAppliesTheChosenOne() {
        // Robolectric's SDK 35 display shows apps no modes (a phone shows its rates): give it three
        // and save them as Application.onCreate does.
        val modes = listOf(120f, 90f, 60f).mapIndexed { i, hz ->
            ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1).setWidth(720).setHeight(1440).setRefreshRate(hz).build()
        }
        // The modes get ids 1, 2 and 3 in the order 120, 90 and 60 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *modes.toTypedArray())
        DisplayControlUtil.saveSupportedRefreshRates(app)
        val main = start()
        assertEquals(1, main.window.attributes.preferredDisplayModeId) // the highest, on the first start

        main.openSettings().list(R.id.list_preference).row("刷新率").open()
        val rates = main.top().list(R.id.list_player)
        // A row counts as checked when its check icon was made from check_circle.
        fun checked() = rates.rows().filter { shadowOf(it.findViewById<ImageView>(R.id.iv_check).drawable).createdFromResId == R.drawable.check_circle }
            .map { it.texts().single() }
        assertEquals(listOf("120Hz", "90Hz", "60Hz"), rates.rows().map { it.texts().single() })
        assertEquals(listOf("120Hz"), checked())
        rates.row("60Hz").performClick()
        idle()
        // Picking 60 Hz asks the window for mode 3 and saves 60.
        assertEquals(3, main.window.attributes.preferredDisplayModeId)
        assertEquals(60f, DisplayControlUtil.getSavedCurrentRefreshRate(app))
        assertEquals(listOf("60Hz"), checked())
    }

    /** One photo in the device's gallery, as MediaStore lists and serves it. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(MediaStore.Images.Media._ID)
            return MatrixCursor(columns).apply {
                if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) addRow(columns.map<String, Any?> {
                    when (it) {
                        MediaStore.Images.Media._ID -> 7L
                        MediaStore.Images.Media.DISPLAY_NAME -> "photo.png"
                        MediaStore.Images.Media.DATE_ADDED -> 1_767_000_000L
                        MediaStore.Images.Media.SIZE -> photo.length()
                        MediaStore.Images.Media.MIME_TYPE -> "image/png"
                        MediaStore.Images.Media.WIDTH -> 400
                        MediaStore.Images.Media.HEIGHT -> 300
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME -> "Camera"
                        MediaStore.Images.Media.DATA -> photo.path
                        else -> null
                    }
                }.toTypedArray())
            }
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Set by startWithAPhoto before the provider is registered; reading it earlier throws.
             */
            lateinit var photo: File
        }
    }

    /** A new user's MainActivity on a phone whose gallery holds one photo. */
    private fun startWithAPhoto(): MainActivity {
        Gallery.photo = File(app.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The provider is registered under the media authority, which MediaStore's URIs use.
        ShadowContentResolver.registerProviderInternal("media", Gallery())
        val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")
        // openInputStream on the photo's content Uri returns the file's bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { Gallery.photo.inputStream() }
        ShadowEnvironment.addExternalDir("sdcard") // a phone's shared storage
        return start()
    }

    @Test
    fun newAvatarAndBackgroundAreCroppedUploadedAndShownOnTheProfileTab() {
        val main = startWithAPhoto()
        main.openSettings().list(R.id.list_profile).row("修改个人信息").open()
        val info = main.top()
        val user = UserManager.getInstance(app)
        val uploaded = listOf(
            Triple("查看你的头像", "头像上传成功", R.id.user_avatar_just) to { user.avatar },
            Triple("查看你的背景图", "背景图上传成功", R.id.iv_background) to { user.background },
        ).associate { (how, stored) ->
            val (row, done, view) = how
            // Runs the avatar flow first and then the background flow. Each goes through the
            // gallery, the crop and the upload, and maps the target view's id to the stored URL.
            info.list(R.id.list_view2).row(row).performClick()
            idle(1000)
            val gallery = main.top()
            val photos = gallery.list(R.id.rv_photo_groups)
            // The gallery's photo list fills in asynchronously.
            assertTrue(waitFor { idle(100); photos.childCount > 0 })
            photos.getChildAt(0).tap(R.id.rl_select_container)
            assertEquals("1/1", gallery.findViewById<TextView>(R.id.count).text.toString())
            gallery.tap(R.id.btn_next)
            idle(1000)
            val crop = main.top()
            // The crop panel loads the picture asynchronously; Next is tapped only after it has a
            // drawable.
            assertTrue(waitFor { crop.findViewById<ImageView>(R.id.photo_view).drawable != null })
            crop.tap(R.id.btn_next)
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == done })
            idle(1000)
            // After the upload the crop panel closes and leaves the gallery on top, and closing
            // the gallery brings back the info panel.
            assertTrue(main.top() === gallery)
            gallery.tap(R.id.iv_close)
            idle(1000)
            assertTrue(main.top() === info)
            view to stored()!!
        }

        // Closes the info panel and then the settings panel, so Home's card3 can be tapped.
        TipsOverlayManager.dismiss(false)
        TipsOverlayManager.dismiss(false)
        main.content().findViewById<View>(R.id.card3).performClick()
        idle(1000)
        for ((view, url) in uploaded) {
            assertTrue(url, Regex("https://music-api.example/uploads/(avatar|background)/\\d+-\\d+.png").matches(url))
            val picture = main.content().findViewById<ImageView>(view)
            assertTrue(picture.isShown)
            // Glide keeps its request on the view under this tag, and the request's text names the
            // loaded model.
            assertTrue(picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("[model=$url,"))
        }
    }

    @Test
    fun withoutAllFilesAccessThePictureRowsAskForItFirst() {
        val main = startWithAPhoto()
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        main.openSettings().list(R.id.list_profile).row("修改个人信息").open()
        main.top().list(R.id.list_view2).row("查看你的头像").performClick()
        idle(1000)
        val ask = main.top()
        assertTrue(ask.texts().contains("更换头像需要完全存储访问权限，请前往设置开启"))
        ask.allViews.first { it is TextView && it.text == "去开启" }.performClick()
        idle(1000)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        // The button opens the system page for this package's all-files access.
        assertEquals("package:com.jaltaria.rcloud", intent.dataString)
    }

    @Test
    fun feedbackPanelOpensAndClosesBackToTheSettings() {
        val main = start()
        val settings = main.openSettings()
        settings.list(R.id.list_general).row("帮助与反馈").open()
        val feedback = main.top()
        assertEquals("帮助与反馈", feedback.findViewById<TextView>(R.id.tv_playlistTitle0).text.toString())
        feedback.tap(R.id.end_close)
        idle(1000)
        // The same settings panel instance is on top again.
        assertTrue(main.top() === settings)
    }

    @Test
    fun logOutRowShowsTheLogInScreenUntilAnotherAddressLogsIn() {
        val main = start()
        main.openSettings().list(R.id.list_profile).row("修改个人信息").open()
        main.top().list(R.id.list_view3).row("登出当前账号").performClick()
        idle(1000)
        // Logging out finishes MainActivity, clears the login and starts LoginActivity.
        assertTrue(main.isFinishing)
        assertFalse(UserManager.getInstance(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Going through the splash also leads to the login screen while nobody is logged in.
        assertEquals(LoginActivity::class.java.name, leaveSplash().component!!.className)

        standIn!!.startAsNewUser("second@example.com")
        waitFor { UserManager.getInstance(app).email == "second@example.com" } // stored when get_info answers, on another thread
        assertEquals("second@example.com", UserManager.getInstance(app).email)
        // Once another user is logged in, the splash leads to MainActivity again.
        assertEquals(MainActivity::class.java.name, leaveSplash().component!!.className)
    }

    @Test
    fun updatePanelDownloadsTheNewVersionAndHandsItToTheInstaller() {
        val main = start(newer = true)
        assertTrue(waitFor { main.findViewById<View>(R.id.new_update).visibility == View.VISIBLE })
        val version = main.openSettings().list(R.id.list_general).row("RCloud")
        // The version row shows the newer version before it is opened.
        assertEquals(listOf("RCloud", "发现新版本 26.1.0.7.0"), version.texts())
        version.open()
        val update = main.top()
        val button = update.findViewById<TextView>(R.id.tv_download_text)
        // The button reads "现在下载" once the update information has arrived.
        assertTrue(waitFor { button.text == "现在下载" })
        update.tap(R.id.btn_download)
        assertTrue(waitFor { button.text == "点击安装" })
        val progress = update.findViewById<TextView>(R.id.tv_download_progress).text.toString()
        // The progress text ends at 100% followed by a speed in B, KB or MB per second.
        assertTrue(progress, Regex("下载进度: 100% - [0-9.]+ (B|KB|MB)/s").matches(progress))
        val apk = File(app.getExternalFilesDir(null), "app_updates/RCloud_26.1.0.7.0.apk")
        // The downloaded file is a zip whose version.txt names the new version and the number 530.
        ZipFile(apk).use { assertTrue(it.getInputStream(it.getEntry("version.txt")).reader().readText().contains("26.1.0.7.0 (530)")) }

        // The same button then installs.
        update.tap(R.id.btn_download) // installing unknown apps not allowed yet: its setting opens
        val allow = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:com.jaltaria.rcloud", allow.dataString)
        // With installs from this app allowed, the next tap starts the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        update.tap(R.id.btn_download)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer may read the file through the Uri, and the bytes it reads equal the
        // downloaded file's.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }.contentEquals(apk.readBytes()))
    }

    @Test
    fun versionRowWithoutANewVersionToastsThatThereIsNone() {
        val main = start()
        val settings = main.openSettings()
        settings.list(R.id.list_general).row("RCloud").open()
        assertEquals("没有可用更新", appToast())
        // Without a newer version only a toast appears, and the settings panel stays on top.
        assertTrue(main.top() === settings)
    }
}
