/*
 * Scans QR codes with ZXing, either from live camera preview frames or from a picture picked from
 * the gallery. The camera is opened on a background thread only once camera permission is granted
 * and the preview surface exists, and it is released on pause or when the surface goes away.
 * Frames arrive through a one-shot preview callback, and an AtomicBoolean lets one frame at a time
 * onto the single-thread executor. There each frame is rotated to the display orientation, cropped
 * to a centred window and decoded, and then the callback is re-armed. Gallery pictures are decoded
 * on the same executor, first whole and then as a central crop.
 */
package com.jaltaria.rcloud.toolkit.qrtik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.scale
import androidx.lifecycle.Lifecycle

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.jaltaria.rcloud.R

import java.io.IOException
import java.util.Collections
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.min

import okhttp3.OkHttpClient

/**
 * ## 功能简介
 * 使用 ZXing 扫描二维码（相机预览帧或相册图片）。
 */

class DimensionalActivity : AppCompatActivity() {

    /**
     * CAMERA_REQUEST_CODE links the permission request in onCreate to the matching branch in
     * onRequestPermissionsResult.
     */
    companion object {
        private const val CAMERA_REQUEST_CODE = 100
        private const val TAG = "DimensionalActivity"
    }

    //信息显示
    private lateinit var surfaceView: SurfaceView
    private lateinit var surfaceHolder: SurfaceHolder
    /**
     * Null while no camera is open. stopCamera resets it, and the start paths open a camera only
     * while it is null.
     */
    private var camera: Camera? = null
    /**
     * Holds 0, 90, 180 or 270 as computed by setCameraDisplayOrientation. decodeFrame reads it on
     * the decode thread to choose how to rotate each frame.
     */
    private var displayOrientation: Int = 0

    //解码相关
    private val isDecoding = AtomicBoolean(false)
    /**
     * One thread, so preview frames and gallery pictures are decoded one after another and off the
     * main thread.
     */
    private lateinit var decodeExecutor: ExecutorService

    /**
     * Created on demand by playRingtone, then released and cleared when a clip completes.
     */
    private var mediaPlayer: MediaPlayer? = null //播放铃声

    // 显示加载
    private var loadingOverlay: View? = null
    private var loadingText: TextView? = null

    // 闪光灯
    private var isFlashOn = false
    /**
     * isFlashOn is also read by startCamera, so a reopened camera keeps the torch state that this
     * icon shows.
     */
    private lateinit var ivFlashlight: ImageView

    // 相册
    private lateinit var ivAlbum: ImageView

    //网络请求
    private val httpClient by lazy { OkHttpClient() }

    //相机初始化
    private var isStartingCamera = false

    //记录Surface是否已经创建
    private var isSurfaceCreated = false

    //预览帧回调
    private val previewCallback: Camera.PreviewCallback = Camera.PreviewCallback { data, cam ->
        if (cam == null) return@PreviewCallback
        // When a decode is still running the flag is already true, so this frame is dropped. The
        // one-shot callback is re-armed because it fires only once, and without the re-arm no
        // later frame would arrive.
        if (!isDecoding.compareAndSet(false, true)) {
            try { cam.setOneShotPreviewCallback(previewCallback) } catch (_: Exception) {}
            return@PreviewCallback
        }
        // The preview size is read here, before the hand-off, and passed with the frame so
        // decodeFrame knows the buffer's dimensions.
        val size = cam.parameters.previewSize
        // The decode task must clear isDecoding and re-arm the callback; decodeFrame does both on
        // each of its exit paths.
        decodeExecutor.execute {
            decodeFrame(data, size, this, cam)
        }
    }

