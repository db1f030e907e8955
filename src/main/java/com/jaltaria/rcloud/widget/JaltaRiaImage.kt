/*
 * A card view that loads one image with Glide into an inner image view, with a centred spinner on
 * top while the load runs. The image can come from a network URL, a file path, an asset path or a
 * drawable name. At construction, init builds the child views first, then reads the XML
 * attributes, shapes the card, starts following TraceColorManager for the spinner colour and loads
 * any image given in XML. Each loadImage call records its source, shows the spinner, and builds a
 * Glide request whose listener hides the spinner on success or failure. Colour collection runs in
 * the view tree's lifecycle scope, is cancelled on detach and restarts on reattach once it has
 * been bound.
 */
package com.jaltaria.rcloud.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.theme.TraceColorManager
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class JaltaRiaImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MaterialCardView(context, attrs, defStyleAttr) {
    // 核心图片视图和进度指示器
    private lateinit var imageView: AppCompatImageView
    /**
     * Both views are assigned in initView, which init runs before initAttrs, so every later method
     * can use them.
     */
    private lateinit var progressIndicator: CircularProgressIndicator

    /**
     * loadImage writes only one of imageUrl or imagePath, depending on the type, and the other
     * keeps its previous value.
     */
    private var imageUrl: String? = null
    private var isCircular = false
    private var progressIndicatorColorKey: String = "colorPrimary"
    private var progressIndicatorDefaultColor = 0
    private var imagePath: String? = null
    private var imageType: ImageType = ImageType.NETWORK
    /**
     * The placeholder and error drawables are read when each request is built, so changing them
     * affects only later loads.
     */
    private var placeholderRes: Int = R.drawable.zhan_wei
    private var errorRes: Int = R.drawable.zhan_wei
    /**
     * These are pixel sizes passed to Glide's override, so the image is decoded at 200x200 by
     * default whatever size the view has.
     */
    private var overrideWidth: Int = 200
    private var overrideHeight: Int = 200
    private var transitionDuration: Int = 200
    private var showProgressIndicator: Boolean = true
    /**
     * colorJob holds the running collector; colorBound records that binding happened once, so
     * onAttachedToWindow knows to restart it.
     */
    private var colorJob: Job? = null
    private var colorBound = false

    init {
        // 初始化视图
        initView()
        // 读取自定义属性
        initAttrs(context, attrs)
    }

    // 绑定到颜色管理器
    private fun bindToColorManager() {
        colorBound = true
        // 设置初始颜色
        updateProgressIndicatorColor()

        // 延迟开始颜色收集
        post {
            // 通过ViewTreeLifecycleOwner安全获取生命周期
            if (!isAttachedToWindow) return@post
            // Any earlier collector is cancelled first, so binding from both init and reattach
            // leaves one collector running.
            colorJob?.cancel()
            val lifecycleOwner = findViewTreeLifecycleOwner()
            // With no lifecycle owner in the view tree, colorJob stays null and the spinner keeps
            // its current colour until the next bind.
            colorJob = lifecycleOwner?.lifecycleScope?.launch {
                // The emitted map is ignored here; updateProgressIndicatorColor reads the current
                // value itself.
                TraceColorManager.colors.collect {
                    updateProgressIndicatorColor()
                }
            }
        }
    }

    @SuppressLint("UseKtx")
    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        // When the view is built in code there are no attributes, so nothing is loaded and the
        // colour manager is not bound; colorBound stays false.
        attrs ?: return

        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView)

        // 读取标准属性
        imageUrl = a.getString(R.styleable.CustomImageView_imageUrl)
        imagePath = a.getString(R.styleable.CustomImageView_imagePath)

        // 解析图片类型
        val typeIndex = a.getInt(R.styleable.CustomImageView_imageType, 0)
        // The XML enum index maps to a type; any unknown index falls back to NETWORK.
        imageType = when (typeIndex) {
            0 -> ImageType.NETWORK
            1 -> ImageType.LOCAL
            2 -> ImageType.ASSET
            3 -> ImageType.RESOURCE
            else -> ImageType.NETWORK
        }

        // 占位图
        placeholderRes = a.getResourceId(R.styleable.CustomImageView_placeholder, R.drawable.zhan_wei)

        // 错误图
        errorRes = a.getResourceId(R.styleable.CustomImageView_errorImage, R.drawable.zhan_wei)

        // 是否圆形
        isCircular = a.getBoolean(R.styleable.CustomImageView_isCircular, false)

        // 尺寸覆盖
        overrideWidth = a.getInteger(R.styleable.CustomImageView_overrideWidth, 200)
        // getInteger reads plain numbers, not dimensions, so these values are taken as raw pixels.
        overrideHeight = a.getInteger(R.styleable.CustomImageView_overrideHeight, 200)

        // 过渡动画时长
        transitionDuration = a.getInteger(R.styleable.CustomImageView_transitionDuration, 200)

        // 进度指示器设置
        showProgressIndicator = a.getBoolean(R.styleable.CustomImageView_showProgressIndicator, true)
        val colorKey = a.getString(R.styleable.CustomImageView_progressIndicatorColorKey)
        this.progressIndicatorColorKey = colorKey ?: "colorPrimary"
        // This fallback colour is used whenever the colour key has no entry in the manager's map.
        this.progressIndicatorDefaultColor = a.getColor(R.styleable.CustomImageView_progressIndicatorDefaultColor, ContextCompat.getColor(context, R.color.light_primary))

        // 边框样式
        val borderWidth = a.getDimension(R.styleable.CustomImageView_borderWidth, 0f)
        val borderColor = a.getColor(R.styleable.CustomImageView_borderColor, Color.TRANSPARENT)

        // 圆角半径
        val commonCornerRadius = a.getDimension(R.styleable.CustomImageView_cornerRadius, 0f)
        // Each corner falls back to the common radius when it is not set.
        val topLeft = a.getDimension(R.styleable.CustomImageView_cornerRadiusTopLeft, commonCornerRadius)
        val topRight = a.getDimension(R.styleable.CustomImageView_cornerRadiusTopRight, commonCornerRadius)
        val bottomLeft = a.getDimension(R.styleable.CustomImageView_cornerRadiusBottomLeft, commonCornerRadius)
        val bottomRight = a.getDimension(R.styleable.CustomImageView_cornerRadiusBottomRight, commonCornerRadius)

        // 应用设置
        if (borderWidth > 0) {
            strokeWidth = borderWidth.toInt()
            strokeColor = borderColor
        }

        if (isCircular) {
            // The radius is posted because width and height are still zero before layout; for
            // example, a 120x80 card gets a radius of 40. The value is set once and does not
            // follow later size changes.
            post { radius = min(width, height) / 2f }
        } else if (commonCornerRadius > 0 || topLeft > 0 || topRight > 0 || bottomLeft > 0 || bottomRight > 0) {
            // 取四个角中的最大值作为顶层圆角值
            val cornerRadius = maxOf(commonCornerRadius, topLeft, topRight, bottomLeft, bottomRight)
            // MaterialCardView gets one radius here, so the largest corner wins; for example,
            // common 0, top-left 8 and bottom-right 16 give 16 on all four corners.
            radius = cornerRadius
        }

        // The typed array is recycled before binding and loading because neither step reads it.
        a.recycle()
        // 绑定到颜色管理器
        bindToColorManager()

        // 加载初始图片
        when {
            // A URL takes precedence over a path and is always loaded as NETWORK, whatever
            // imageType says.
            imageUrl != null -> loadImage(imageUrl!!, ImageType.NETWORK)
            imagePath != null -> loadImage(imagePath!!, imageType)
        }
    }

    private fun initView() {
        // 重置卡片样式
        radius = 0f
        // The card's own stroke, radius and elevation are cleared so only the XML attributes or
        // the setters give it a shape.
        strokeWidth = 0
        elevation = 0f

        imageView = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        progressIndicator = CircularProgressIndicator(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // dp values are rounded to the nearest pixel; at density 1.75, 2.dp is 3.5 plus 0.5,
            // which gives 4 pixels.
            indicatorSize = 24.dp
            trackThickness = 2.dp
            isIndeterminate = true
        }
        // 初始化容器
        FrameLayout(context).run {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            addView(imageView)
            addView(progressIndicator)
            this@JaltaRiaImage.addView(this)
        }

        // The spinner stays hidden until a load starts.
        progressIndicator.visibility = GONE
    }

    /** dp to whole pixels at this view's display density, rounded to the nearest pixel. */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density + 0.5f).toInt()

    // 更新进度指示器颜色
    private fun updateProgressIndicatorColor() {
        try {
            // The map is read as a snapshot, so this works both inside the collector and from the
            // setters.
            val colors = TraceColorManager.colors.value
            // 优先使用管理器中的颜色，如果找不到则使用默认颜色
            val color = colors[progressIndicatorColorKey] ?: progressIndicatorDefaultColor

            progressIndicator.apply {
                setIndicatorColor(color)
                // The track uses the indicator colour at alpha 77 of 255, about 30 percent; opaque
                // red gives argb(77, 255, 0, 0).
                setTrackColor(Color.argb(77,Color.red(color),Color.green(color),Color.blue(color)))
                postInvalidate()
            }
        } catch (e: Exception) {
            // A failure here is only printed, and the spinner keeps its previous colours.
            e.printStackTrace()
        }
    }

    // 加载图片方法
    @SuppressLint("CheckResult")
    fun loadImage(image: String, type: ImageType = ImageType.NETWORK) {
        when (type) {
            ImageType.NETWORK -> this.imageUrl = image
            else -> this.imagePath = image
        }

        this.imageType = type

        // 显示进度指示器
        if (showProgressIndicator) {
            // The spinner appears only while showProgressIndicator is on.
            progressIndicator.visibility = VISIBLE
        }

        val builder: RequestBuilder<Drawable> = when (type) {
            ImageType.NETWORK -> Glide.with(context).load(image)
            ImageType.LOCAL -> {
                val file = File(image)
                // A missing file loads errorRes as the main image, so onResourceReady runs and
                // hides the spinner.
                if (file.exists()) {
                    Glide.with(context).`as`(Drawable::class.java).load(file)
                } else {
                    Glide.with(context).`as`(Drawable::class.java).load(errorRes)
                }
            }
            // The asset path is turned into an android_asset file URI that Glide can load.
            ImageType.ASSET -> Glide.with(context).load("file:///android_asset/$image")
            ImageType.RESOURCE -> {
                try {
                    // The drawable is looked up by name in this package; a result of 0 means no
                    // match, so errorRes is loaded instead.
                    val resId = context.resources.getIdentifier(image, "drawable", context.packageName)
                    if (resId != 0) {
                        Glide.with(context).`as`(Drawable::class.java).load(resId)
                    } else {
                        Glide.with(context).`as`(Drawable::class.java).load(errorRes)
                    }
                } catch (e: Exception) {
                    Glide.with(context).`as`(Drawable::class.java).load(errorRes)
                }
            }
        }

        // 配置Glide请求
        builder.apply {
            override(overrideWidth, overrideHeight)
            // DATA caches the original source bytes on disk, not the resized or cropped result.
            diskCacheStrategy(DiskCacheStrategy.DATA)

            // 设置过渡动画
            transition(DrawableTransitionOptions.withCrossFade(transitionDuration))

            // 设置占位图和错误图
            placeholder(placeholderRes)
            error(errorRes)

            // 添加监听器
            listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the drawable on the target itself.
                    progressIndicator.visibility = GONE
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide show the error drawable.
                    progressIndicator.visibility = GONE
                    return false
                }
            })

            // circleCrop shapes the bitmap itself, on top of any card radius; into(imageView) then
            // replaces any earlier request on the same view.
            if (isCircular) {
                circleCrop()
            }

        }.into(imageView)
    }

    // 简化加载方法
    fun loadNetworkImage(url: String) = loadImage(url, ImageType.NETWORK)
    /**
     * Each shortcut only fixes the type argument of loadImage.
     */
    fun loadLocalImage(path: String) = loadImage(path, ImageType.LOCAL)
    fun loadAssetImage(path: String) = loadImage(path, ImageType.ASSET)
    fun loadResourceImage(resId: String) = loadImage(resId, ImageType.RESOURCE)

    // 清除图片
    fun clearImage() {
        progressIndicator.visibility = GONE
        // Clearing cancels any pending request on the image view and removes its current image.
        Glide.with(context).clear(imageView)
    }

    // 动态设置方法
    fun setShowProgressIndicator(show: Boolean) {
        showProgressIndicator = show
        // Turning the spinner back on does not show it for a load already running; it appears on
        // the next loadImage.
        if (!show) progressIndicator.visibility = GONE
    }

    fun setProgressIndicatorColorKey(key: String) {
        progressIndicatorColorKey = key
        // The new key is applied at once, without waiting for the next colour emission.
        updateProgressIndicatorColor()
    }

    fun setProgressIndicatorDefaultColor(color: Int) {
        progressIndicatorDefaultColor = color
        updateProgressIndicatorColor()
    }

    fun setBorder(width: Float, color: Int) {
        // The width is truncated, so 1.5 becomes a 1-pixel stroke.
        strokeWidth = width.toInt()
        strokeColor = color
    }

    fun setCircular(circular: Boolean) {
        isCircular = circular
        if (isCircular) {
            // Turning the setting off leaves the current radius in place; only the next loadImage
            // skips circleCrop.
            post { radius = min(width, height) / 2f }
        }
    }

    fun setCornerRadius(radius: Float) {
        // This sets the card radius directly and does not change isCircular.
        this.radius = radius
    }

    fun setPlaceholder(resId: Int) {
        placeholderRes = resId
    }

    fun setErrorImage(resId: Int) {
        errorRes = resId
    }

    override fun onAttachedToWindow() {
        // The collector is started again only if it was bound once before.
        super.onAttachedToWindow()
        // 重新附加时恢复颜色收集
        if (colorBound) bindToColorManager()
    }

    /**
     * The indicator is hidden and color collection stops here; any pending request is left as is.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach stops colour updates to a view that is off screen.
        colorJob?.cancel()
        colorJob = null
        // 视图分离时隐藏进度指示器
        progressIndicator.visibility = GONE
    }
}
