/*
 * Robolectric tests that drive the launched app as a new user through song panels, favourites,
 * playlists, play-next, downloads, the Downloads tab and share links. Each test checks visible UI,
 * toasts, the clipboard, files under the shared music folder and server state read back over HTTP.
 * Panels are found as the last TipsOverlay in the window's view tree, and their rows are tapped by
 * their shown text. Event buses are watched by collectors launched on an unconfined scope that is
 * cancelled after each test. Singletons are cleared by reflection before and after each test so no
 * state leaks into the next one.
 */
package com.jaltaria.rcloud

import android.Manifest
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.container.PlayerPanel
import com.jaltaria.rcloud.event.DownloadEventBus
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.manager.ImageCacheManager
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SearchManager
import com.jaltaria.rcloud.manager.ShareManager
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlay
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.toolkit.HeadsetManager
import com.jaltaria.rcloud.toolkit.PlayController
import com.jaltaria.rcloud.toolkit.PlayerViewController
import com.jaltaria.rcloud.ui.LoadingDialogManager
import com.jaltaria.rcloud.utils.AudioDataManager
import com.jaltaria.rcloud.utils.MusicDiskCache
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Song actions, downloads and sharing, from the launcher as a new user against the
 * stand-in: the song panel of a list row and of the player, favourites, adding to a playlist,
 * playing next, downloading, the Downloads tab, sharing and opening a shared link. The songs are
 * the stand-in's "林间" search results (songs.tsv): 晨光小路 228908, 旧街灯 228915, 晚安，城市 228944.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SongActionsTest {
    @get:Rule
    val standIn = StandIn()

    private lateinit var start: ActivityController<MainActivity>
    private val main get() = start.get()
    /**
     * Unconfined launches run at once up to their first suspension, so a collector started here is
     * subscribed before the next line fires the event it waits for.
     */
    private val events = CoroutineScope(Dispatchers.Unconfined)

    @Before
    fun startAsNewUser() {
        // Must run before the launch below, so singletons are rebuilt for this test's Application
        // rather than a previous test's.
        forgetSingletons()
        // File sizes shown on the quality rows are cached across tests; clearing the cache makes
        // every test fetch them again.
        MusicDownloader.clearFileSizeCache()
        start = standIn.startAsNewUser()
    }

    /** Panels, the player, the queue and the player's favourite cache outlive the activity here (one JVM); the activity's own work ends with it. */
    @After
    fun closeUp() {
        // Stops the event collectors first, so nothing appends to a test's lists while the views
        // are torn down.
        events.cancel()
        // Up to three stacked panels are dismissed, each followed by an idle so its removal
        // completes before the next dismiss.
        repeat(3) { TipsOverlayManager.dismiss(false); idle() }
        LoadingDialogManager.dismissLoadingDialog()
        PlaylistDetailsBackPressManager.INSTANCE.clearAll()
        // The activity is driven through its lifecycle to destroy before the player is released,
        // so the views stop using it first.
        start.pause().stop().destroy()
        PlayController.getInstance(app).release()
        PlayerViewController.cachedFavoriteState = null
        forgetSingletons()
    }

    @Test
    fun theMoreButtonsOpenTheSongPanelWhoseRowsLeadOnAndThePlayersAddsTimerAndSpeed() {
        val list = searchLinJian()
        more(list, 1)
        assertEquals("旧街灯", panelText(R.id.tv_music_name))
        assertEquals(listOf("下一首播放", "添加到歌单", "下载", "分享"), rowWords())

        play(list, 0)
        closePanels()
        tap(R.id.card2)
        inTop<View>(R.id.more_button).performClick()
        idle()
        // The player's panel describes the playing song, whichever row started it.
        assertEquals(AudioDataManager.getCurrentPlayingAudio(app)!!.song_name, panelText(R.id.tv_music_name))
        assertEquals(listOf("下一首播放", "添加到歌单", "下载", "分享", "定时关闭", "倍速播放"), rowWords())
        tapWord("定时关闭")
        assertTrue(inTop<View>(R.id.time_scale).isShown)
        // The timer view is closed before the speed row is tested, so the next more click reopens
        // the song panel rather than stacking on the timer.
        TipsOverlayManager.dismiss(false)
        idle()
        inTop<View>(R.id.more_button).performClick()
        idle()
        tapWord("倍速播放")
        assertTrue(inTop<View>(R.id.listView).isShown && inTop<View>(R.id.title).isShown)
    }

    @Test
    fun aFavouriteFromThePlayerShowsInThePanelWhichTakesItBack() {
        val changes = favouriteChanges()
        val list = searchLinJian()
        play(list, 0)
        tap(R.id.card2)
        val song = AudioDataManager.getCurrentPlayingAudio(app)!!
        val heart = inTop<ImageView>(R.id.favorite_button)
        heart.performClick()
        assertTrue(waitFor { appToast() == "已添加到「我喜欢的音乐」" })
        assertEquals(R.drawable.favorite_1, shadowOf(heart.drawable).createdFromResId)
        assertEquals(listOf(song.song_id), favourites())
        // The collector appends as events arrive, so the list is compared inside waitFor rather
        // than at once.
        assertTrue(waitFor { changes == listOf(song.song_name to true) })

        closePanels()
        // The playing song's row is found by its name, because the shown code does not fix which
        // row is playing.
        more(list, results(list).indexOf(song.song_name))
        val panelHeart = inTop<ImageView>(R.id.iv_like)
        assertTrue(waitFor { shadowOf(panelHeart.drawable).createdFromResId == R.drawable.favorite_1 })
        inTop<View>(R.id.like_card).performClick()
        assertTrue(waitFor { appToast() == "已从「我喜欢的音乐」移除" })
        assertEquals(R.drawable.favorite_0, shadowOf(panelHeart.drawable).createdFromResId)
        assertEquals(emptyList<String>(), favourites())
        assertTrue(waitFor { changes == listOf(song.song_name to true, song.song_name to false) })
    }

    @Test
    fun addToPlaylistListsTheUsersOwnPlaylistsAndAddsTheSong() {
        // The playlist is created on the server before the panel opens, so the picker loads it;
        // its id is kept to read the songs back.
        val playlist = runBlocking { PlaylistManager(app).createPlaylist(token(), "夜跑") }.getOrThrow().data!!.playlistId
        val list = searchLinJian()
        more(list, 1)
        tapWord("添加到歌单")
        assertTrue(waitFor { idle(50); topTexts().contains("夜跑") })
        // The picker lists only the user's own playlists, never the built-in favourite or history
        // ones.
        assertFalse(topTexts().any { it.contains("我喜欢") || it.contains("历史播放") })
        tapWord("夜跑")
        assertTrue(waitFor { appToast() == "已添加到歌单「夜跑」" })
        // Row 1 is 旧街灯, so its id 228915 must be the playlist's only song.
        assertEquals(listOf("228915"), songsOf(playlist))
    }

    @Test
    fun playNextPutsTheSongRightAfterThePlayingOne() {
        val list = searchLinJian()
        play(list, 0)
        val current = AudioDataManager.getCurrentPlayingAudio(app)!!.song_id
        // The song two places on (so that only an insert moves it next).
        val song = ids(list)[(ids(list).indexOf(current) + 2) % 3]
        more(list, ids(list).indexOf(song))
        tapWord("下一首播放")
        assertTrue(waitFor { appToast() == "成功添加到下一首播放" })
        // The queue file is written after the toast: wait for it.
        assertTrue(waitFor { savedQueueIds().let { it.size == 3 && it.getOrNull(it.indexOf(current) + 1) == song } })
    }

    @Test
    fun aDownloadInAChosenQualitySavesCoverAudioAndRecord() {
        val completed = mutableListOf<String>()
        // Each completion is logged as songId/route/quality, so a single string compares all three
        // fields.
        events.launch { DownloadEventBus.downloadCompletedEvent.collect { completed += "${it.songId}/${it.route}/${it.quality}" } }
        allowStorage()
        val list = searchLinJian()
        more(list, 1)
        tapWord("下载")
        // Sizes of the stand-in's WAVs of the song's 187 s at 8, 11.025, 11.025 and 22.05 kHz.
        assertEquals(listOf("标准音质 · 2.9MB", "较高音质 · 3.9MB", "极高音质 · 3.9MB", "无损音质 · 7.9MB"), qualities())
        tapWord("较高音质 · 3.9MB")
        // Checking the toast count first keeps the text read from running before any toast exists.
        assertTrue(waitFor { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast() == "下载完成: 旧街灯" })
        assertTrue(ShadowToast.showedToast("开始下载: 旧街灯"))

        val audio = File(musicDir(), "DOWN_DATA/旧街灯_林间乐队_较高.mp3")
        // 44 + 11025 × 187 × 2 = 4,123,394 bytes; the file keeps the served size even though its
        // name ends in .mp3.
        assertEquals(44 + 11025 * 187 * 2L, audio.length())
        assertTrue(File(musicDir(), "COVER/228915.cool").length() > 0)
        // Pages that list downloads rewrite the record file when a download completes.
        var records = JSONArray()
        assertTrue(waitFor { runCatching { records = JSONArray(File(musicDir(), "download_data.json").readText()) }.isSuccess })
        // Only one download happened, so the record is the first entry; its paths are relative to
        // the music folder.
        val record = records.getJSONObject(0)
        assertEquals(listOf("228915", "cool", "192kmp3", "DOWN_DATA/旧街灯_林间乐队_较高.mp3", "COVER/228915.cool"),
            listOf("songId", "route", "quality", "musicPath", "coverPath").map { record.getString(it) })
        assertTrue(waitFor { completed == listOf("228915/cool/192kmp3") })
    }

    @Test
    fun theDownloadsTabRefreshesOnADownloadPlaysFromTheFileAndDeletes() {
        allowStorage()
        val list = searchLinJian()
        play(list, 0)
        tap(R.id.card3)
        profileTab("下载")
        // null_container is what the tab shows while it has no downloads.
        assertTrue(waitFor { main.findViewById<View>(R.id.null_container).isShown })

        // A download from the player's panel while the Downloads tab is open.
        tap(R.id.card2)
        val song = AudioDataManager.getCurrentPlayingAudio(app)!!
        inTop<View>(R.id.more_button).performClick()
        idle()
        tapWord("下载")
        // This first call only waits until every size has arrived; the second call reads the
        // settled titles.
        qualities()
        tapWord(qualities().first { it.startsWith("标准音质") })
        closePanels()
        val downloads = main.findViewById<RecyclerView>(R.id.rv_song)
        assertTrue(waitFor { idle(50); results(downloads) == listOf(song.song_name) })
        assertEquals("播放全部1首", main.findViewById<TextView>(R.id.tv_playlistCount).text.toString())
        // Downloaded files are named <name>_<artist>_<quality word>.<ext>; 标准 is saved as .mp3.
        val file = File(musicDir(), "DOWN_DATA/${song.song_name}_${song.song_artist}_标准.mp3")

        main.findViewById<View>(R.id.play_all).performClick()
        // Playing from this tab must use the local file path, not a network address.
        assertTrue(waitFor { PlayController.getInstance(app).currentMediaItem.value?.localConfiguration?.uri?.path == file.path })

        more(downloads, 0)
        tapWord("删除下载")
        inTop<View>(R.id.one_confirm_button).performClick()
        assertTrue(waitFor { main.findViewById<View>(R.id.null_container).isShown })
        assertFalse(file.exists())
        // Deleting the last download leaves an empty JSON array in the record file, not a missing
        // file.
        assertEquals("[]", JSONArray(File(musicDir(), "download_data.json").readText()).toString())
    }

    @Test
    fun aSongSharedFromThePanelAndThePlayerCopiesItsLink() {
        val list = searchLinJian()
        val shared = shareFromPanel(list, 1)
        assertEquals("分享链接已复制到剪贴板", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("song_id" to "228915", "song_route" to "cool", "song_name" to "旧街灯", "song_artist" to "林间乐队"),
            runBlocking { ShareManager.getShare(shared) }.getOrThrow().share_data)

        play(list, 0)
        tap(R.id.card2)
        inTop<View>(R.id.share_button).performClick()
        idle()
        val playing = AudioDataManager.getCurrentPlayingAudio(app)!!.song_id
        inTop<View>(R.id.one_confirm_button).performClick()
        // The player's share must produce a new id, so the wait also rejects the first link still
        // on the clipboard.
        assertTrue(waitFor { sharedId().let { it != null && it != shared } })
        assertEquals(playing, runBlocking { ShareManager.getShare(sharedId()!!) }.getOrThrow().share_data["song_id"])
        // The confirm dialog must close by itself after the link is copied.
        assertTrue(waitFor { idle(50); shown(R.id.one_confirm_button) == null })
    }

    @Test
    fun aPlaylistSharedFromItsDetailsCopiesItsLink() {
        val home = main.findViewById<RecyclerView>(R.id.rv_home_sections)
        // waitFor(30) gives the home page a longer wait to load at least three sections.
        assertTrue(waitFor(30) { home.isShown && home.childCount >= 3 })
        home.scrollToPosition(2)
        idle()
        // The section is scrolled into view first, so its view holder exists before the card is
        // read.
        val card = home.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.rv_list).getChildAt(0)
        val name = card.findViewById<TextView>(R.id.tagName).text.toString()
        card.performClick()
        // The count text is ignored while it is still 播放全部0首, so the song count is read only after
        // the songs have loaded.
        assertTrue(waitFor { idle(100); shownText(R.id.tv_playlistCount).let { it != null && it.startsWith("播放全部") && it != "播放全部0首" } })
        // Worked example: 播放全部12首 gives "12", which is compared as text with the server's
        // song_count.
        val count = shownText(R.id.tv_playlistCount)!!.removePrefix("播放全部").removeSuffix("首")
        shown(R.id.card_share)!!.performClick()
        idle()
        inTop<View>(R.id.one_confirm_button).performClick()
        assertTrue(waitFor { sharedId() != null })
        val data = runBlocking { ShareManager.getShare(sharedId()!!) }.getOrThrow().share_data
        assertEquals(listOf(name, count), listOf(data["playlist_name"], data["song_count"]))
    }

    @Test
    fun aSharedSongLinkOpensTheSharerPanelWhosePlayQueuesAndPlaysIt() {
        val list = searchLinJian()
        val shared = shareFromPanel(list, 1)
        // Another song playing.
        play(list, 2)
        val current = AudioDataManager.getCurrentPlayingAudio(app)!!.song_id
        val played = mutableListOf<String>()
        // Records the URI of every media item the player switches to, so the wait below can see
        // that 228915 was actually loaded.
        events.launch { PlayController.getInstance(app).currentMediaItem.collect { played += it?.localConfiguration?.uri.toString() } }

        openLink("rcloud://song?id=228915&route=cool&shareId=$shared")
        assertTrue(waitFor { shownText(R.id.tv_open_button) == "播放歌曲" })
        assertEquals(listOf("旧街灯", "林间乐队", "分享者 listener"), listOf(R.id.tv_name, R.id.tv_Information, R.id.user_name).map { shownText(it) })
        shown(R.id.tv_open_button)!!.performClick()
        assertTrue(waitFor { AudioDataManager.getCurrentPlayingAudio(app)?.song_id == "228915" })
        assertTrue(waitFor { played.any { it.contains("228915") } })
        // The shared song goes right after the song that was playing, as play-next does.
        assertTrue(waitFor { savedQueueIds().let { current in it && it.getOrNull(it.indexOf(current) + 1) == "228915" } })

        openLink("rcloud://song?id=228915&route=cool&shareId=nosuchshare")
        // waitFor(3) must never become true: a link with an unknown share id opens no panel within
        // that time.
        assertFalse(waitFor(3) { shownText(R.id.tv_open_button) != null })
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    fun aSongIsDownloadedOnceInEachQuality() {
        allowStorage()
        val list = searchLinJian()
        val said = listOf("较高音质", "无损音质", "较高音质").map { quality ->
            more(list, 1)
            tapWord("下载")
            val chosen = qualities().first { it.startsWith(quality) }
            // The reset makes the toast read next come from this tap alone; 开始下载 does not start
            // with 下载, so only the finish or failure toast ends the wait.
            ShadowToast.reset()
            tapWord(chosen)
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("下载") == true })
            ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf("下载完成: 旧街灯", "下载完成: 旧街灯", "下载失败: 歌曲已下载"), said)
        // 无损 is saved as .flac and 较高 as .mp3; the refused repeat writes no third file.
        assertEquals(setOf("旧街灯_林间乐队_较高.mp3", "旧街灯_林间乐队_无损.flac"), File(musicDir(), "DOWN_DATA").list()!!.toSet())
    }

    @Test
    fun withTheServerGoneDownloadsFailNoQualityIsOfferedAndSharingSaysItFailed() {
        allowStorage()
        val list = searchLinJian()
        // The server goes while a song's qualities are on show: the chosen download says it failed.
        more(list, 0)
        tapWord("下载")
        val chosen = qualities().first()
        // Stopped after the sizes have loaded, so the panel still offers the quality and only the
        // download itself hits the dead server.
        standIn.stop()
        tapWord(chosen)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "下载失败: 下载失败" })
        closePanels()

        more(list, 1)
        tapWord("下载")
        assertTrue(waitFor { idle(50); inTop<RecyclerView>(R.id.rv_quality).adapter!!.itemCount == 0 })
        closePanels()

        more(list, 1)
        tapWord("分享")
        inTop<View>(R.id.one_confirm_button).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("分享失败: ") == true })
        // No link was copied earlier in this test, so a null id shows that the failed share left
        // the clipboard empty.
        assertNull(sharedId())
    }

    // ---------------------------------------------------------------- helpers

    /** The playback singletons keep the first Application they are asked with; the player's progress loop and headset listener outlive a test. */
    private fun forgetSingletons() {
        // Stops the player's repeating progress updates before the references below are cleared.
        PlayerViewController.stopProgressUpdate()
        // Reads a static field by reflection and makes it writable, whatever its visibility.
        fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        (static(PlayerPanel::class.java, "headsetManager").get(null) as HeadsetManager?)?.unregister()
        static(PlayerPanel::class.java, "headsetManager").set(null, null)
        static(PlayerPanel::class.java, "isHeadsetManagerInitialized").setBoolean(null, false)
        // Nulls each singleton's static holder, so the next getInstance builds a new one for the
        // current Application; the field names differ between Kotlin objects (INSTANCE) and
        // hand-written holders (instance).
        for ((type, name) in listOf(SearchManager::class.java to "INSTANCE", QueueManager::class.java to "INSTANCE",
                PlayController::class.java to "INSTANCE", QualityManager::class.java to "INSTANCE",
                MusicDiskCache::class.java to "instance", ImageCacheManager::class.java to "instance")) {
            static(type, name).set(null, null)
        }
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Depth-first pre-order list of this view and all its descendants, the view itself first.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * First view in the window with this id that is actually on screen, or null; panels may hold
     * more than one view with the same id.
     */
    private fun shown(id: Int): View? = main.window.decorView.all().firstOrNull { it.id == id && it.isShown }

    private fun shownText(id: Int) = (shown(id) as? TextView)?.text?.toString()

    /** The top-most panel on the window. */
    private fun top(): TipsOverlay = main.window.decorView.all().filterIsInstance<TipsOverlay>().last()

    /**
     * Searches only the top panel, so an id that exists in several panels resolves to the newest.
     */
    private fun <T : View> inTop(id: Int): T = top().findViewById(id)

    private fun panelText(id: Int) = inTop<TextView>(id).text.toString()

    private fun topTexts() = top().all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Taps the row (or button) of the top panel that shows [word]. */
    private fun tapWord(word: String) {
        val text = top().all().first { it is TextView && it.isShown && it.text.toString() == word }
        // Climbs from the text to the first ancestor that handles clicks, since rows usually put
        // the listener on a container; it throws if no such view exists.
        generateSequence(text) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    /** The words on the rows of the song panel's strips, as shown. */
    private fun rowWords(): List<String> = listOf(R.id.include_audio, R.id.include_content)
        .map { inTop<ViewGroup>(it).findViewById<ViewGroup>(R.id.container_1) }
        .flatMap { strip -> (0 until strip.childCount).map { strip.getChildAt(it) } }
        .filter { it.isShown }
        .map { row -> row.all().filterIsInstance<TextView>().joinToString("") { it.text } }

    private fun closePanels() = repeat(3) { TipsOverlayManager.dismiss(false); idle() }

    /** The Search tab's results for "林间". */
    private fun searchLinJian(): RecyclerView {
        tap(R.id.card4)
        tap(R.id.open_search_layout)
        main.findViewById<EditText>(R.id.edit).setText("林间")
        tap(R.id.start_search)
        val list = main.findViewById<RecyclerView>(R.id.rv_content)
        // Requires exactly three laid-out children as well, because play and more pick rows with
        // getChildAt, which matches adapter positions only while every row is on screen.
        assertTrue(waitFor { idle(50); results(list) == listOf("晨光小路", "旧街灯", "晚安，城市") && list.childCount == 3 })
        return list
    }

    /**
     * An adapter of any other type yields an empty list, so comparisons fail instead of throwing.
     */
    private fun items(list: RecyclerView) = (list.adapter as? UnifyAdapter)?.getCurrentItems() ?: emptyList()

    /**
     * Reads each item's name from whichever model it wraps; other items fall back to toString.
     */
    private fun results(list: RecyclerView): List<String?> = items(list).map {
        when (it) {
            is UnifyItem.CoolmeMediaItem -> it.coolmeMusicItem.NAME
            is UnifyItem.CloudMediaItem -> it.cloudMusicItem.NAME
            is UnifyItem.MediaItem -> it.musicSearchResult.songName
            else -> it.toString()
        }
    }

    /**
     * Every item must be a CoolmeMediaItem, or the cast throws.
     */
    private fun ids(list: RecyclerView) = items(list).map { (it as UnifyItem.CoolmeMediaItem).coolmeMusicItem.DC_TARGETID.toString() }

    /** Taps row [index] (its list becomes the queue and it plays) and waits for the saved queue. */
    private fun play(list: RecyclerView, index: Int) {
        idle(400) // taps closer than 300 ms apart count as one
        list.getChildAt(index).performClick()
        // The message shows the queue and the playing song if the wait runs out.
        assertTrue("queue ${savedQueueIds()} playing ${AudioDataManager.getCurrentPlayingAudio(app)}", waitFor { savedQueueIds().size == 3 && AudioDataManager.getCurrentPlayingAudio(app) != null })
        idle(400) // taps closer than 300 ms apart count as one
    }

    private fun more(list: RecyclerView, index: Int) {
        // Spaces this tap from the previous one, as play does.
        idle(400)
        list.getChildAt(index).findViewById<View>(R.id.icon_more).performClick()
        idle()
    }

    /** The download panel's qualities once every size has arrived. */
    private fun qualities(): List<String> {
        val rv = inTop<RecyclerView>(R.id.rv_quality)
        // A lambda, so each call reads the rows afresh while their sizes are still filling in.
        val titles = { (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() } }
        // Titles that still contain 计算中 have not received their size yet.
        assertTrue(waitFor { idle(50); titles().isNotEmpty() && titles().none { it.contains("计算中") } })
        return titles()
    }

    /** The phone's shared storage, with all-files access and the audio permission given to the app. */
    private fun allowStorage() {
        // Gives the shadow environment an external storage folder inside the app's cache
        // directory; musicDir resolves under it.
        ShadowEnvironment.addExternalDir(File(app.cacheDir, "sdcard").path)
        // Both the all-files app op and READ_MEDIA_AUDIO are set, so the app's storage checks pass
        // before a download is tried.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
    }

    private fun musicDir() = File(Environment.getExternalStorageDirectory(), "Music/R Music")

    private fun profileTab(title: String) {
        // single throws unless exactly one tab shows this title; the click goes to the text's
        // parent.
        main.findViewById<View>(R.id.tagTabLayout).all().single { it is TextView && it.text == title }.let { (it.parent as View).performClick() }
        idle(1000)
    }

    /** Shares row [index]'s song from its panel and returns the share id of the copied link. */
    private fun shareFromPanel(list: RecyclerView, index: Int): String {
        more(list, index)
        tapWord("分享")
        inTop<View>(R.id.one_confirm_button).performClick()
        assertTrue(waitFor { sharedId() != null })
        return sharedId()!!
    }

    /** The share id of the link on the clipboard. */
    private fun sharedId(): String? = app.getSystemService(ClipboardManager::class.java).primaryClip
        ?.getItemAt(0)?.text?.let { Uri.parse(it.toString()).getQueryParameter("id") }

    /** A link given to the launcher: the splash hands it on to the running MainActivity (singleTask). */
    private fun openLink(link: String) {
        // Runs the launcher activity on a VIEW intent carrying the link.
        Robolectric.buildActivity(StartActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        idle(2000)
        // Hands the intent the launcher started to the running MainActivity as a new intent, as a
        // singleTask activity would receive it.
        start.newIntent(shadowOf(app).nextStartedActivity)
        idle()
    }

    /**
     * Collects favourite changes as name-to-state pairs; the collector stops when events is
     * cancelled after the test.
     */
    private fun favouriteChanges() = mutableListOf<Pair<String, Boolean>>().also { seen ->
        events.launch { PlaylistEventBus.favoriteChangedEvent.collect { seen += it.songName to it.isFavorite } }
    }

    private fun token() = UserManager.getInstance(app).getUserToken()

    /**
     * Sends a synchronous form-encoded POST to the app's server address for path and parses the
     * reply as JSON; use closes the response, and body!! throws if the reply has no body.
     */
    private fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(MiddleOut.requestLink(path)).post(body).build()).execute()
            .use { return JSONObject(it.body!!.string()) }
    }

    /** Song ids in the user's playlist [id], as the server holds it. */
    private fun songsOf(id: String): List<String> =
        JSONArray(post("api/playlist", "action" to "detail", "playlist_id" to id, "token" to token()).getJSONObject("daten").getString("song_data"))
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("song_id") } }

    /**
     * The favourite list is the user's default favourite playlist, read like any other playlist.
     */
    private fun favourites() = songsOf(UserManager.getInstance(app).getDefaultFavoritePlaylist())
}