    // 注册相册选择启动器
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // A cancelled pick or a null intent is ignored. The picture is decoded off the main
            // thread.
            result.data?.let { decodeExecutor.execute { handleGalleryResult(it) } }
        }
    }


    /**
     * Starting the camera needs both the permission and a created surface. onCreate, onResume,
     * surfaceCreated and onRequestPermissionsResult each check both conditions before calling
     * initializeCameraAsync, which ignores repeated calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_codeqr)

        // The preview SurfaceView is built in code and placed inside the camera_preview container.
        // Its holder callback drives camera start and stop.
        surfaceView = SurfaceView(this)
        findViewById<ViewGroup>(R.id.camera_preview).addView(surfaceView)

        ivFlashlight = findViewById(R.id.iv_flashlight)
        ivAlbum = findViewById(R.id.iv_album)

        val ivBack = findViewById<ImageView>(R.id.close)
        ivBack?.setOnClickListener { onBack() }

        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingText = findViewById(R.id.tv_loading)


        surfaceHolder = surfaceView.holder
        surfaceHolder.addCallback(surfaceCallback)

        decodeExecutor = Executors.newSingleThreadExecutor()

        ivAlbum.setOnClickListener { openGallery() }
        ivFlashlight.setOnClickListener { toggleFlashlight() }

        // Without permission the system dialog is shown, and starting the camera waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        } else {
            if (isSurfaceCreated && camera == null) {
                initializeCameraAsync()
            }
        }
    }

    /**
     * Releases the camera while the screen is in the background; onResume opens it again.
     */
    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (isSurfaceCreated && camera == null) {
                initializeCameraAsync()
            }
        }
    }


    fun onBack() {
        finish()
    }


    /**
     * Returns a new buffer of width*height*3/2 bytes, the size of a 4:2:0 frame: a full luma plane
     * followed by interleaved chroma pairs at half resolution. The input array is not changed.
     */
    private fun rotateYUV420Degree90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight * 3 / 2)
        // Rotate the Y luma
        var i = 0
        // Output row x is input column x read from bottom to top, so input pixel (x, y) lands at
        // row x, column imageHeight-1-y, which is a clockwise quarter turn. For a 4x2 frame the
        // output is 2 wide and 4 tall, and its first row is input pixels (0,1), (0,0).
        for (x in 0 until imageWidth) {
            for (y in imageHeight - 1 downTo 0) {
                yuv[i] = data[y * imageWidth + x]
                i++
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight
        var x = 0
        while (x < imageWidth) {
            for (y in imageHeight / 2 - 1 downTo 0) {
                yuv[i] = data[imageWidth * imageHeight + y * imageWidth + x + 1]
                i++
                yuv[i] = data[imageWidth * imageHeight + y * imageWidth + x]
                i++
            }
            x += 2
        }
        return yuv
    }

    /**
     * Counter-clockwise quarter turn: input pixel (x, y) lands at row imageWidth-1-x, column y.
     * For a 4x2 frame the first output row is input column 3 read top to bottom. The output size
     * is the same as in rotateYUV420Degree90.
     */
    private fun rotateYUV420Degree270(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight * 3 / 2)
        var i = 0
        for (x in imageWidth - 1 downTo 0) {
            for (y in 0 until imageHeight) {
                yuv[i] = data[y * imageWidth + x]
                i++
            }
        }
        i = imageWidth * imageHeight
        // Chroma pair columns are walked from the last one leftward, mirroring the luma loop.
        var x = imageWidth - 2
        while (x >= 0) {
            for (y in 0 until imageHeight / 2) {
                yuv[i] = data[imageWidth * imageHeight + y * imageWidth + x + 1]
                i++
                yuv[i] = data[imageWidth * imageHeight + y * imageWidth + x]
                i++
            }
            x -= 2
        }
        return yuv
    }




    /**
     * A denial only shows the toast. onResume checks the permission again, so a permission granted
     * later lets the camera start on a following resume while the surface exists.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (isSurfaceCreated && camera == null) {
                        initializeCameraAsync()
                    }
                } else {
                    Toast.makeText(this, "Camera permission is required to scan QR codes", Toast.LENGTH_LONG).show()
                }
                return
            }
        }
    }
    /**
     * Returns at once if a start is already under way or a camera is open, so the several callers
     * cannot open two cameras. Camera.open blocks, so it runs on a new thread rather than the main
     * thread.
     */
    private fun initializeCameraAsync() {
        if (isStartingCamera || camera != null) return
        isStartingCamera = true
        Thread { startCamera() }.start()
    }

    /**
     * Runs on the background thread. It opens the default camera, applies the parameters, stores
     * the camera and sets its orientation, then posts the preview start to the main thread.
     */
    private fun startCamera() {
        try {
            val camera = Camera.open()

            val parameters = camera.parameters

            // Asks for 1280x720 or the nearest size. When no size comes back, the camera keeps its
            // default preview size.
            getOptimalPreviewSize(parameters.supportedPreviewSizes, 1280, 720)?.let {
                parameters.setPreviewSize(it.width, it.height)
            }

            val focusModes = parameters.supportedFocusModes
            // Continuous-picture focus is set only when the camera lists it; otherwise the default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }

            // Applies the current isFlashOn value, so a reopened camera matches the flashlight
            // icon.
            if (isFlashOn) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            } else {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            }
            try {
                camera.parameters = parameters
            } catch (e: RuntimeException) {
                // 某些设备在获取参数后立即设置会导致失败，使用默认即可
                Log.w(TAG, "setParameters failed, using default parameters", e)
            }

            // The camera is stored only after its parameters are applied;
            // setCameraDisplayOrientation then uses this field.
            this.camera = camera
            setCameraDisplayOrientation()

            // The preview is bound and started on the main thread. The this.camera?. calls become
            // no-ops if stopCamera has already run. A pause while the camera was opening found no
            // camera to stop, so the camera is stopped here instead.
            Handler(Looper.getMainLooper()).post {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    stopCamera()
                    return@post
                }
                try {
                    this.camera?.setPreviewDisplay(surfaceHolder)
                    this.camera?.startPreview()
                    this.camera?.setOneShotPreviewCallback(previewCallback)
                } catch (e: Exception) {
                    Log.e(TAG, "startPreview error", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "startCamera error", e)
        } finally {
            // Reset after errors as well, so a later onResume or surfaceCreated can try again.
            isStartingCamera = false
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Ignores repeated surfaceCreated calls. The flag is cleared only in surfaceDestroyed.
            if (isSurfaceCreated) return
            isSurfaceCreated = true
            if (ContextCompat.checkSelfPermission(this@DimensionalActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && camera == null) {
                initializeCameraAsync()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        // The preview is drawn on this surface, so the camera is released when the surface goes
        // and reopened from surfaceCreated.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            isSurfaceCreated = false
            stopCamera()
        }
    }

    /**
     * Does nothing when no camera is open, so onPause, surfaceDestroyed and the posted start check
     * can all call it. A decode task may still hold the released camera, which is why its re-arm
     * calls sit inside try/catch.
     */
    private fun stopCamera() {
        if (camera != null) {
            // Clears the frame callback before the preview stops, so no further frame is handed to
            // decoding.
            camera?.setPreviewCallback(null)
            try {
                camera?.stopPreview()
            } catch (_: Exception) {}
            camera?.release()
            camera = null
        }
    }

    /**
     * Set camera display orientation based on current device rotation
     */
    private fun setCameraDisplayOrientation() {
        // Worked example: a back camera with sensor orientation 90 gives (90 - 0 + 360) % 360 = 90
        // at ROTATION_0 and 0 at ROTATION_90.
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(0, cameraInfo)
        val rotation: Int = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        // A front camera is mirrored, so the sum is turned around. With sensor 270 at ROTATION_90:
        // (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360
            result = (360 - result) % 360
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360
        }
        // setDisplayOrientation turns only the on-screen preview, not the frame bytes. The value
        // is therefore kept so that decodeFrame can rotate raw frames to match what the user sees.
        displayOrientation = result
        camera?.setDisplayOrientation(result)
    }

    /**
     * Example for a 1280x720 target (ratio about 1.78): from 1920x1080, 1280x960 and 1280x720, the
     * size 1280x960 (ratio 1.33) is outside the 0.1 tolerance. 1280x720 wins with a height
     * difference of 0 against 360 for 1920x1080.
     */
    private fun getOptimalPreviewSize(
        sizes: List<Camera.Size>?,
        targetWidth: Int,
        targetHeight: Int
    ): Camera.Size? {
        val ratioTolerance = 0.1
        val targetRatio = targetWidth.toDouble() / targetHeight
        // A null list returns null. An empty list also returns null, because neither loop finds a
        // size, and startCamera then keeps the default.
        if (sizes == null) return null

        var minHeightDiff = Double.MAX_VALUE
        var bestSize: Camera.Size? = null

        // Primary: match aspect ratio within tolerance, choose height closest to target
        for (size in sizes) {
            val ratio = size.width.toDouble() / size.height
            val ratioDiff = abs(ratio - targetRatio)
            if (ratioDiff > ratioTolerance) continue
            val heightDiff = abs(size.height - targetHeight).toDouble()
            // The strict comparison keeps the first of several equally close sizes.
            if (heightDiff < minHeightDiff) {
                bestSize = size
                minHeightDiff = heightDiff
            }
        }

        // Fallback: pick height closest regardless of ratio
        if (bestSize == null) {
            minHeightDiff = Double.MAX_VALUE
            for (size in sizes) {
                val heightDiff = abs(size.height - targetHeight).toDouble()
                if (heightDiff < minHeightDiff) {
                    bestSize = size
                    minHeightDiff = heightDiff
                }
            }
        }

        return bestSize
    }

    /**
     * Scales by the smaller of the two ratios to keep the aspect ratio. A 4000x3000 image with a
     * 1000x1000 limit gives scale 0.25 and 1000x750. A source smaller than the limit gets a scale
     * above 1 and is enlarged.
     */
    private fun scaleDownBitmap(src: Bitmap, maxW: Int, maxH: Int): Bitmap {
        val scale = min(maxW.toFloat() / src.width, maxH.toFloat() / src.height)
        val w = (src.width * scale).toInt()
        val h = (src.height * scale).toInt()
        return src.scale(w, h, true)
    }

    /**
     * Runs on the decode thread. It loads the picked image, tries to decode the whole picture, and
     * falls back to a centred 70% crop; every UI change is posted with runOnUiThread. A result
     * without a Uri is skipped silently.
     */
    private fun handleGalleryResult(data: Intent) {
        val selectedImageUri: Uri? = data.data
        if (selectedImageUri != null) {
            try {
                Log.d(TAG, "handleGalleryResult: uri=$selectedImageUri")
                val bitmap = loadBitmapFromUri(selectedImageUri)
                if (bitmap == null) {
                    Log.e(TAG, "handleGalleryResult: loadBitmapFromUri returned null")
                    return
                }
                Log.d(TAG, "handleGalleryResult: originalBitmap w=${bitmap.width}, h=${bitmap.height}, config=${bitmap.config}")
                // 尝试整图解码；若未找到，再尝试中心ROI
                val fullWidth = bitmap.width
                val fullHeight = bitmap.height
                val fullBmp = bitmap
                Log.d(TAG, "handleGalleryResult: use original for decode w=${fullBmp.width}, h=${fullBmp.height}, config=${fullBmp.config}")
                // getPixels fills ARGB ints that RGBLuminanceSource turns into luminance. The one
                // array serves both attempts.
                val pixelCount = fullBmp.width * fullBmp.height
                val pixels = IntArray(pixelCount)
                fullBmp.getPixels(pixels, 0, fullBmp.width, 0, 0, fullBmp.width, fullBmp.height)
                Log.d(TAG, "handleGalleryResult: pixels size=$pixelCount")
                // TRY_HARDER trades speed for accuracy, POSSIBLE_FORMATS limits MultiFormatReader
                // to QR, and CHARACTER_SET sets UTF-8 for the decoded text.
                val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
                    put(DecodeHintType.TRY_HARDER, true)
                    put(DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(BarcodeFormat.QR_CODE))
                    put(DecodeHintType.CHARACTER_SET, "UTF-8")
                }
                val reader = MultiFormatReader()
                var result: com.google.zxing.Result? = null
                try {
                    val source = RGBLuminanceSource(fullBmp.width, fullBmp.height, pixels)
                    val bitmapBin = BinaryBitmap(HybridBinarizer(source))
                    Log.d(TAG, "handleGalleryResult: start ZXing decode FULL with hints")
                    result = reader.decode(bitmapBin, hints)
                } catch (_: NotFoundException) {
                    Log.w(TAG, "handleGalleryResult: FULL decode NotFoundException, try center ROI")
                    result = null
                } catch (e: Exception) {
                    Log.w(TAG, "handleGalleryResult: FULL decode unexpected error=${e.message}")
                    result = null
                }

                // Example for a 1000x800 picture: roiW = 700, roiH = 560, left = 150, top = 120,
                // so the border trimmed on each side is equal.
                if (result == null) {
                    // 中心ROI (70%) 兜底
                    val roiW = (fullBmp.width * 0.7f).toInt()
                    val roiH = (fullBmp.height * 0.7f).toInt()
                    val left = (fullBmp.width - roiW) / 2
                    val top = (fullBmp.height - roiH) / 2
                    Log.d(TAG, "handleGalleryResult: ROI left=$left, top=$top, w=$roiW, h=$roiH")
                    try {
                        // crop reuses the same pixel array, so getPixels is not called again.
                        val sourceRoi = RGBLuminanceSource(fullBmp.width, fullBmp.height, pixels)
                            .crop(left, top, roiW, roiH)
                        val binRoi = BinaryBitmap(HybridBinarizer(sourceRoi))
                        Log.d(TAG, "handleGalleryResult: start ZXing decode ROI with hints")
                        result = reader.decode(binRoi, hints)
                    } catch (_: NotFoundException) {
                        Log.w(TAG, "handleGalleryResult: ROI decode NotFoundException (no QR)")
                    } catch (e: Exception) {
                        Log.w(TAG, "handleGalleryResult: ROI decode unexpected error=${e.message}")
                    }
                }

                // On success only the overlay is shown. Empty text counts as a miss and gets the
                // toast instead.
                if (result != null && isValidQRCode(result.text)) {
                    Log.d(TAG, "handleGalleryResult: decode success, text=${result.text}")
                    runOnUiThread { setLoadingVisible(true, "验证中...") }
                } else {
                    Log.w(TAG, "handleGalleryResult: decode result is null or invalid")
                    // No QR code found in the selected image
                    runOnUiThread { Toast.makeText(this, "未在图片中识别到二维码", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                // Covers failures while loading or reading the picture that are not decode misses,
                // such as non-IO errors from loadBitmapFromUri.
                Log.d(TAG, "handleGalleryResult: exception type=${e.javaClass.simpleName}, msg=${e.message}")
                runOnUiThread { Toast.makeText(this, "二维码识别失败，请选择有效的图片", Toast.LENGTH_SHORT).show() }
                Log.e(TAG, "gallery decode error", e)
            }
        }
    }

    /**
     * Null and empty strings are rejected; any other text is accepted.
     */
    private fun isValidQRCode(text: String?): Boolean {
        // 内容非空即视为有效
        return text?.isNotEmpty() == true
    }

    /**
     * ImageDecoder can return a HARDWARE bitmap, whose pixels getPixels cannot read, so such a
     * bitmap is copied to a software ARGB_8888 bitmap.
     */
    private fun loadBitmapFromUri(uri: Uri): Bitmap? = try {
        val source = ImageDecoder.createSource(contentResolver, uri)
        val bmp = ImageDecoder.decodeBitmap(source)
        if (bmp.config == Bitmap.Config.HARDWARE) {
            // 立即拷贝为可读像素的软件位图，避免获取 pixels 失败
            bmp.copy(Bitmap.Config.ARGB_8888, false)
        } else bmp
    } catch (e: IOException) {
        // Only IOException becomes null. Other exceptions reach handleGalleryResult's outer catch
        // and its toast.
        Log.e(TAG, "loadBitmapFromUri error", e)
        null
    }

    /**
     * Runs on the decode thread. It rotates the frame to the display orientation, cuts a centred
     * window, and decodes it. On every exit it clears isDecoding and re-arms the one-shot callback
     * so that scanning goes on.
     */
    private fun decodeFrame(data: ByteArray?, size: Camera.Size, activity: DimensionalActivity, camera: Camera) {
        var imageWidth: Int
        var imageHeight: Int
        var rotatedData: ByteArray?

        try {
            // At 90 and 270 the frame is turned and its width and height swapped. 0 and 180 keep
            // the frame as delivered.
            when (activity.displayOrientation) {
                90 -> {
                    rotatedData = activity.rotateYUV420Degree90(data!!, size.width, size.height)
                    imageWidth = size.height
                    imageHeight = size.width
                }
                270 -> {
                    rotatedData = activity.rotateYUV420Degree270(data!!, size.width, size.height)
                    imageWidth = size.height
                    imageHeight = size.width
                }
                else -> {
                    rotatedData = data
                    imageWidth = size.width
                    imageHeight = size.height
                }
            }
        } catch (rotErr: Throwable) {
            // Catching Throwable also covers the NullPointerException from data!! and an index
            // error from a short buffer. The unrotated frame is then decoded instead.
            Log.w(TAG, "rotate YUV failed, use original", rotErr)
            rotatedData = data
            imageWidth = size.width
            imageHeight = size.height
        }

        // 取景框：宽 70%，高 50%，居中
        val roiW = (imageWidth * 0.7f).toInt()
        // Example: a 1280x720 preview at orientation 90 becomes 720x1280, giving roiW = 504, roiH
        // = 640, left = 108 and top = 320.
        val roiH = (imageHeight * 0.5f).toInt()
        val left = (imageWidth - roiW) / 2
        val top = (imageHeight - roiH) / 2

        // PlanarYUVLuminanceSource reads the first width*height bytes as luma and throws when the
        // window does not fit, which leads to the null branch below.
        val source = try {
            PlanarYUVLuminanceSource(
                rotatedData,
                imageWidth, imageHeight,
                left, top,
                roiW, roiH,
                false
            )
        } catch (e: Exception) {
            Log.e(TAG, "Create luminance source failed", e)
            null
        }

        // Even without a source, the flag must be cleared and the callback re-armed, or no further
        // frame would ever be decoded.
        if (source == null) {
            activity.isDecoding.set(false)
            try { camera.setOneShotPreviewCallback(activity.previewCallback) } catch (_: Exception) {}
            return
        }

        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.TRY_HARDER, true)
            put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE))
            put(DecodeHintType.CHARACTER_SET, "UTF-8")
        }
        try {
            val result = MultiFormatReader().decode(bitmap, hints)
            if (result != null) {
                val text = result.text
                // onDecodeSuccess touches the MediaPlayer and views, so it is posted to the main
                // thread.
                activity.runOnUiThread { onDecodeSuccess(camera, activity) }
            }
        } catch (_: NotFoundException) {
            // 未识别
        } catch (e: Exception) {
            Log.e(TAG, "decode error", e)
        } finally {
            // The flag is cleared before the re-arm, so the next frame is not dropped by
            // compareAndSet.
            activity.isDecoding.set(false)
            try { camera.setOneShotPreviewCallback(activity.previewCallback) } catch (_: Exception) {}
        }
    }

    /**
     * Gives the success feedback on the main thread: a sound and a haptic tap.
     */
    private fun onDecodeSuccess(camera: Camera, activity: DimensionalActivity) {
        try { camera.setPreviewCallback(null) } catch (_: Exception) {}
        activity.playRingtone()
        activity.vibrate()
    }

    private fun playRingtone() {
        if (mediaPlayer == null) {
            // MediaPlayer.create returns null when the clip cannot be prepared, and the let below
            // then skips playback.
            mediaPlayer = MediaPlayer.create(this, R.raw.ringtone)
        }
        mediaPlayer?.let {
            if (!it.isPlaying) {
                it.start()
            }
            // The completion listener releases the player and clears the field, so the next
            // success builds a fresh one. A call made while a clip is playing does not restart it.
            it.setOnCompletionListener { mp ->
                mp.release()
                mediaPlayer = null
            }
        }
    }

    private fun vibrate() {
        // 优先使用 DecorView 触发触感反馈
        val view = window?.decorView ?: surfaceView
        // FLAG_IGNORE_GLOBAL_SETTING plays the tap even when haptic feedback is turned off in
        // system settings.
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    }

    /**
     * The chosen picture arrives in galleryLauncher's callback.
     */
    fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
        galleryLauncher.launch(intent)
    }

    /**
     * Does nothing while no camera is open, so a tap during start-up leaves isFlashOn and the icon
     * as they were.
     */
    fun toggleFlashlight() {
        camera?.let {
            val parameters = it.parameters
            if (!isFlashOn) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                isFlashOn = true
                ivFlashlight.setImageResource(R.drawable.flash_yes)
            } else {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                isFlashOn = false
                ivFlashlight.setImageResource(R.drawable.flash_on)
            }
            // The flag and icon are updated before this call; a camera without a torch refuses the
            // parameters, and both go back.
            try {
                it.parameters = parameters
            } catch (e: RuntimeException) {
                Log.w(TAG, "setParameters failed, torch unchanged", e)
                isFlashOn = !isFlashOn
                ivFlashlight.setImageResource(if (isFlashOn) R.drawable.flash_yes else R.drawable.flash_on)
            }
        }
    }

    /**
     * The text defaults when not given; hiding the overlay uses GONE, so it takes no layout space.
     */
    private fun setLoadingVisible(visible: Boolean, text: String = "加载中...") {
        loadingText?.text = text
        loadingOverlay?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
