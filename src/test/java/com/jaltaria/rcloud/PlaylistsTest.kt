/*
 * Drives MainActivity under Robolectric through the playlist screens by tapping views, typing text
 * and dispatching touch events, then reads results back from adapters' current lists, the player
 * bar, the queue and toasts. Each test starts a new user through start(), which fills controller
 * and main; the helpers then find views by walking the decor view and take the last match, because
 * panels stacked over the screen reuse the ids of the screen beneath. Server answers arrive
 * asynchronously, so most steps poll with until(), which interleaves wall-clock sleeps with runs
 * of the main looper. Static singletons outlive a test, so one reset routine runs both before and
 * after each test.
 */
package com.jaltaria.rcloud

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.adapter.PlaylistAdapter
import com.jaltaria.rcloud.adapter.RecentPlaylistAdapter
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.fragment.home.DailyRecommendAdapter
import com.jaltaria.rcloud.fragment.home.RecommendPlaylistAdapter
import com.jaltaria.rcloud.fragment.profile.HistoryFragment
import com.jaltaria.rcloud.fragment.profile.PlaylistFragment
import com.jaltaria.rcloud.manager.BatchManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SettingsManager
import com.jaltaria.rcloud.model.PlaylistInfo
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Playlists, from the app's start as a new user against the stand-in: the Profile
 * "歌单" and "历史播放" tabs, playlist details, create / import / delete, and batch editing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class PlaylistsTest {
    /**
     * Supplies startAsNewUser, used by start(), and lastCode, which hands the helper that makes a
     * second user the code e-mailed to an address.
     */
    @get:Rule
    val standIn = StandIn()

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    /**
     * A getter, so it always reads the decor view of the activity the current test started.
     */
    private val screen: View get() = main.window.decorView

    /**
     * Robolectric keeps statics between tests: the activity (its scopes go on collecting the app's
     * event buses), the player (bound to the Application it first saw), the queue's play mode,
     * panels, the open details, the batch dialog and the layout setting.
     */
    @Before
    @After
    fun forgetWhatATestLeftOpen() {
        // Destroying an activity that is already destroyed would throw, hence the isDestroyed
        // check.
        if (::controller.isInitialized && !main.isDestroyed) controller.pause().stop().destroy()
        // Releases the player, then nulls the singleton field by reflection so the next
        // getInstance builds a player for the current Application.
        PlayController::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as PlayController?)?.release()
            set(null, null)
        }
        // Tests that call startRepeatingOneSong switch the queue to single loop; this puts
        // sequential back once a test has started the app.
        if (::main.isInitialized) QueueManager.getInstance(app).setPlayMode(QueueManager.PlayMode.SEQUENTIAL)
        (TipsOverlayManager::class.java.getDeclaredField("overlays").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        PlaylistDetailsBackPressManager.INSTANCE.clearAll()
        // Drops the batch dialog kept in a static field, so no dialog built for an earlier
        // activity is reused.
        BatchManager::class.java.getDeclaredField("LoadingDialog").apply { isAccessible = true }.set(null, null)
        // The layout test switches the setting to "three"; every test starts again from the list
        // layout.
        if (::main.isInitialized) SettingsManager.playlistLayout = "landscape"
    }

    // ---------------------------------------------------------------- jobs

    @Test
    fun myPlaylistsTabListsOwnPlaylistsAndSwitchesBetweenListAndGrid() {
        startOnProfile()
        assertEquals(listOf("我喜欢的音乐"), playlistNames()) // the history list (status 2) stays out

        // Switching to grid swaps both the adapter and the layout manager, so the names are read
        // only once the new adapter has items.
        tap(playlistTab().findViewById(R.id.list_three))
        until { playlistList().adapter is RecentPlaylistAdapter && playlistNames().isNotEmpty() }
        assertEquals("three", SettingsManager.playlistLayout)
        assertTrue(playlistList().layoutManager is GridLayoutManager)
        assertEquals(listOf("我喜欢的音乐"), playlistNames())

        tap(playlistTab().findViewById(R.id.list_landscape))
        until { playlistList().adapter is PlaylistAdapter && playlistNames().isNotEmpty() }
        assertEquals("landscape", SettingsManager.playlistLayout)
        assertFalse(playlistList().layoutManager is GridLayoutManager)
    }

    @Test
    fun createPanelMakesAPrivatePlaylistOfAtMostThirtyCharactersAndRefusesABlankName() {
        startOnProfile()
        tap(playlistTab().findViewById(R.id.create_playlist))
        val name = top<EditText>(R.id.playlistNameEditText)
        val complete = top<TextView>(R.id.completeBtn)
        // The button stays disabled while the name is empty.
        assertFalse(complete.isEnabled)
        // A name of spaces only is refused: after the tap the panel is still shown and no playlist
        // is added.
        name.setText("   ")
        tap(complete)
        idle(1000)
        assertTrue(name.isShown)
        assertEquals(listOf("我喜欢的音乐"), playlistNames())

        // Thirty-five characters are typed but the field keeps 30.
        name.setText("一".repeat(35))
        assertEquals(30, name.text.length)
        assertEquals("0", top<TextView>(R.id.amount).text.toString())
        name.setText("周末单曲循环")
        // Ticking the privacy box is what makes the new playlist's playlistStatus 0.
        tap(top(R.id.privacyCheckbox))
        tap(complete)
        until { "周末单曲循环" in playlistNames() }
        assertEquals(0, playlists().single { it.playlistName == "周末单曲循环" }.playlistStatus)
        // Gives the panel's closing animation time to finish before checking that it is gone.
        idle(1000)
        assertFalse(name.isShown)
    }

    @Test
    fun importPanelTakesAKuwoLinkAndRefusesAnotherHost() {
        startOnProfile()
        // A link on any other host imports nothing, yet the link panel still closes.
        importLink("https://music.example.com/newh5app/playlist_detail/3312002")
        idle(2000)
        assertEquals(listOf("我喜欢的音乐"), playlistNames())
        assertTrue(screen.all(R.id.playlistLinkEditText).none { it.isShown })

        // The link may sit inside share text and carry a query string; the playlist id is still
        // found and five songs arrive.
        importLink("分享歌单 https://m.kuwo.cn/newh5app/playlist_detail/3312002?from=ar")
        until { "雨天慢歌" in playlistNames() }
        assertEquals(5, playlists().single { it.playlistName == "雨天慢歌" }.songCount)
    }

    @Test
    fun ownPlaylistOpensFromTheTabWithItsSongsSearchesPlaysAllAndLocates() {
        startRepeatingOneSong()
        openProfile()
        importLink("https://m.kuwo.cn/newh5app/playlist_detail/3312002")
        until { "雨天慢歌" in playlistNames() }
        tap(rowOf(playlistList(), "雨天慢歌"))
        until { songNames(detailSongs()).size == 5 }
        val details = details()
        assertEquals(listOf("海风来信", "雨后操场", "慢慢走", "山谷回声", "晚安，城市"), songNames(detailSongs()))
        assertEquals("删除歌单", details.findViewById<TextView>(R.id.tv_state).text.toString())
        val title = details.findViewById<TextView>(R.id.tv_playlistTitle)
        // Waits for the header to take its colour; the title's text colour must match it exactly.
        until { details.findViewById<View>(R.id.back_Linear1).background is ColorDrawable }
        assertEquals((details.findViewById<View>(R.id.back_Linear1).background as ColorDrawable).color, title.currentTextColor)

        // Searching by a text that matches one song leaves a single result, and the play-all label
        // counts the filtered list; closing the search brings back the full count of 5.
        tap(details.findViewById(R.id.iv_search))
        details.findViewById<EditText>(R.id.edit).setText("何小满")
        idle(400)
        val results = details.findViewById<RecyclerView>(R.id.search_result_list)
        assertTrue(results.isShown)
        assertEquals(listOf("慢慢走"), songNames(results))
        assertEquals("播放全部1首", details.findViewById<TextView>(R.id.tv_playlistCount).text.toString())
        tap(details.findViewById(R.id.end_close))
        assertFalse(results.isShown)
        assertEquals("播放全部5首", details.findViewById<TextView>(R.id.tv_playlistCount).text.toString())

        // The locate button stays hidden until a song of this list is playing.
        assertFalse(details.findViewById<View>(R.id.iv_gps).isShown)
        tap(details.findViewById(R.id.play_all))
        assertTrue(until { barSong() == "海风来信" })
        until { details.findViewById<View>(R.id.iv_gps).isShown }
        assertTrue(details.findViewById<View>(R.id.iv_gps).isShown)
    }

    @Test
    fun homePlaylistsOpenTheOutsideCataloguesSongsAndLocateThePlayingOne() {
        startRepeatingOneSong()
        tap(firstRow { it.adapter is RecommendPlaylistAdapter })
        until { songNames(detailSongs()).isNotEmpty() }
        assertEquals(5, songNames(detailSongs()).size) // an all-digit id: nplserver pl.svc
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)

        Thread.sleep(300) // Home takes one tap per 300 ms of wall-clock time, over all its sections
        tap(firstRow { it.adapter is DailyRecommendAdapter })
        until { songNames(detailSongs()).size > 10 }
        val songs = detailSongs()
        val first = songNames(songs).first()
        tap(details().findViewById(R.id.play_all))
        assertTrue(until { barSong() == first })
        until { details().findViewById<View>(R.id.iv_gps).isShown }
        val rows = songs.layoutManager as LinearLayoutManager
        // Scrolls to the last row so the playing first song is off screen; tapping locate must
        // bring position 0 back to the top.
        songs.scrollToPosition(songs.adapter!!.itemCount - 1)
        idle()
        assertTrue(rows.findFirstVisibleItemPosition() > 0)
        tap(details().findViewById(R.id.iv_gps))
        assertEquals(0, rows.findFirstVisibleItemPosition())
    }

    @Test
    fun someoneElsesSharedPlaylistImportsIntoMineThenDeletesAfterConfirming() {
        // Two songs, each with its own song_route, so the imported playlist holds items of both
        // kinds.
        val (playlistId, shareId) = playlistSharedByAnotherUser("通勤", """[{"song_id":"228908","song_route":"cool"},{"song_id":"1901371652","song_route":"cloud"}]""")
        start()
        openProfile()
        // The deep link carries the playlist id and the share id; the app answers with a panel
        // whose open button leads to the details.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rcloud://playlist?id=$playlistId&shareId=$shareId")))
        until { screen.all(R.id.tv_open_button).isNotEmpty() }
        tap(screen.all(R.id.tv_open_button).last())
        until { songNames(detailSongs()).size == 2 }
        assertEquals(listOf("晨光小路", "海风来信"), songNames(detailSongs()))
        assertEquals("导入", details().findViewById<TextView>(R.id.tv_state).text.toString())
        // For someone else's playlist the state card imports; for one's own, as below, it deletes
        // after a confirmation, and cancelling keeps the playlist.
        tap(details().findViewById(R.id.card_state))
        assertTrue(until { appToast() == "导入成功" })
        until { "通勤" in playlistNames() }
        assertEquals(2, playlists().single { it.playlistName == "通勤" }.songCount)

        idle(1000)
        tap(rowOf(playlistList(), "通勤"))
        until { songNames(detailSongs()).size == 2 }
        tap(details().findViewById(R.id.card_state))
        tap(textView("取消")!!)
        idle(1000)
        assertNull(textView("确定要删除歌单 \"通勤\" 吗？"))
        assertTrue("通勤" in playlistNames())
        tap(details().findViewById(R.id.card_state))
        tap(textView("删除")!!)
        assertTrue(until { appToast() == "删除成功" })
        until { "通勤" !in playlistNames() }
        idle(1000)
        assertEquals(listOf("我喜欢的音乐"), playlistNames())
        assertNull(textView("确定要删除歌单 \"通勤\" 吗？"))
    }

    @Test
    fun historyTabListsWhatWasPlayedSortsPlaysAllAndDeletesOneSong() {
        startRepeatingOneSong()
        val played = playSongsFromHome(3)
        openProfile()
        openTab("历史播放")
        val history = fragmentView<HistoryFragment>()
        val list = history.findViewById<RecyclerView>(R.id.rv_song)
        assertTrue("history ${songNames(list)}, played $played", until { songNames(list).containsAll(played) })
        val before = songNames(list)
        assertEquals("播放全部${before.size}首", history.findViewById<TextView>(R.id.tv_playlistCount).text.toString())

        tap(history.findViewById(R.id.iv_sort))
        // The sort panel's list reuses rv_quality, so the last match is the one just opened.
        tap(rowOf(screen.all(R.id.rv_quality).last() as RecyclerView, "倒序排列"))
        assertTrue(until { songNames(list) == before.reversed() })
        // The chosen order persists in SharedPreferences as "reverse".
        assertEquals("reverse", app.getSharedPreferences("list_sort_settings", 0).getString("sort_order", null))

        val sorted = songNames(list)
        tap(history.findViewById(R.id.play_all))
        assertTrue(until { barSong() == sorted.first() })
        pausePlayer()
        val gone = sorted[1] // played before the last one, so no late answer adds it again
        // Deletes one row through its own icon and confirms in the dialog.
        tap(rowOf(list, gone).findViewById(R.id.ope_icon))
        tap(textView("确定")!!)
        assertTrue(until { appToast() == "删除成功" })
        until { gone !in songNames(list) }
        idle(1000)
        assertFalse(gone in songNames(list))
        assertNull(textView("删除提示"))

        // Batch editing and play all take the list that is shown, without the deleted song.
        val shown = songNames(list)
        tap(history.findViewById(R.id.iv_operate))
        tap(top(R.id.tv_choose))
        assertEquals("批量管理 (${shown.size})", top<TextView>(R.id.tv_title).text.toString())
        // Closes the batch panel before play all, which then fills the queue's memory cache in the
        // order shown.
        TipsOverlayManager.dismiss(false)
        idle()
        tap(history.findViewById(R.id.play_all))
        assertEquals(shown, QueueManager.getInstance(app).getMemoryCache().map { it.songName })
    }

    @Test
    fun batchEditingLikesAndCopiesHistoryThenReordersAndTrimsAPlaylist() {
        startRepeatingOneSong()
        val played = playSongsFromHome(2)
        openProfile()
        createPlaylist("收藏夹")
        openTab("历史播放")
        val history = fragmentView<HistoryFragment>()
        val list = history.findViewById<RecyclerView>(R.id.rv_song)
        until { songNames(list).containsAll(played) }
        val songs = songNames(list)

        tap(history.findViewById(R.id.iv_operate))
        tap(top(R.id.tv_choose))
        assertEquals("取消全选", top<TextView>(R.id.tv_choose).text.toString())
        assertEquals("批量管理 (${songs.size})", top<TextView>(R.id.tv_title).text.toString())
        // Likes every song of the history at once; the toast reports each one as added.
        tap(top(R.id.action_like))
        assertTrue(until { appToast() == "批量添加完成: 成功 ${songs.size} 首，失败 0 首" })
        idle(1000)

        tap(history.findViewById(R.id.iv_operate))
        tap(top(R.id.tv_choose))
        tap(top(R.id.action_collect_playlist))
        val picker = { top<RecyclerView>(R.id.rv_playlist) }
        // The picker holds one row although two playlists exist, so liked music is not offered as
        // a target.
        until { picker().adapter?.itemCount == 1 }
        assertEquals("选择歌单 (${songs.size}首歌曲)", top<TextView>(R.id.tv_title).text.toString())
        tap(rowOf(picker(), "收藏夹"))
        assertTrue(until { appToast() == "已添加 ${songs.size} 首歌曲到歌单「收藏夹」" })
        idle(1000)

        openTab("歌单")
        // Both the liked list and the new playlist now count every song that was played.
        until { playlists().all { it.songCount == songs.size } }
        assertEquals(mapOf("我喜欢的音乐" to songs.size, "收藏夹" to songs.size), playlists().associate { it.playlistName to it.songCount })
        tap(rowOf(playlistList(), "收藏夹"))
        until { songNames(detailSongs()) == songs }
        tap(details().findViewById(R.id.iv_operate))
        // Dragging the first row down one place swaps the first two songs, as reordered below
        // spells out.
        dragFirstRowDownOne(top(R.id.rv_batch))
        tap(top(R.id.tv_done))
        assertTrue(until { appToast() == "歌单顺序已更新" })
        val reordered = listOf(songs[1], songs[0]) + songs.drop(2)
        assertTrue(until { songNames(detailSongs()) == reordered })

        tap(details().findViewById(R.id.iv_operate))
        // Selects only the new first row, so exactly one song is removed.
        tap(rowAt(top(R.id.rv_batch), 0))
        tap(top(R.id.action_delete))
        tap(textView("移除")!!)
        assertTrue(until { appToast() == "批量移除完成: 成功 1 首，失败 0 首" })
        assertTrue(until { songNames(detailSongs()) == reordered.drop(1) })
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    fun likedMusicHasNoDeleteAndItsBatchEditorUnlikesInsteadOfLiking() {
        startOnProfile()
        tap(rowOf(playlistList(), "我喜欢的音乐"))
        until { detailSongs().adapter != null }
        val details = details()
        assertEquals("收藏", details.findViewById<TextView>(R.id.tv_state).text.toString())
        // Tapping the state card of liked music must add no layer to the decor view, so no delete
        // dialog opens.
        val layers = (screen as ViewGroup).childCount
        tap(details.findViewById(R.id.card_state))
        assertEquals(layers, (screen as ViewGroup).childCount)

        tap(details.findViewById(R.id.iv_operate))
        // In liked music the batch editor's remove action unlikes, and its like action is hidden.
        assertEquals("取消喜欢", top<TextView>(R.id.tv_delete).text.toString())
        assertEquals(View.GONE, top<View>(R.id.action_like).visibility)
    }

    @Test
    fun leavingTheBatchEditorAfterADragOffersToSaveTheNewOrder() {
        startOnProfile()
        importLink("https://m.kuwo.cn/newh5app/playlist_detail/3312002")
        until { "雨天慢歌" in playlistNames() }
        tap(rowOf(playlistList(), "雨天慢歌"))
        until { songNames(detailSongs()).size == 5 }
        val songs = songNames(detailSongs())
        tap(details().findViewById(R.id.iv_operate))
        dragFirstRowDownOne(top(R.id.rv_batch))
        // Back after an unsaved drag brings up a dialog, and saving applies the new order.
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)
        assertTrue(textView("未保存的更改") != null)
        tap(textView("保存")!!)
        assertTrue(until { appToast() == "歌单顺序已更新" })
        assertTrue(until { songNames(detailSongs()) == listOf(songs[1], songs[0]) + songs.drop(2) })
    }

    @Test
    fun aNameTheServerRefusesLeavesTheCreatePanelOpen() {
        startOnProfile()
        // A second playlist with the same name is refused by the server: the panel stays open and
        // the list is unchanged.
        createPlaylist("睡前")
        tap(playlistTab().findViewById(R.id.create_playlist))
        val name = top<EditText>(R.id.playlistNameEditText)
        name.setText("睡前")
        tap(top(R.id.completeBtn))
        idle(2000)
        assertTrue(name.isShown)
        assertEquals(listOf("我喜欢的音乐", "睡前"), playlistNames())
    }

    // ---------------------------------------------------------------- helpers

    /** Runs the main looper and its clock while the app's answers arrive, until [done] holds. */
    private fun until(done: () -> Boolean): Boolean {
        // At most 200 rounds of 50 ms sleep and 100 ms of looper time, about 10 s of wall clock
        // and 20 s of app time; the last check's result is returned rather than thrown, so callers
        // assert it or move on.
        repeat(200) {
            if (done()) return true
            Thread.sleep(50)
            idle(100)
        }
        return done()
    }

    private fun tap(view: View) {
        // After the click, one second of looper time lets posted work and animations settle.
        view.performClick()
        idle(1000)
    }

    /**
     * Depth-first in child order, so later entries belong to views drawn above earlier ones and
     * the last match is the topmost.
     */
    private fun View.all(id: Int): List<View> = (if (this.id == id) listOf(this) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(id) } } ?: emptyList())

    /** The view with [id] in the panel shown last (panels reuse the ids of the screen under them). */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> top(id: Int): T = screen.all(id).last() as T

    /**
     * Only views currently shown count, so text in hidden or closed panels is ignored.
     */
    private fun View.textViews(): List<TextView> = (if (this is TextView && isShown) listOf(this) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).textViews() } } ?: emptyList())

    /** The last shown TextView saying exactly [text], or null. */
    private fun textView(text: String): TextView? = screen.textViews().lastOrNull { it.text.toString() == text }

    /** The row of [list] for adapter position [position] (not a copy an item animation still shows). */
    private fun rowAt(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** The row of [list] that shows [text]. */
    private fun rowOf(list: RecyclerView, text: String): View = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
        .first { row -> row.textViews().any { it.text.toString() == text } }

    /**
     * Searches depth-first for the first RecyclerView that both matches and already has child
     * rows, polling until Home has loaded; list!! throws if none ever appears.
     */
    private fun firstRow(which: (RecyclerView) -> Boolean): View {
        var list: RecyclerView? = null
        fun find(v: View): RecyclerView? = when {
            v is RecyclerView && which(v) && v.childCount > 0 -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        until { find(screen).also { list = it } != null }
        return rowAt(list!!, 0)
    }

    /**
     * single() fails if no fragment of that type, or more than one, is attached.
     */
    private inline fun <reified T : Fragment> fragmentView(): View =
        main.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()

    private fun playlistTab() = fragmentView<PlaylistFragment>()
    private fun playlistList() = playlistTab().findViewById<RecyclerView>(R.id.rv_playlist)

    /**
     * Reads currentList, the list last submitted, rather than the rows on screen.
     */
    @Suppress("UNCHECKED_CAST")
    private fun playlists(): List<PlaylistInfo> = (playlistList().adapter as ListAdapter<PlaylistInfo, *>).currentList
    private fun playlistNames() = playlists().map { it.playlistName }

    private fun details(): View = screen.all(R.id.details_root).last()
    private fun detailSongs(): RecyclerView = details().findViewById(R.id.music_list)

    /**
     * A missing adapter or one of another type gives an empty list; a null song name counts as an
     * empty string.
     */
    private fun songNames(list: RecyclerView): List<String> = (list.adapter as? UnifyAdapter)?.getCurrentItems()?.map {
        when (it) {
            is UnifyItem.MediaItem -> it.musicSearchResult.songName ?: ""
            is UnifyItem.CoolmeMediaItem -> it.coolmeMusicItem.NAME
            is UnifyItem.CloudMediaItem -> it.cloudMusicItem.NAME
            is UnifyItem.KeywordItem -> it.keyword
        }
    } ?: emptyList()

    private fun barSong() = main.findViewById<TextView>(R.id.musicNameText).text.toString()

    private fun openProfile() {
        // card3 on the bottom bar opens the Profile tab; its playlist tab always lists at least
        // liked music, so waiting for a name means it has loaded.
        tap(main.findViewById(R.id.card3))
        until { playlistNames().isNotEmpty() }
    }

    private fun start() {
        controller = standIn.startAsNewUser()
        main = controller.get()
    }

    private fun startOnProfile() {
        start()
        openProfile()
    }

    /**
     * The label's parent is the clickable tab.
     */
    private fun openTab(title: String) = tap(textView(title)!!.parent as View)

    private fun createPlaylist(name: String) {
        tap(playlistTab().findViewById(R.id.create_playlist))
        top<EditText>(R.id.playlistNameEditText).setText(name)
        tap(top(R.id.completeBtn))
        until { name in playlistNames() }
        idle(1000)
    }

    private fun importLink(link: String) {
        tap(playlistTab().findViewById(R.id.import_playlist))
        top<EditText>(R.id.playlistLinkEditText).setText(link)
        tap(top(R.id.completeBtn))
    }

    /**
     * A new user as [startAsNewUser] makes one, with the queue set to repeat one song: under
     * Robolectric a song ends within moments, and the queue would go on from song to song.
     */
    private fun startRepeatingOneSong() {
        start()
        QueueManager.getInstance(app).setPlayMode(QueueManager.PlayMode.SINGLE_LOOP)
    }

    /**
     * Pauses the player until it stays paused. A song ends within moments here, and a step of the
     * queue already under way would start the next one (and undo a song the user starts meanwhile).
     */
    private fun pausePlayer() {
        val player = PlayController.getInstance(app)
        // Pauses, lets about half a second of wall clock and a second of looper time pass, and
        // pauses again while the player still wants to play.
        do {
            player.pause()
            repeat(10) {
                Thread.sleep(50)
                idle(100)
            }
        } while (player.getPlayer().playWhenReady)
    }

    /** Plays the first [count] songs of Home's first recommended playlist, one tap each; returns their names. */
    private fun playSongsFromHome(count: Int): List<String> {
        // check() throws IllegalStateException naming the song that did not reach the player bar.
        tap(firstRow { it.adapter is RecommendPlaylistAdapter })
        until { songNames(detailSongs()).size >= count }
        val songs = detailSongs()
        val names = songNames(songs).take(count)
        // Each song is paused right after it shows, so the next tap starts from a stopped player.
        for (i in 0 until count) {
            tap(rowAt(songs, i))
            check(until { barSong() == names[i] }) { "${names[i]} did not play: ${barSong()}" }
            pausePlayer()
        }
        main.onBackPressedDispatcher.onBackPressed()
        idle(1000)
        return names
    }

    /** Drags the first row's handle down by a row and a quarter, as a finger would. */
    private fun dragFirstRowDownOne(list: RecyclerView) {
        val row = rowAt(list, 0)
        val handle = row.findViewById<View>(R.id.drag_icon)
        // Coordinates are taken relative to the list, because the events go to the list itself.
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val x = (at[0] - origin[0] + handle.width / 2).toFloat()
        var y = (at[1] - origin[1] + handle.height / 2).toFloat()
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves of an eighth of a row each: with an 80 px row the finger travels 100 px, a row
        // and a quarter, 16 ms of event time apart, then lifts at 200 ms.
        for (i in 1..10) {
            y += row.height / 8f
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y, 0))
            idle(16)
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0))
        idle(1000)
    }

    /**
     * A blocking call on the test thread; the body must be JSON, and body!! throws on an empty
     * response.
     */
    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Another user's public playlist with [songs], shared by them; returns its id and the share's id. */
    private fun playlistSharedByAnotherUser(name: String, songs: String): Pair<String, String> {
        // A second user logs in with the e-mailed code, makes a playlist, fills it and shares it,
        // each request using the token from the login answer's daten object.
        val email = "sharer@example.com"
        post("part/email", "action" to "send", "email" to email)
        val token = post("api/login", "action" to "3", "email" to email, "code" to standIn.lastCode(email)!!)
            .getJSONObject("daten").getString("user_token")
        val id = post("api/playlist", "action" to "create", "token" to token, "playlist_name" to name)
            .getJSONObject("daten").getString("playlist_id")
        post("api/playlist", "action" to "add_song", "token" to token, "playlist_id" to id, "song_data" to songs)
        // song_count is the string "2", matching the two songs the one caller passes.
        val data = JSONObject().put("playlist_id", id).put("playlist_name", name).put("song_count", "2").toString()
        val shareId = post("api/share", "action" to "create", "token" to token, "share_type" to "playlist", "share_data" to data)
            .getJSONObject("daten").getString("share_id")
        return id to shareId
    }
}
