/*
 * Shows a full-screen overlay where the user pans and zooms a photo behind a crop frame, then
 * crops what the frame covers to a PNG and uploads it as the avatar or background through
 * UserManager. showPhotoCut loads the image with Glide and sizes the frame after layout.
 * computeBaseScaleToCoverFrame sets the zoom floor so the image always fills the frame. The next
 * button runs onConfirmCrop, which opens a modal progress dialog, builds the file with
 * createCroppedImageFile and starts the upload. The object keeps uploadDialog and
 * uploadProgressText between calls, so showUploadDialog must run before progress updates and
 * dismissUploadDialog. ProgressRequestBody wraps an OkHttp body to report bytes as they are
 * written.
 */
package com.jaltaria.rcloud.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.card.MaterialCardView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.event.UserEventBus
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okio.Buffer
import okio.ForwardingSink
import okio.buffer

/**
 * 通用的头像/背景图裁剪上传工具
 */
@SuppressLint("StaticFieldLeak")
object PhotoDialogs {
    
    private var detectionDialog: AlertDialog? = null
    /**
     * Only one upload dialog exists at a time; showUploadDialog reuses it for the same activity,
     * and dismissUploadDialog clears it.
     */
    private var uploadDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Title view of the current upload dialog; updateUploadProgress writes the percentage into it.
     */
    private var uploadProgressText: android.widget.TextView? = null
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * uploadType 1 gives a square avatar frame with fully rounded corners; any other value gives a
     * background frame with the aspect ratio photoWidth:photoHeight, where a non-positive
     * dimension counts as 1.
     */
    fun showPhotoCut(
        context: Context,
        photoUri: android.net.Uri,
        photoWidth: Int,
        photoHeight: Int,
        uploadType: Int
    ) {
        // Null when the context is not a FragmentActivity; the overlay still opens, but
        // onConfirmCrop then only shows a toast.
        val activity = context as? FragmentActivity
        TipsDialogBuilder(context)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(true)
            .setRightTranslateOnlyEnabled(true)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.photo_cut) { contentView ->
                // 关闭按钮
                contentView.findViewById<View>(R.id.iv_end)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                }
                val rootView = contentView.findViewById<View>(R.id.photo_cut_root)
                // 根布局底部内边距适配系统栏
                InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(rootView)
                // 绑定图片
                val photoView = contentView.findViewById<PhotoView>(R.id.photo_view)
                // Clears scale, rotation and drawable so the new load starts from an unzoomed,
                // unrotated view.
                photoView?.let { v ->
                    v.setScale(1.0f, false)
                    v.rotation = 0.0f
                    v.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    v.setImageDrawable(null)
                }
                // Both caches are skipped, so the URI is decoded afresh on every open.
                Glide.with(contentView).load(photoUri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false leaves failure handling to Glide's normal path.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean = false
                        // Returning false lets Glide put the drawable into the PhotoView; the
                        // posted block runs after that, when photoView.drawable is set.
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            // Posted so the cover scale is computed once the loaded drawable is set.
                            photoView?.post {
                                val frame = contentView.findViewById<View>(R.id.crop_frame)
                                if (frame != null && photoView.drawable != null) {
                                    try {
                                        val baseScale = computeBaseScaleToCoverFrame(photoView, frame)
                                        // Making the cover scale the minimum level stops the user
                                        // from zooming out until the frame shows empty space;
                                        // medium and maximum are 2x and 4x of it.
                                        photoView.setScaleLevels(baseScale, 2.0f * baseScale, 4.0f * baseScale)
                                        photoView.setScale(baseScale, false)
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                            return false
                        }
                    })
                    .into(photoView)
                val cropFrame = contentView.findViewById<MaterialCardView>(R.id.crop_frame)
                val bottomBar = contentView.findViewById<View>(R.id.bottom_bar)
                val nextButton = contentView.findViewById<MaterialCardView>(R.id.btn_next)
                // Posted so the overlay has been measured; if it still has no size, the frame
                // keeps its layout size.
                contentView.post {
                    val containerW = contentView.width
                    val containerH = contentView.height
                    if (containerW <= 0 || containerH <= 0) return@post
                    // Leaves a 20dp margin on each side of the frame.
                    val paddingPx = (20 * contentView.resources.displayMetrics.density).toInt()
                    val maxW = (containerW - 2 * paddingPx).coerceAtLeast(1)
                    // The bottom bar's height is reserved as well, so the frame never sits under
                    // it.
                    val maxH = (containerH - 2 * paddingPx - (bottomBar?.height ?: 0)).coerceAtLeast(1)

                    val safeWCfg = if (photoWidth > 0) photoWidth else 1
                    val safeHCfg = if (photoHeight > 0) photoHeight else 1
                    val isAvatar = (uploadType == 1)

                    var resultW: Int
                    var resultH: Int
                    // Avatar example: container 1080x2200 at density 3 with a 300px bottom bar
                    // gives padding 60, maxW 960 and maxH 1780, so the frame is 960x960 with
                    // radius 480.
                    if (isAvatar) {
                        val minSize = kotlin.math.min(
                            kotlin.math.max(1, maxW),
                            kotlin.math.max(1, maxH)
                        )
                        resultW = minSize
                        resultH = minSize
                    } else {
                        // Fits the photo ratio to the width first: for 1920x1080, maxW 960 gives
                        // candidateH 540, so 960x540. For 1000x2000, candidateH 1920 is above maxH
                        // 1780, so the height is used: 1780 tall and 890 wide.
                        val candidateH = (maxW.toFloat() * safeHCfg / safeWCfg).toInt()
                        if (candidateH <= maxH) {
                            resultW = maxW
                            resultH = candidateH
                        } else {
                            resultH = maxH
                            resultW = (maxH.toFloat() * safeWCfg / safeHCfg).toInt()
                        }
                        if (resultW < 1) resultW = 1
                        if (resultH < 1) resultH = 1
                    }

                    val lp = cropFrame?.layoutParams
                    lp?.width = resultW
                    lp?.height = resultH
                    cropFrame?.layoutParams = lp
                    if (isAvatar) {
                        // 头像：圆角为宽高的一半
                        cropFrame?.radius = resultW / 2f
                    } else {
                        // 背景：方形不需要圆角
                        cropFrame?.radius = 0f
                    }
                    // After the frame is resized, the cover scale is worked out again, because the
                    // Glide listener may have run against the old frame size.
                    photoView?.requestLayout()
                    cropFrame?.requestLayout()
                    // 放大图片使其铺满裁剪框
                    photoView?.post {
                        if (photoView != null && cropFrame != null) {
                            try {
                                val baseScale = computeBaseScaleToCoverFrame(photoView, cropFrame)
                                photoView.setScaleLevels(baseScale, 2.0f * baseScale, 4.0f * baseScale)
                                photoView.setScale(baseScale, false)
                            } catch (_: Exception) {
                            }
                        }
                    }
                }

                // 下一步（裁剪并上传）
                nextButton.setOnClickListener { v ->
                    onConfirmCrop(
                        activity,
                        context,
                        photoView,
                        cropFrame,
                        uploadType,
                        v
                    )
                }
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .setOnDismissListener { }
            .show()
    }

