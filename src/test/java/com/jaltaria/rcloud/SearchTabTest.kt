/*
 * Exercises the Search tab in one MainActivity started as a new user. Typing fills rv_content with
 * KeywordAdapter suggestions, a search swaps in a UnifyAdapter of results, and the history
 * FlowLayout shows past keywords once the search layout is shut. The helpers read that one list in
 * both modes: rows() for suggestions, results() for songs. awaitReplies() lets the fragment's HTTP
 * calls finish without running the main thread, so a test can choose whether an answer's UI work
 * lands before or after a user action. SearchManager, QueueManager and PlayController keep static
 * INSTANCE objects in the JVM, so they are dropped before and after each test.
 */
package com.jaltaria.rcloud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.adapter.KeywordAdapter
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.fragment.search.SearchFragment
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SearchManager
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.FlowLayout
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.toolkit.qrtik.DimensionalActivity
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The Search tab, from the launcher as a new user against the stand-in's catalogue
 * (stubs/server/songs.tsv): suggestions, searching both sources, history, playing a result, scan.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SearchTabTest {
    /**
     * Serves the catalogue, and a test can stop it to make the server unreachable.
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * Replaced in one test by a second MainActivity built after a restart.
     */
    private lateinit var main: MainActivity

    @Before
    fun openSearchTab() {
        // Dropped before the app starts, so it builds fresh managers.
        forgetSingletons()
        main = standIn.startAsNewUser().get()
        tap(R.id.card4)
    }

    /** Panels, the player and the search/queue managers outlive the activity here (one JVM). */
    @After
    fun closeUp() {
        // Dismissed three times with a looper run after each, before the player is released and
        // the singletons dropped.
        repeat(3) { TipsOverlayManager.dismiss(false); idle() }
        PlayController.getInstance(app).release()
        forgetSingletons()
    }

    @Test
    fun typingShowsSuggestionsAndDropsOneForTextSinceChanged() {
        tap(R.id.open_search_layout)
        type("Nora")
        // The suggestions for Nora are just Nora Vale.
        assertTrue(waitFor { rows() == listOf("Nora Vale") })

        type("林")
        awaitReplies() // the reply for "林" waits on the main thread...
        tap(R.id.iv_clear_edit) // ...while the field is cleared
        // The answer for 林 ran after the field was cleared, and its suggestions must not come
        // back.
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun searchRunsFromTheButtonTheImeEnterASuggestionAndAHistoryChip() {
        tap(R.id.open_search_layout)
        type("林间")
        assertTrue(waitFor { rows().contains("林间乐队") })
        // Tapping the suggestion 林间乐队 searches for it and brings its three songs.
        list().getChildAt(rows().indexOf("林间乐队")).performClick()
        assertTrue(waitFor { results() == listOf("晨光小路", "旧街灯", "晚安，城市") })
        // Read again after every request has answered, so no late suggestion answer replaced the
        // results.
        assertEquals(listOf("晨光小路", "旧街灯", "晚安，城市"), settledResults())

        typeAndAwaitSuggestions("Nora")
        // The keyboard's search action also searches.
        edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitFor { results() == listOf("Midnight Tram", "Golden Hour") })

        typeAndAwaitSuggestions("Quiet")
        // An Enter key-down on the field also searches.
        edit().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(waitFor { results() == listOf("Paper Lanterns", "Northbound") })

        typeAndAwaitSuggestions("山谷")
        tap(R.id.start_search)
        assertTrue(waitFor { results() == listOf("山谷回声") })

        tap(R.id.shut_search_layout)
        // History is newest first and keeps the tapped suggestion 林间乐队, not the typed 林间.
        assertTrue(waitFor { chips() == listOf("山谷", "Quiet", "Nora", "林间乐队") })
        // A chip puts its word in the box and searches again.
        tapChip("Nora")
        assertEquals("Nora", edit().text.toString())
        assertTrue(waitFor { results() == listOf("Midnight Tram", "Golden Hour") })
        assertEquals(listOf("Midnight Tram", "Golden Hour"), settledResults())
    }

    @Test
    fun switchingTheSourceSearchesTheOtherCatalogueAndIsKept() {
        tap(R.id.open_search_layout)
        searchFor("Nora")
        assertTrue(waitFor { results() == listOf("Midnight Tram", "Golden Hour") })
        // The default source gives only CoolmeMediaItem results.
        assertTrue(fragment().items().all { it is UnifyItem.CoolmeMediaItem })

        tap(R.id.cloud_type)
        tap(R.id.shut_search_layout)
        tap(R.id.open_search_layout) // the search layout reopens with the keyword: searched again
        assertTrue(waitFor { fragment().items().let { it.size == 2 && it.all { i -> i is UnifyItem.CloudMediaItem } } })
        // Cloud results are checked by DC_TARGETID, in answer order.
        assertEquals(listOf(2100498822L, 2100498851L), fragment().items().map { (it as UnifyItem.CloudMediaItem).cloudMusicItem.DC_TARGETID })
        // The chosen source is stored in search_prefs under search_type.
        assertEquals("cloud", app.getSharedPreferences("search_prefs", Context.MODE_PRIVATE).getString("search_type", null))

        // A later start searches the chosen source.
        main = Robolectric.buildActivity(MainActivity::class.java, leaveSplash()).setup().get()
        idle()
        tap(R.id.card4)
        tap(R.id.open_search_layout)
        searchFor("Golden")
        // Golden in the cloud catalogue gives only Golden Hour as a cloud item; a Coolme item
        // would map to null and fail.
        assertTrue(waitFor { fragment().items().map { (it as? UnifyItem.CloudMediaItem)?.cloudMusicItem?.NAME } == listOf("Golden Hour") })
    }

    @Test
    fun historyShowsFiveOrThirtyAndClearsOnlyWhenConfirmed() {
        val history = SearchManager.getInstance(app)
        // Each save is awaited through its callback before the next starts, so the 30 keywords are
        // stored in order.
        for (i in 1..30) CountDownLatch(1).also { saved -> history.saveSearchKeyword("旧词$i") { saved.countDown() } }.await()
        tap(R.id.open_search_layout)
        searchFor("月台")
        assertTrue(waitFor { results() == listOf("月台", "星河电台") })
        tap(R.id.shut_search_layout)
        // Collapsed: the newest keyword, four more and the expand chip 展开全部, six chips in all.
        assertTrue(waitFor { chips() == listOf("月台", "旧词30", "旧词29", "旧词28", "旧词27", "展开全部") })

        tapChip("展开全部")
        // Expanded: 月台 and 旧词30 down to 旧词2, 30 keywords, then 收起; 旧词1, the oldest of the 31
        // saved, is not shown.
        assertEquals(listOf("月台") + (30 downTo 2).map { "旧词$it" } + "收起", chips())
        tapChip("收起")
        // Collapsing goes back to six chips.
        assertEquals(6, chips().size)

        tap(R.id.delete_search_log)
        // Cancelling the confirm dialog keeps the history.
        main.topPanel().findViewById<View>(R.id.one_cancel_button).performClick()
        idle()
        assertEquals(6, chips().size)

        tap(R.id.delete_search_log)
        // The dialog asks to confirm that clearing cannot be undone.
        assertEquals("确定要清空所有搜索历史记录吗？\n此操作后不可逆", main.topPanel().findViewById<TextView>(R.id.messageText).text.toString())
        main.topPanel().findViewById<View>(R.id.one_confirm_button).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "搜索历史已清空" })
        // With no history, delete_layout is hidden, which chips() reads as an empty list.
        assertEquals(View.GONE, main.findViewById<View>(R.id.delete_layout).visibility)

        tap(R.id.open_search_layout)
        searchFor("纸飞机")
        assertTrue(waitFor { results() == listOf("纸飞机") })
        tap(R.id.shut_search_layout)
        // After the clear, a new search starts the history again with one chip.
        assertTrue(waitFor { chips() == listOf("纸飞机") })
    }

    @Test
    fun aResultPlaysQueuesNextAndOpensItsPanel() {
        tap(R.id.open_search_layout)
        searchFor("林间")
        assertTrue(waitFor { results() == listOf("晨光小路", "旧街灯", "晚安，城市") })
        idle()

        list().getChildAt(0).performClick()
        // Playing the first result queues the whole result list in its order.
        assertTrue(waitFor { savedQueueIds() == listOf("228908", "228915", "228944") })
        // The first entry of the current-track file names song 228908 from route cool.
        val playing = JSONArray(File(app.filesDir, ".RCLOUD_DATA/current_audio.json").readText()).getJSONObject(0)
        assertEquals(listOf("228908", "cool", "晨光小路"), listOf(playing["song_id"], playing["song_route"], playing["song_name"]))
        val url = PlayController.getInstance(app).currentMediaItem.let { item -> waitFor { item.value != null }; item.value?.localConfiguration?.uri.toString() }
        // The media item's URL carries the song id and the route, with a level made of word
        // characters.
        assertTrue(url, url.matches(Regex("https://music-api\\.example/polymeric/nmobi\\?muid=228908&level=\\w+&op=cool&status=302")))

        idle(400) // taps closer than 300 ms apart count as one
        list().getChildAt(2).findViewById<View>(R.id.icon_play).performClick()
        // Play-next on the third result (228944) moves it right after the playing song.
        assertTrue(waitFor { savedQueueIds() == listOf("228908", "228944", "228915") })
        assertTrue(waitFor { appToast() == "成功添加到下一首播放" })

        list().getChildAt(1).findViewById<View>(R.id.icon_more).performClick()
        idle()
        // More on the second row opens the song panel for 旧街灯.
        assertEquals("旧街灯", main.topPanel().findViewById<TextView>(R.id.tv_music_name).text.toString())
    }

    @Test
    fun scanIconOpensTheScanner() {
        tap(R.id.open_scan)
        // The scanner is only requested by intent, which Robolectric records.
        assertEquals(DimensionalActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun noMatchEmptiesTheListAndAnUnreachableServerShowsItsToast() {
        tap(R.id.open_search_layout)
        searchFor("Nora")
        assertTrue(waitFor { results() == listOf("Midnight Tram", "Golden Hour") })
        searchFor("没有这首歌")
        assertTrue(waitFor { results() == emptyList<String>() })

        // With the server stopped, the next search fails at the network.
        standIn.stop()
        searchFor("Nora")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "搜索失败" })
        // The loading overlay is hidden again after the failure.
        assertEquals(View.GONE, main.findViewById<View>(R.id.loading_overlay).visibility)
    }

    // ---------------------------------------------------------------- helpers

    private fun forgetSingletons() {
        // Each class's static INSTANCE is set to null by reflection so the next getInstance builds
        // a new one.
        for (c in listOf(SearchManager::class.java, QueueManager::class.java, PlayController::class.java)) {
            c.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        idle()
    }

    private fun edit() = main.findViewById<EditText>(R.id.edit)

    private fun list() = main.findViewById<RecyclerView>(R.id.rv_content)

    private fun fragment() = main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()

    /**
     * Empty while the list shows suggestions or has no adapter.
     */
    private fun SearchFragment.items() = (list().adapter as? UnifyAdapter)?.getCurrentItems() ?: emptyList()

    private fun type(text: String) = edit().setText(text)

    private fun typeAndAwaitSuggestions(text: String) {
        type(text)
        // Waits until the list is in suggestion mode and has rows, so the next action starts from
        // shown suggestions.
        assertTrue(waitFor { list().adapter is KeywordAdapter && rows().isNotEmpty() })
    }

    /** Types [text] and taps the search button, as a user would once the suggestions are shown. */
    private fun searchFor(text: String) {
        type(text)
        // Lets this text's suggestion request finish and its UI work land before the search button
        // is tapped, so a late suggestion answer cannot overwrite the results.
        awaitReplies()
        idle()
        tap(R.id.start_search)
    }

    /** Suggestion rows shown (titles), in order. */
    private fun rows(): List<String> = list().let { rv ->
        idle(50) // lays the list out
        // In results mode there are no suggestion rows.
        if (rv.adapter !is KeywordAdapter) return emptyList()
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    /** Song names in the results list; null while it shows suggestions. */
    private fun results(): List<String>? = (list().adapter as? UnifyAdapter)?.getCurrentItems()?.map {
        // Other item kinds use toString, so a mismatch still shows in the assertion.
        when (it) {
            is UnifyItem.CoolmeMediaItem -> it.coolmeMusicItem.NAME
            is UnifyItem.CloudMediaItem -> it.cloudMusicItem.NAME
            else -> it.toString()
        }
    }

    /** The results once every request of the tab has its answer (a late one must not replace them). */
    private fun settledResults(): List<String>? {
        awaitReplies()
        idle()
        return results()
    }

    /** Waits, without running the main thread, until the Search tab's requests have their answers. */
    private fun awaitReplies() {
        // Reads the fragment's private OkHttpClient by reflection; its dispatcher counts the calls
        // in flight.
        val client = SearchFragment::class.java.getDeclaredField("httpClient").apply { isAccessible = true }.get(fragment()) as OkHttpClient
        // Up to 300 × 20 ms, about six seconds, after which it returns even if calls are still
        // running.
        repeat(300) { if (client.dispatcher.runningCallsCount() == 0) return; Thread.sleep(20) }
    }

    private fun flow() = main.findViewById<FlowLayout>(R.id.chip_group_history)

    /** The history chips as drawn, in order. */
    private fun chips(): List<String> = flow().getTopicArrays().removeSurrounding("[", "]").split(",").filter { it.isNotEmpty() }
        .takeIf { main.findViewById<View>(R.id.delete_layout).visibility == View.VISIBLE } ?: emptyList()

    /** Taps the history chip showing [text] where the FlowLayout drew it. */
    private fun tapChip(text: String) {
        val flow = flow()
        // The FlowLayout is drawn onto a throwaway bitmap first, and topicRects is read after that
        // draw.
        flow.draw(Canvas(Bitmap.createBitmap(flow.width, flow.height, Bitmap.Config.ARGB_8888)))
        @Suppress("UNCHECKED_CAST")
        val rects = FlowLayout::class.java.getDeclaredField("topicRects").apply { isAccessible = true }.get(flow) as List<RectF>
        // The chip's index in drawn order picks its rectangle; a missing word gives indexOf -1,
        // which throws.
        val at = rects[chips().indexOf(text)]
        val now = SystemClock.uptimeMillis()
        // A down and an up at the rectangle's centre, with the same timestamp, make one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            flow.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.centerX(), at.centerY(), 0))
        }
        idle()
    }
}
