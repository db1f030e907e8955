/*
 * Shows an indeterminate ProgressBar whose tint follows the TraceColorManager color map entry for
 * a configurable key, falling back to a default color. The key, default color and indicator size
 * can come from XML attributes read in init. Indicator size is applied by padding every side
 * equally, which is derived from the measured height and reapplied after each measure. Color
 * collection starts in a posted block once a lifecycle owner can be found, and runs in that
 * owner's scope.
 */
package com.jaltaria.rcloud.theme

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.jaltaria.rcloud.R
import kotlinx.coroutines.launch

class TraceProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr) {

    private var colorKey: String = "colorPrimary"
    /**
     * Used whenever the color map has no entry for colorKey, unless XML overrides it.
     */
    private var defaultColor: Int = ContextCompat.getColor(context, android.R.color.holo_blue_light)
    private var indicatorSize: Float = 0f

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.TraceProgressBar).apply {
                colorKey  = getString(R.styleable.TraceProgressBar_traceProgressColorKey) ?: colorKey
                defaultColor = getColor(R.styleable.TraceProgressBar_traceProgressDefaultColor, defaultColor)
                // getDimension returns pixels, and 0 means no size was given.
                indicatorSize = getDimension(R.styleable.TraceProgressBar_traceProgressIndicatorSize, 0f)
            }.recycle()
        }

        isIndeterminate = true

        // 确保indicatorSize正确应用
        if (indicatorSize > 0) {
            // In init measuredHeight is still 0, so the padding comes out negative and nothing
            // changes, e.g. (0 - 48) / 2 = -24; onMeasure applies the size later.
            setIndicatorSize(indicatorSize.toInt())
        }

        bindToColorManager()
    }

    private fun bindToColorManager() {
        // 立即设置当前颜色
        updateProgressColor()

        // 确保在UI线程初始化后也更新
        post {
            // 尝试查找宿主生命周期
            val owner: LifecycleOwner = findViewTreeLifecycleOwner() ?: return@post
            // The collection is tied to the owner's lifecycleScope and ends with it, and if no
            // owner is found the tint is only set once.
            owner.lifecycleScope.launch {
                TraceColorManager.colors.collect {
                    updateProgressColor()
                }
            }
        }
    }

    internal fun updateProgressColor() {
        try {
            val colorMap = TraceColorManager.colors.value
            // A missing key falls back to defaultColor.
            val color = colorMap[colorKey] ?: defaultColor

            // 对于 indeterminate 进度条，使用 setIndeterminateTintList
            indeterminateTintList = ColorStateList.valueOf(color)

            postInvalidate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Once a height is known the padding can be computed, e.g. a height of 120 with a size of 48
     * gives 36 on every side.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 测量后再次设置 indicatorSize
        if (indicatorSize > 0) {
            setIndicatorSize(indicatorSize.toInt())
        }
    }

    /**
     * 设置进度条颜色对应的键值
     */
    fun setColorKey(key: String) {
        colorKey = key
        updateProgressColor()
    }

    /**
     * 设置指示器大小 - 切割方式实现
     */
    fun setIndicatorSize(size: Int) {
        // Integer division drops the odd pixel, so a height of 101 with a size of 48 gives 26, and
        // a size larger than the height leaves the padding unchanged.
        val padding = (measuredHeight - size) / 2
        if (padding >= 0) {
            // 通过设置padding来缩小实际可见区域
            setPadding(padding, padding, padding, padding)
        }
    }

    /**
     * 设置指示器大小（dp）- 切割方式实现
     */
    fun setIndicatorSizeDp(sizeDp: Float) {
        // The dp value is converted to pixels and then truncated, not rounded.
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            sizeDp,
            resources.displayMetrics
        ).toInt()
        setIndicatorSize(sizePx)
    }
}