    /**
     * Runs on the click thread: the dialog is shown first, then the crop is done at once and the
     * upload starts. Each result callback closes the dialog, reacts to success or failure and
     * deletes the temporary file in both cases.
     */
    private fun onConfirmCrop(
        activity: FragmentActivity?,
        context: Context,
        photoView: PhotoView?,
        cropFrame: MaterialCardView?,
        uploadType: Int,
        rootView: View
    ) {
        if (activity == null) {
            Toast.makeText(context, "无法获取Activity", Toast.LENGTH_SHORT).show()
            return
        }
        showUploadDialog(activity)
        val croppedFile = createCroppedImageFile(activity, photoView, cropFrame)
        if (croppedFile != null) {
            val userManager = UserManager.getInstance(context)
            val progressCallback = { uploaded: Long, total: Long -> onUploadProgress(activity, uploaded, total) }
            // Same test as showPhotoCut, so the upload target matches the frame shape the user
            // saw.
            if (uploadType == 1) {
                val resultAction = { result: Result<String> ->
                    dismissUploadDialog()
                    result.onSuccess { fileUrl ->
                        userManager.updateAvatar(fileUrl)
                        Toast.makeText(context, "头像上传成功", Toast.LENGTH_SHORT).show()
                        TipsOverlayManager.dismiss()
                        // Launched in the activity's lifecycleScope, so the event is not emitted
                        // if the activity is already destroyed.
                        activity.lifecycleScope.launch {
                            UserEventBus.emitAvatarUpdated(fileUrl, true)
                        }
                    }.onFailure { e ->
                        Toast.makeText(context, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        Log.e("PhotoDialogs", "头像上传失败", e)
                        activity.lifecycleScope.launch {
                            // A failure is reported with an empty URL and false, so listeners can
                            // tell it apart from a success.
                            UserEventBus.emitAvatarUpdated("", false)
                        }
                    }
                    croppedFile.delete()
                    Unit
                }
                userManager.uploadAvatar(croppedFile, null, activity, progressCallback, resultAction)
            } else {
                val resultAction = { result: Result<String> ->
                    dismissUploadDialog()
                    result.onSuccess { fileUrl ->
                        userManager.updateBackground(fileUrl)
                        Toast.makeText(context, "背景图上传成功", Toast.LENGTH_SHORT).show()
                        TipsOverlayManager.dismiss()
                        activity.lifecycleScope.launch {
                            UserEventBus.emitBackgroundUpdated(fileUrl, true)
                        }
                    }.onFailure { e ->
                        Toast.makeText(context, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        Log.e("PhotoDialogs", "背景图上传失败", e)
                        activity.lifecycleScope.launch {
                            UserEventBus.emitBackgroundUpdated("", false)
                        }
                    }
                    croppedFile.delete()
                    Unit
                }
                userManager.uploadBackground(croppedFile, null, activity, progressCallback, resultAction)
            }
        } else {
            // There is no file and no upload, so the dialog opened above must be closed here.
            dismissUploadDialog()
            Toast.makeText(context, "裁剪失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissUploadDialog() {
        uploadDialog?.dismiss()
        uploadDialog = null
    }

    /**
     * 按照比例放大图片以铺满裁剪框
     */
    private fun computeBaseScaleToCoverFrame(photoView: PhotoView, cropFrame: View): Float {
        val drawable = photoView.drawable ?: return photoView.minimumScale
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            return photoView.minimumScale
        }
        val minScale = photoView.minimumScale
        try {
            // The display rectangle must be measured at minScale, since the ratios below are
            // multiplied by minScale.
            photoView.setScale(minScale, false)
        } catch (_: Throwable) {
        }
        val displayRect = getDisplayRect(photoView) ?: return minScale
        val frameW = cropFrame.width.toFloat().coerceAtLeast(1f)
        val frameH = cropFrame.height.toFloat().coerceAtLeast(1f)
        val rectW = displayRect.width().coerceAtLeast(1f)
        val rectH = displayRect.height().coerceAtLeast(1f)
        val viewW = photoView.width.toFloat().coerceAtLeast(1f)
        val viewH = photoView.height.toFloat().coerceAtLeast(1f)
        // 同时覆盖裁剪框和整个 PhotoView，避免出现空白边
        val coverFrame = maxOf(frameW / rectW, frameH / rectH, 1f)
        val coverView = maxOf((viewW + 1f) / rectW, (viewH + 1f) / rectH, 1f)
        // The extra 1% keeps rounding from leaving a thin gap at the edges.
        return maxOf(coverFrame, coverView) * minScale * 1.01f
    }

    // 当前图片矩阵下图片在视图中的显示区域
    private fun getDisplayRect(photoView: PhotoView): RectF? {
        val drawable = photoView.drawable ?: return null
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        photoView.imageMatrix.mapRect(rect)
        return rect
    }

    /**
     * Draws the whole PhotoView into a bitmap of its own size and cuts out the frame's area, found
     * from the screen positions of the two views. The crop area is limited to the bitmap bounds.
     * Example: view at (0,100), frame at (60,700) of size 960x540 gives the region from (60,600)
     * to (1020,1140). Returns null on any failure.
     */
    private fun createCroppedImageFile(
        activity: FragmentActivity,
        photoView: android.view.View?,
        cropFrame: android.view.View?
    ): File? {
        if (photoView == null || cropFrame == null) return null
        val viewWidth = photoView.width
        val viewHeight = photoView.height
        if (viewWidth <= 0 || viewHeight <= 0) {
            android.util.Log.e("PhotoDialogs", "Invalid photoView size: w=$viewWidth, h=$viewHeight")
            return null
        }
        // 安全地绘制快照
        val fullBitmap = try {
            val bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            photoView.draw(canvas)
            bmp
        } catch (e: Exception) {
            Log.e("PhotoDialogs", "Create photo bitmap failed: ${e.message}")
            return null
        }
        val photoViewLocation = IntArray(2)
        val cropFrameLocation = IntArray(2)
        photoView.getLocationOnScreen(photoViewLocation)
        cropFrame.getLocationOnScreen(cropFrameLocation)
        // A frame that starts above or left of the view is clamped to the view's edge.
        val localLeft = (cropFrameLocation[0] - photoViewLocation[0]).coerceAtLeast(0)
        val localTop = (cropFrameLocation[1] - photoViewLocation[1]).coerceAtLeast(0)
        val localRight = (localLeft + cropFrame.width).coerceAtMost(fullBitmap.width)
        val localBottom = (localTop + cropFrame.height).coerceAtMost(fullBitmap.height)
        val cropWidth = localRight - localLeft
        val cropHeight = localBottom - localTop
        if (cropWidth <= 0 || cropHeight <= 0) {
            android.util.Log.e("PhotoDialogs", "Invalid crop rect: l=$localLeft,t=$localTop,r=$localRight,b=$localBottom, pv=${fullBitmap.width}x${fullBitmap.height}")
            try { fullBitmap.recycle() } catch (_: Throwable) { }
            return null
        }
        // 安全裁剪
        val croppedBitmap = try {
            // The finally block frees the full snapshot whether or not the crop succeeds.
            Bitmap.createBitmap(fullBitmap, localLeft, localTop, cropWidth, cropHeight)
        } catch (e: Exception) {
            android.util.Log.e("PhotoDialogs", "Crop bitmap failed: ${e.message}")
            return null
        } finally {
            try { fullBitmap.recycle() } catch (_: Throwable) { }
        }
        // getExternalFilesDir returns null when external storage is unavailable; app-internal
        // storage is then used instead.
        val tempDir = activity.getExternalFilesDir("avatar_crop") ?: activity.filesDir
        if (!tempDir.exists()) tempDir.mkdirs()
        // A millisecond timestamp in the name keeps successive crops from overwriting each other.
        val imageFile = File(tempDir, "crop_${System.currentTimeMillis()}.png")
        return try {
            FileOutputStream(imageFile).use { out ->
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
                out.flush()
            }
            try { croppedBitmap.recycle() } catch (_: Throwable) { }
            // A missing or empty file counts as a failure; it is deleted and null is returned.
            if (imageFile.exists() && imageFile.length() > 0L) imageFile else null.also { runCatching { imageFile.delete() } }
        } catch (e: Exception) {
            Log.e("PhotoDialogs", "createCroppedImageFile failed: ${e.message}")
            runCatching { imageFile.delete() }
            runCatching { croppedBitmap.recycle() }
            null
        }
    }

    /**
     * 显示上传专用对话框
     */
    private fun showUploadDialog(activity: FragmentActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (uploadDialog != null && uploadDialog?.context !== activity) {
            uploadDialog?.dismiss()
            uploadDialog = null
        }
        if (uploadDialog == null) {
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null)
            val tvTitle = dialogView.findViewById<android.widget.TextView>(R.id.tv_title)
            tvTitle?.text = "上传中..."
            uploadProgressText = tvTitle
            uploadDialog = AlertDialog.Builder(activity, 0)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            uploadDialog?.show()
            // The transparent background and the fixed 130dp square are set after show(), once the
            // dialog window exists.
            uploadDialog?.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val size = (130 * activity.resources.displayMetrics.density).toInt()
                window.setLayout(size, size)
            }
        }
    }

    /**
     * Progress callback of the avatar and background uploads.
     */
    @JvmStatic fun onUploadProgress(activity: FragmentActivity, uploaded: Long, total: Long) {
        if (total > 0L) {
            updateUploadProgress(activity, (uploaded * 100L / total).toInt())
        }
    }

    /**
     * 更新上传进度显示
     */
    private fun updateUploadProgress(activity: FragmentActivity, progress: Int) {
        // Progress can arrive from a network thread, but the TextView may only be changed on the
        // main thread.
        activity.runOnUiThread {
            uploadProgressText?.text = "进度${progress}%"
        }
    }

    /**
     * Passes the wrapped body's type and length through unchanged and counts the bytes written to
     * report progress.
     */
    class ProgressRequestBody(
        private val delegate: okhttp3.RequestBody,
        private val onProgress: (Long, Long) -> Unit
    ) : okhttp3.RequestBody() {
        /**
         * An IOException turns into -1, meaning unknown length, which onUploadProgress ignores.
         */
        override fun contentLength(): Long {
            return try {
                delegate.contentLength()
            } catch (_: java.io.IOException) {
                -1
            }
        }

        override fun contentType(): okhttp3.MediaType? = delegate.contentType()

        override fun writeTo(sink: okio.BufferedSink) {
            // 统计已写入的字节数并回调进度
            val countingSink = object : ForwardingSink(sink) {
                private var bytesWritten = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    // The length is asked for again on every chunk, so a delegate that failed to
                    // report its length sends -1 each time.
                    onProgress(bytesWritten, contentLength())
                }
            }
            // The wrapped body writes into this buffer; its data reaches the counting sink in
            // chunks as the buffer fills.
            val bufferedSink = countingSink.buffer()
            delegate.writeTo(bufferedSink)
            // Without this flush the last buffered bytes would not reach the counting sink, and
            // the final progress update would not be sent.
            bufferedSink.flush()
        }
    }

}
