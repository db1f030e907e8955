/*
 * Drives the app's tool screens under Robolectric with native graphics while the StandIn server
 * answers their network calls. Most tests sign in through standIn.startAsNewUser(), then reach
 * screens by taps or explicit intents, and wait on asynchronous results by polling the main
 * looper. Helpers at the end find and tap views by their text and build the test content: QR
 * bitmaps, NV21 camera frames, JPEG and PNG pictures, a small MP4 and a motion photo. DeviceMedia
 * is registered under MediaStore's authority, so gallery queries read an in-memory SQLite table
 * over temporary files. The After hook closes that database and empties TipsOverlayManager's
 * overlay list, since both would otherwise carry into the next test.
 */
package com.jaltaria.rcloud

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.chrisbanes.photoview.PhotoView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jaltaria.rcloud.notify.InteractiveMessageFragment
import com.jaltaria.rcloud.notify.NotifyFragment
import com.jaltaria.rcloud.notify.NotifyManager
import com.jaltaria.rcloud.notify.NotifyTestActivity
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.PhotoGalleryActivity
import com.jaltaria.rcloud.photoview.VideoGalleryActivity
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.toolkit.qrtik.DimensionalActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.keystore.AndroidKeyStoreProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.Security
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Tool screens, from the app's start as a new user, against the stand-in: notifications (the test
 * screen, the Home panel and badge), the QR scan, the photo and video galleries over the device's
 * media store, and the keystore screen. Screens no other screen opens get an explicit intent.
 * Native graphics: the pictures and the QR decoding need real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ToolScreensTest {
    /**
     * A fresh StandIn server process for each test, started before it and stopped after it.
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * The media provider this test registered, kept so the After hook can close its database; it
     * stays null when the test adds no media.
     */
    private var media: DeviceMedia? = null

    /** Panels stay registered in TipsOverlayManager (a singleton) after their activity is gone. */
    @After
    fun forgetPanelsAndMedia() {
        // The overlay list is reached by reflection and cleared, so panels registered by this
        // test's activities cannot answer in the next one.
        media?.shutdown()
        (TipsOverlayManager::class.java.getDeclaredField("overlays").apply { isAccessible = true }.get(TipsOverlayManager) as MutableList<*>).clear()
    }

    @Test
    fun notificationsFromTheTestScreenReachTheHomePanelAndBadgeUntilRead() {
        // No notification exists yet, so Home's badge must start hidden.
        val home = standIn.startAsNewUser().get()
        assertFalse(home.findViewById<View>(R.id.new_notify).isShown)
        val screen = open(NotifyTestActivity::class.java)
        // Each tap waits until the test screen's log has grown by the expected text, so every step
        // finishes against the server before the next one starts.
        screen.tap(R.id.btnCreateGlobal, "notifyId=")
        screen.tap(R.id.btnGetGlobalList, "系统测试通知 (未读)")

        // Home, opened again, shows the badge; its bell opens the panel with the notification on the first page.
        val again = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // The badge is set from an asynchronous answer, so the freshly built MainActivity is
        // polled until it shows.
        assertTrue(waitFor { again.findViewById<View>(R.id.new_notify).isShown })
        again.findViewById<View>(R.id.iv_notify).performClick()
        val list = waitForList<NotifyFragment>(again)
        assertEquals("系统测试通知", list.text(0, R.id.tv_title))
        assertEquals("这是一条测试全局通知", list.text(0, R.id.tv_content))

        // The read mark goes through the test screen; the server's unread total must then read
        // zero.
        screen.tap(R.id.btnMarkGlobalRead, "已将 1 条全局通知标记为已读")
        screen.tap(R.id.btnHasNew, "totalUnread=0")
    }

    @Test
    fun scanAsksForTheCameraTogglesTheTorchAndChimesOnACode() {
        val main = standIn.startAsNewUser().get()
        // The click on card4 must settle on the looper before open_scan can be found and clicked.
        main.findViewById<View>(R.id.card4).performClick()
        idle()
        main.findViewById<View>(R.id.open_scan).performClick()
        // Camera 0 is registered before DimensionalActivity is built, so the activity finds a
        // camera when it looks for one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 }) // the phone's back camera
        val scan = Robolectric.buildActivity(DimensionalActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The activity asks for the permission while it is set up, and the shadow records that
        // request; its code is passed back below.
        val asked = shadowOf(scan).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())

        // The user allows it and the preview surface comes up: the camera opens and previews.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric delivers no permission answer by itself, so the grant is recorded and the
        // callback is called by hand with the recorded request code.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The preview SurfaceView is camera_preview's first child. Its fake holder never creates a
        // surface by itself, so each registered callback is told that one now exists.
        val holder = shadowOf(scan.findViewById<ViewGroup>(R.id.camera_preview).getChildAt(0) as SurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // camera() reads the activity's camera field by reflection; the poll covers the time until
        // it is opened and previewing.
        assertTrue(waitFor { scan.camera()?.let { shadowOf(it).isPreviewing } == true })
        val camera = scan.camera()!!

        // Two clicks toggle the torch: the first sets FLASH_MODE_TORCH, the second FLASH_MODE_OFF,
        // both read from the same camera's parameters.
        scan.findViewById<View>(R.id.iv_flashlight).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        scan.findViewById<View>(R.id.iv_flashlight).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)

        // A frame showing a code: the ringtone plays.
        var chime: ShadowMediaPlayer? = null
        // MediaInfo(800, 0) makes the shadow treat any data source as 800 ms long and ready
        // without delay, so the chime can reach STARTED. The create listener keeps whichever
        // player the scan makes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> chime = player }
        // The frame is built at the camera's preview size, so its byte count matches what a real
        // preview callback would deliver.
        shadowOf(camera).invokePreviewCallback(frameShowing("rcloud://song?id=1", camera.parameters.previewSize))
        assertTrue(waitFor { chime?.state == ShadowMediaPlayer.State.STARTED })
        // The chime must be the app's raw ringtone resource, addressed by an android.resource URI.
        assertEquals(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.ringtone}"), chime!!.dataSource)
    }

    @Test
    fun photoGalleryListsFoldersAndShowsAZoomableViewerThatPlaysMotionPhotos() {
        standIn.startAsNewUser()
        // The ages passed to add() are seconds, so the motion photo at 0 is the newest, IMG_0411
        // is a minute older and the screenshot is a day older.
        val media = deviceMedia()
        media.add("MVIMG_0412.jpg", "Camera", 0, motionPhoto())
        media.add("IMG_0411.jpg", "Camera", 60, picture(Color.BLUE))
        media.add("Screenshot_01.png", "Screenshots", 86_400, picture(Color.GREEN, png = true))
        val gallery = open(PhotoGalleryActivity::class.java)
        val grid = gallery.findViewById<RecyclerView>(R.id.rv_photo_groups)
        // One cell for each of the three photos, across both folders.
        assertTrue(waitFor { grid.childCount == 3 })

        // The newest photo, a motion photo: the viewer marks it, zooms on a double tap and plays while held.
        grid.getChildAt(0).findViewById<View>(R.id.iv_photo).performClick()
        // The viewer opens inside the gallery's own window, so it is searched for from the decor
        // view.
        val viewer = gallery.window.decorView
        val page = waitForPage(viewer.findViewById(R.id.pager), 0)
        val photo = page.findViewById<PhotoView>(R.id.photo_view)
        val motion = page.findViewById<PlayerView>(R.id.player_view)
        // The badge, the decoded picture and the motion player arrive asynchronously, so the poll
        // waits for all three.
        assertTrue(waitFor { viewer.findViewById<View>(R.id.badge).isShown && photo.drawable != null && motion.player != null })
        photo.doubleTap()
        // PhotoView starts at scale 1; a double tap must zoom past 1.5.
        assertTrue(photo.scale > 1.5f)
        val player = motion.player!!
        // The clip appended to the JPEG must be prepared before the hold, or isPlaying would stay
        // false.
        assertTrue(waitFor { player.playbackState == androidx.media3.common.Player.STATE_READY })
        // An ACTION_DOWN followed by 700 ms of looper time with no ACTION_UP acts as a press held
        // that long; the player must then be shown and playing, and the ACTION_UP must hide and
        // stop it.
        photo.touch(MotionEvent.ACTION_DOWN)
        idle(700)
        assertTrue(motion.isShown && player.isPlaying)
        photo.touch(MotionEvent.ACTION_UP)
        assertFalse(motion.isShown || player.isPlaying)
        player.release()
        // Page 1 holds IMG_0411, a plain JPEG with no clip, so the motion badge must disappear.
        viewer.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        assertTrue(waitFor { !viewer.findViewById<View>(R.id.badge).isShown })
        viewer.findViewById<View>(R.id.btn_back).performClick()
        idle(1000)

        // Folders: all photos first, then each folder with its count; choosing one shows its photos.
        gallery.findViewById<View>(R.id.folder_selector_card).performClick()
        idle(500)
        val folders = gallery.window.decorView.findViewById<RecyclerView>(R.id.rv_folders)
        // Each label joins the folder name and its count text with a space; the first row counts
        // all three photos.
        assertEquals(listOf("最近照片 (3)", "Camera (2)", "Screenshots (1)"), (0 until folders.childCount).map {
            folders.text(it, R.id.tv_folder_name) + " " + folders.text(it, R.id.tv_photo_count)
        })
        // Row 2 is Screenshots, which holds one photo, so the grid must shrink to a single cell.
        folders.getChildAt(2).performClick()
        assertTrue(waitFor { grid.adapter!!.itemCount == 1 && grid.childCount == 1 })
        assertEquals("Screenshots", gallery.findViewById<TextView>(R.id.tv_current_folder).text.toString())
    }

    @Test
    fun avatarPickedInTheGalleryPanelIsCroppedAndUploaded() {
        val home = standIn.startAsNewUser().get()
        val media = deviceMedia()
        media.add("IMG_0411.jpg", "Camera", 0, picture(Color.BLUE))
        media.add("IMG_0410.jpg", "Camera", 60, picture(Color.RED))
        // The phone's shared storage, to which the user gave the app all-files access.
        ShadowEnvironment.addExternalDir(File(app.cacheDir, "sdcard").path)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)

        // Settings, then the profile row, then the avatar row; tapRow finds each one by its shown
        // text and idles 500 ms after the tap.
        home.findViewById<View>(R.id.iv_settings).performClick()
        idle(500)
        home.tapRow("修改个人信息")
        home.tapRow("查看你的头像")
        val grid = home.window.decorView.findViewById<RecyclerView>(R.id.rv_photo_groups)
        assertTrue(waitFor { grid.childCount == 2 })
        // rl_select_container selects the newest photo, and btn_next opens the crop view in the
        // same window, whose own btn_next starts the upload.
        grid.getChildAt(0).findViewById<View>(R.id.rl_select_container).performClick()
        home.window.decorView.findViewById<View>(R.id.btn_next).performClick()
        idle(1000)
        val crop = home.window.decorView.findViewById<ViewGroup>(R.id.photo_cut_root)
        crop.findViewById<View>(R.id.btn_next).performClick()
        // The upload goes to the StandIn server; the toast confirms its answer, and the user's
        // stored avatar must then point under uploads/avatar/.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "头像上传成功" })
        assertTrue(UserManager.getInstance(app).avatar!!.contains("uploads/avatar/"))
    }

    @Test
    fun videoGalleryGroupsByDayFiltersByFolderAndPlaysATappedVideo() {
        standIn.startAsNewUser()
        val media = deviceMedia()
        val clip = media.add("VID_0412.mp4", "Camera", 0, mp4(), durationMs = 1_000)
        // Two days old and 65 000 ms long, so its day header is a date rather than 今天 and its
        // duration label reads 1:05.
        media.add("trailer.mp4", "Movies", 2 * 86_400, mp4(), durationMs = 65_000)
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        val controller = Robolectric.buildActivity(VideoGalleryActivity::class.java, Intent(app, VideoGalleryActivity::class.java)).setup()
        val gallery = controller.get()
        val groups = gallery.findViewById<RecyclerView>(R.id.rv_photo_groups)
        assertTrue(waitFor { groups.childCount == 2 })
        // add() and this line both read System.currentTimeMillis, so the expected header and the
        // stored date_added come from the same clock.
        val twoDaysAgo = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(System.currentTimeMillis() - 2 * 86_400_000L)
        assertEquals(listOf("今天", twoDaysAgo), listOf(groups.text(0, R.id.tv_date), groups.text(1, R.id.tv_date)))
        assertEquals("1:05", groups.getChildAt(1).findViewById<RecyclerView>(R.id.rv_photos).text(0, R.id.tv_duration))

        // Tapping today's video plays it in the player over the list; closing stops it.
        groups.getChildAt(0).findViewById<RecyclerView>(R.id.rv_photos).getChildAt(0).findViewById<View>(R.id.iv_photo).performClick()
        val player = gallery.findViewById<PlayerView>(R.id.video_View).player!!
        // The tapped cell must play its row's content URI, not the file path in _data.
        assertEquals(clip, player.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(waitFor { player.isPlaying })
        assertTrue(gallery.findViewById<View>(R.id.player_include).isShown)
        gallery.findViewById<View>(R.id.iv_close).performClick()
        idle(1000)
        assertFalse(gallery.findViewById<View>(R.id.player_include).isShown || player.isPlaying)

        gallery.findViewById<View>(R.id.folder_selector_card).performClick()
        idle(500)
        gallery.tapRow("Movies")
        assertTrue(waitFor { groups.adapter!!.itemCount == 1 && groups.childCount == 1 })
        assertEquals(twoDaysAgo, groups.text(0, R.id.tv_date))
        controller.pause().stop().destroy() // releases the player
    }

    @Test
    fun keystoreScreenEncryptsDecryptsCopiesAndDeletesItsKey() {
        // The provider is installed before anything starts, so the screen finds "AndroidKeyStore"
        // when it checks for support.
        installKeyStore()
        standIn.startAsNewUser()
        val screen = open(KeystoreTestActivity::class.java)
        assertTrue(screen.text(R.id.tvSupportStatus).startsWith("✓"))
        screen.findViewById<EditText>(R.id.etInput).setText("今晚八点 rehearsal")
        screen.findViewById<View>(R.id.btnEncrypt).performClick()
        val sealed = screen.text(R.id.tvEncrypted)
        assertEquals("加密成功", ShadowToast.getTextOfLatestToast())
        // The ciphertext must be two Base64 parts joined by a colon, with none of the plain text
        // readable in it.
        assertTrue(sealed.matches(Regex("[A-Za-z0-9+/]+=*:[A-Za-z0-9+/]+=*")) && !sealed.contains("rehearsal"))

        screen.findViewById<View>(R.id.btnDecrypt).performClick()
        assertEquals("今晚八点 rehearsal", screen.text(R.id.tvDecrypted))
        screen.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(sealed, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())

        screen.findViewById<View>(R.id.btnDeleteKey).performClick()
        assertEquals("密钥已删除，请重新加密", screen.text(R.id.tvEncrypted))
        // Checks that the key itself has left the provider, not only that the screen's text
        // changed.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("PlaytimeEncryptionKey"))
        screen.findViewById<View>(R.id.btnDecrypt).performClick()
        // With the key deleted and the text reset, decrypting has nothing to work on and says so
        // by toast.
        assertEquals("请先加密文本", ShadowToast.getTextOfLatestToast())
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    fun personalNotificationsListOnTheSecondPageAndFailuresShowTheServerMessage() {
        val home = standIn.startAsNewUser().get()
        val user = UserManager.getInstance(app)
        // Another account writes to this user (api/notify create_personal).
        assertTrue(runBlocking { NotifyManager.createPersonal(user.getUserToken(), user.getUserId(), "新的关注", "有人关注了你", "user") }.isSuccess)

        home.findViewById<View>(R.id.iv_notify).performClick()
        idle(1000)
        // The tab is found by its label, and tapRow climbs from that label to the nearest ancestor
        // that takes clicks.
        home.window.decorView.findViewById<ViewGroup>(R.id.tagTabLayout).tapRow("互动消息")
        assertEquals("新的关注", waitForList<InteractiveMessageFragment>(home).text(0, R.id.tv_title))

        val screen = open(NotifyTestActivity::class.java)
        // The list, the read mark and the list again must show the same notification first unread,
        // then read.
        screen.tap(R.id.btnGetList, "新的关注 (未读)")
        screen.tap(R.id.btnMarkRead, "已将 1 条通知标记为已读")
        screen.tap(R.id.btnGetList, "新的关注 (已读)")
        // The test screen's own recipient is an account the stand-in does not hold.
        screen.tap(R.id.btnCreatePersonal, "✗ 失败: 用户不存在")
    }

    @Test
    fun pickedPicturesAreDecodedWholeOrByTheirMiddleAndOthersRefused() {
        // No sign-in here: the picker flow and the decoding run on the device alone.
        val media = deviceMedia()
        val plain = media.add("plain.png", "Screenshots", 0, picture(Color.GRAY, png = true))
        // A 600×800 white picture with a 200 px code at (200, 300) spans x 200–400 and y 300–500,
        // so the code is whole and centred on (300, 400).
        val code = media.add("code.png", "Screenshots", 0, picture(Color.WHITE, png = true, width = 600, height = 800) {
            it.draw(qr("https://music-api.example/share?id=7", 200), 200, 300)
        })
        // A code in the middle, cut-off codes of the same size at two edges: the whole picture gives nothing, its middle does.
        val crowded = media.add("crowded.png", "Screenshots", 0, picture(Color.WHITE, png = true, width = 600, height = 800) {
            it.draw(qr("https://music-api.example/share?id=8", 200), 200, 300)
            // At (-50, 600) the code loses its left 50 px and ends at the bottom edge; at (450,
            // -50) it loses its right and top 50 px.
            it.draw(qr("https://music-api.example/share?id=1", 200), -50, 600)
            it.draw(qr("https://music-api.example/share?id=2", 200), 450, -50)
        })
        // Each case opens a fresh scan screen, answers its pick intent with the picture's content
        // URI, and expects either the verifying overlay or the no-code toast.
        for ((picture, verifies) in listOf(plain to false, code to true, crowded to true)) {
            val scan = open(DimensionalActivity::class.java)
            scan.findViewById<View>(R.id.iv_album).performClick()
            val pick = shadowOf(scan).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            // Reset, so a toast from an earlier case cannot end the wait below.
            ShadowToast.reset()
            shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
            // The picture is decoded off the main thread.
            assertTrue(waitFor { scan.findViewById<View>(R.id.loading_overlay).isShown || ShadowToast.shownToastCount() > 0 })
            // The overlay shows only for a picture in which a code was found.
            assertEquals(verifies, scan.findViewById<View>(R.id.loading_overlay).isShown)
            if (verifies) assertEquals("验证中...", scan.text(R.id.tv_loading))
            else assertEquals("未在图片中识别到二维码", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun refusedCameraLeavesItShutAndSaysWhy() {
        val scan = open(DimensionalActivity::class.java)
        val asked = shadowOf(scan).lastRequestedPermission
        // No permission is granted in this test, and the denial goes back through the recorded
        // request.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val holder = shadowOf(scan.findViewById<ViewGroup>(R.id.camera_preview).getChildAt(0) as SurfaceView).fakeSurfaceHolder
        // The surface still appears after the denial; the camera must stay unopened.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        idle(500)
        assertEquals("Camera permission is required to scan QR codes", ShadowToast.getTextOfLatestToast())
        assertNull(scan.camera())
    }

    @Test
    fun savedCiphertextIsOfferedAgainWhenTheKeystoreScreenReopens() {
        installKeyStore()
        // No sign-in: the screen's saved ciphertext alone must carry over to a second instance.
        val first = open(KeystoreTestActivity::class.java)
        first.findViewById<EditText>(R.id.etInput).setText("secret")
        first.findViewById<View>(R.id.btnEncrypt).performClick()
        idle()
        val again = open(KeystoreTestActivity::class.java)
        assertEquals(first.text(R.id.tvEncrypted), again.text(R.id.tvEncrypted))
        assertEquals("检测到保存的加密数据，点击解密测试", again.text(R.id.tvDecrypted))
        again.findViewById<View>(R.id.btnDecrypt).performClick()
        assertEquals("secret", again.text(R.id.tvDecrypted))
        // Deletes the key, so no key made here stays in the provider.
        again.findViewById<View>(R.id.btnDeleteKey).performClick()
    }

    // ---------------------------------------------------------------- the device and the user

    /** The device's key store provider (a device installs its own); fresh, as each test's classes are. */
    private fun installKeyStore() {
        // Security.addProvider ignores a provider whose name is already installed, so the previous
        // test's instance is removed first.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * Built and set up with an explicit intent, then idled so that work the screen posts at start
     * has run.
     */
    private fun <A : Activity> open(type: Class<A>): A = Robolectric.buildActivity(type, Intent(app, type)).setup().get().also { idle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The row is a child index among the laid-out views, not an adapter position, so it only
     * reaches rows on screen.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    /** Taps a button of the notification test screen and waits until its log shows [expected]. */
    private fun Activity.tap(button: Int, expected: String) {
        val log = findViewById<TextView>(R.id.tvResult)
        // Only text added after this length counts, so an earlier line with the same words cannot
        // pass.
        val before = log.text.length
        findViewById<View>(button).performClick()
        assertTrue("log: ${log.text}", waitFor { log.text.substring(before).contains(expected) })
    }

    /** The list of the notification panel's page held by fragment type [F], once it shows a row. */
    private inline fun <reified F : androidx.fragment.app.Fragment> waitForList(activity: MainActivity): RecyclerView {
        var list: RecyclerView? = null
        assertTrue(waitFor {
            // Looked up on every poll, since the fragment and its view may come later;
            // singleOrNull gives null while there is none, or more than one.
            list = activity.supportFragmentManager.fragments.filterIsInstance<F>().singleOrNull()?.view?.findViewById(R.id.rv_list)
            (list?.childCount ?: 0) > 0
        })
        return list!!
    }

    private fun waitForPage(pager: ViewPager2, position: Int): View {
        // ViewPager2 keeps its pages in its first child, a RecyclerView, and a page exists only
        // once that list has bound a holder for its position.
        val pages = pager.getChildAt(0) as RecyclerView
        assertTrue(waitFor { pages.findViewHolderForAdapterPosition(position) != null })
        return pages.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the row (or tab) showing [text]: the nearest view around it that takes clicks. */
    private fun Activity.tapRow(text: String) = (window.decorView as ViewGroup).tapRow(text)

    private fun ViewGroup.tapRow(text: String) {
        // Depth-first search for the first shown TextView whose text equals the label exactly.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view: View? = find(this) ?: throw AssertionError("no \"$text\" shown")
        // Climbs parents until one has a click listener; if none has one, view ends null and the
        // !! below fails the test.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        idle(500)
    }

    private fun View.touch(action: Int, at: Long = SystemClock.uptimeMillis()) {
        // The down time and the event time are both the given instant, and the touch lands at the
        // view's centre with no meta state.
        dispatchTouchEvent(MotionEvent.obtain(at, at, action, width / 2f, height / 2f, 0))
    }

    private fun View.doubleTap() {
        // A 40 ms press, an 80 ms gap and a second 40 ms press, with explicit times so the two
        // taps read as a double tap without real time passing.
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, t)
        touch(MotionEvent.ACTION_UP, t + 40)
        touch(MotionEvent.ACTION_DOWN, t + 120)
        touch(MotionEvent.ACTION_UP, t + 160)
        idle(500)
    }

    private fun DimensionalActivity.camera() =
        DimensionalActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(this) as Camera?

    /** A preview frame (NV21) of the camera pointed at a QR code holding [text]. */
    private fun frameShowing(text: String, size: Camera.Size): ByteArray {
        val (w, h) = size.width to size.height
        // The code's side is half the preview height, so it fits both ways; for a 640×480 preview
        // it is 240×240 and starts at (200, 120).
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2)
        // NV21 holds w×h luma bytes followed by w×h/2 interleaved chroma bytes; luma 255 and
        // chroma 128 make a white frame.
        val frame = ByteArray(w * h * 3 / 2) { (if (it < w * h) 255 else 128).toByte() }
        for (y in 0 until code.height) for (x in 0 until code.width) {
            // Dark modules set luma to 0 at row × w + column, shifted by the offsets that centre
            // the code.
            if (code.get(x, y)) frame[(y + (h - code.height) / 2) * w + x + (w - code.width) / 2] = 0
        }
        return frame
    }

    private fun qr(text: String, size: Int) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size).let { code ->
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            // Each pixel is set from its module, so the bitmap has only pure black and pure white.
            for (y in 0 until size) for (x in 0 until size) setPixel(x, y, if (code.get(x, y)) Color.BLACK else Color.WHITE)
        }
    }

    private fun Bitmap.draw(other: Bitmap, left: Int, top: Int) = android.graphics.Canvas(this).drawBitmap(other, left.toFloat(), top.toFloat(), null)

    private fun picture(color: Int, png: Boolean = false, width: Int = 320, height: Int = 240, draw: (Bitmap) -> Unit = {}): ByteArray {
        // The background is erased to the colour first, so the draw callback paints over it.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color); draw(this) }
        // Bitmap.compress ignores the quality of 90 for PNG, which is lossless.
        return ByteArrayOutputStream().also { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** A one-second MP4 clip: one MPEG-4 video track of ten small frames. */
    private fun mp4(): ByteArray {
        // Each box is a 4-byte big-endian size that counts the 8-byte header, then its 4-character
        // type, then its body.
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        }
        fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
        fun shorts(vararg v: Int): ByteArray = ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()
        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val frame = bytes(0, 0, 1, 0xB6, 0x10, 0x20, 0x30, 0x40)
        val config = bytes(0x20, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) + bytes(5, 10, 0, 0, 1, 0xB0, 1, 0, 0, 1, 0xB5, 9)
        val es = shorts(1) + bytes(0, 4, config.size) + config + bytes(6, 1, 2)
        val sampleEntry = box("mp4v", ByteArray(6), shorts(1), ByteArray(16), shorts(64, 64), ints(0x480000, 0x480000, 0), shorts(1),
            ByteArray(32), shorts(0x18, -1), box("esds", ints(0), bytes(3, es.size) + es))
        fun moov(dataAt: Int) = box("moov",
            box("mvhd", ints(0, 0, 0, 1000, 1000, 0x10000), shorts(0x100), ByteArray(10), matrix, ByteArray(24), ints(2)),
            box("trak",
                box("tkhd", ints(7, 0, 0, 1, 0, 1000), ByteArray(8), shorts(0, 0, 0, 0), matrix, ints(64 shl 16, 64 shl 16)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, 1000, 1000), shorts(0x55c4, 0)),
                    box("hdlr", ints(0, 0), "vide".toByteArray(), ByteArray(12), bytes(0)),
                    box("minf", box("vmhd", ints(1), shorts(0, 0, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box("stbl", box("stsd", ints(0, 1), sampleEntry), box("stts", ints(0, 1, 10, 100)), box("stsc", ints(0, 1, 1, 10, 1)),
                            box("stsz", ints(0, 0, 10, *IntArray(10) { frame.size })), box("stco", ints(0, 1, dataAt)))))))
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isomiso2mp41".toByteArray())
        // The chunk offset is stored in a fixed 4 bytes, so moov(0) has the same size as the final
        // moov. The data then starts after ftyp, moov and the 8-byte mdat header.
        return ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", *Array(10) { frame })
    }

    /** A phone's motion photo: a JPEG whose XMP describes the MP4 clip appended to it. */
    private fun motionPhoto(): ByteArray {
        val clip = mp4()
        val jpeg = picture(Color.rgb(200, 120, 40))
        val xmp = "http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
            "<rdf:Description rdf:about=\"\" xmlns:Camera=\"http://ns.google.com/photos/1.0/camera/\" xmlns:Container=\"http://ns.google.com/photos/1.0/container/\" " +
            "xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\" Camera:MotionPhoto=\"1\" Camera:MotionPhotoVersion=\"1\" Camera:MotionPhotoPresentationTimestampUs=\"0\">" +
            "<Container:Directory><rdf:Seq><rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" Item:Length=\"0\" Item:Padding=\"0\"/></rdf:li>" +
            "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"${clip.size}\" Item:Padding=\"0\"/></rdf:li>" +
            "</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>"
        val segment = xmp.toByteArray()
        // An APP1 segment is the marker FF E1 and then a big-endian length that counts its own two
        // bytes; a 1000-byte segment gets length 1002, written 0x03 0xEA.
        val app1 = byteArrayOf(-1, 0xE1.toByte(), ((segment.size + 2) shr 8).toByte(), (segment.size + 2).toByte()) + segment
        // The segment follows the JPEG's 2-byte start marker, and the clip follows the whole JPEG,
        // whose XMP gives the clip's length.
        return jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size) + clip
    }

    /**
     * Registers the provider under MediaStore.AUTHORITY for this test and keeps it for the After
     * hook.
     */
    private fun deviceMedia(): DeviceMedia = Robolectric.setupContentProvider(DeviceMedia::class.java, MediaStore.AUTHORITY).also { media = it }

    /** The device's media store: rows of an SQLite table per kind over real files, queried as MediaStore is. */
    class DeviceMedia : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database; the images and video tables
         * share one set of columns.
         */
        private val db = SQLiteDatabase.create(null).apply {
            for (table in listOf("images", "video")) {
                execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY, _display_name TEXT, bucket_display_name TEXT, bucket_id TEXT, " +
                    "relative_path TEXT, _data TEXT, _size INTEGER, mime_type TEXT, width INTEGER, height INTEGER, duration INTEGER, date_added INTEGER)")
            }
        }

        /** Adds a file [age] seconds old to [folder]; a name ending in .mp4 makes it a video. */
        fun add(name: String, folder: String, age: Long, bytes: ByteArray, durationMs: Long = 0): Uri {
            val table = if (name.endsWith(".mp4")) "video" else "images"
            // The temporary file's name ends with the media name, so its extension matches the
            // row.
            val file = File.createTempFile("media", name).apply { writeBytes(bytes); deleteOnExit() }
            val id = db.insert(table, null, ContentValues().apply {
                put("_display_name", name)
                put("bucket_display_name", folder)
                // Rows of the same folder get the same bucket_id, taken from the folder name's
                // hash.
                put("bucket_id", folder.hashCode().toString())
                put("relative_path", "DCIM/$folder/")
                put("_data", file.path)
                put("_size", bytes.size.toLong())
                // Only mp4 and png get their own type; "IMG_0411.jpg", for example, falls back to
                // image/jpeg.
                put("mime_type", mapOf("mp4" to "video/mp4", "png" to "image/png").getOrDefault(name.substringAfterLast('.'), "image/jpeg"))
                put("width", 320)
                put("height", 240)
                put("duration", durationMs)
                // date_added is in seconds, so age is subtracted from the current time in seconds.
                put("date_added", System.currentTimeMillis() / 1000 - age)
            })
            // The URI has the shape query() splits: segment 1 names the table and segment 3 the
            // row id.
            return Uri.parse("content://media/external/$table/media/$id")
        }

        override fun onCreate() = true

        override fun shutdown() = db.close()

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            if (uri.pathSegments[2] == "thumbnails") return MatrixCursor(projection) // none made yet
            val table = if (uri.pathSegments[1] == "video") "video" else "images"
            // A collection URI has no fourth segment, so the query then uses the caller's
            // selection and sort.
            val id = uri.pathSegments.getOrNull(3)
            return if (id != null) db.query(table, projection, "_id=?", arrayOf(id), null, null, null)
            else db.query(table, projection, selection, args, null, null, sort)
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            query(uri, arrayOf("_data"), null, null, null).use {
                // The row's _data path is opened read-only whatever mode is asked for.
                it.moveToFirst()
                ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
            }

        /**
         * The provider answers only queries and file opens; inserts, deletes and updates change
         * nothing and report so with null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
