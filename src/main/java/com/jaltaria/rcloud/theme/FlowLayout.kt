/*
 * Draws a wrapping layout of text chips on one custom View, with optional delete icons and a
 * built-in expand/collapse bar once there are more than 20 chips. Colors come from
 * TraceColorManager's color map. onMeasure, onDraw and calculateTargetRects each run the same
 * left-to-right wrapping pass over topics. onDraw rebuilds topicRects on every pass, and
 * onTouchEvent hit-tests against those rects, so touches match what was last painted. A tap on a
 * chip reports the topic through OnTopicActionListener, while a tap in its icon zone first shrinks
 * the chip via deleteAnimator, then removes it and reports it with a "删除:" prefix.
 */
package com.jaltaria.rcloud.theme

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class FlowLayout : View {

    // 绘制相关
    private lateinit var textPaint: Paint
    private lateinit var backgroundPaint: Paint
    private lateinit var borderPaint: Paint
    private lateinit var buttonPaint: Paint
    private lateinit var buttonTextPaint: Paint
    private lateinit var deleteIcon: Drawable

    // 数据
    private val topics = mutableListOf<String>()
    private val topicRects = mutableListOf<RectF>() // 当前显示位置
    private val targetRects = mutableListOf<RectF>() // 目标位置

    // 配置属性
    private var chipPadding = 20
    private var itemSpacing = 20
    private var textSize = 42
    private var cornerRadius = 45f
    private var textColor: Int = 0
    private var backgroundColor: Int = 0
    private var borderColor: Int = 0
    private var borderWidth = 0f
    private var deletePadding = 10
    private var iconSize = 0

    // 动画
    private lateinit var deleteAnimator: ValueAnimator
    private lateinit var moveAnimator: ValueAnimator
    /**
     * Index of the chip currently shrinking, or -1 when no delete animation is running; onDraw
     * scales only the chip at this index.
     */
    private var deleteIndex = -1
    /**
     * Scale factor for the chip at deleteIndex, driven from 1 down to 0 by deleteAnimator and
     * reset to 1 when the animation ends.
     */
    private var deleteProgress = 1f
    private var textLeftPadding = 30
    /**
     * Cap on chips shown while collapsed; the expand bar appears only when topics exceed this
     * count and builtInExpandEnabled is set.
     */
    private val MAX_VISIBLE_TOPICS = 20

    // 展开/收起按钮
    private val expandCollapseButtonRect = RectF()
    private var isExpanded = false
    private var builtInExpandEnabled = true
    private var isTouchingExpandButton = false
    /**
     * Inset in pixels on all sides of the chip area; the wrap test treats width minus this value
     * as the right edge.
     */
    private var outerPadding = 0

    // 颜色相关
    private var backgroundColorKey: String = "background_level2"
    private var textColorKey: String = "text_level1"
    private var borderColorKey: String? = null
    private var buttonTextColorKey: String? = null
    private val specialTopics = hashSetOf<String>()
    private var specialTopicColorKey: String? = null
    /**
     * Resolved color for specialTopics; 0 means none resolved, and onDraw then draws special
     * topics in the normal text color.
     */
    private var specialTopicColor = 0

    /**
     * Collects on the main dispatcher, so paint updates and invalidate run on the UI thread. The
     * collector is cancelled when the view leaves the window and restarted when it returns.
     */
    private val colorScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 接口
    interface OnTopicActionListener {
        // isDelete 为 true 表示删除，为 false 表示点击
        fun onTopicAction(topic: String, isDelete: Boolean)
    }

    /**
     * Receives both taps and deletes; a delete passes the topic prefixed with "删除:" and isDelete
     * true.
     */
    private var topicActionListener: OnTopicActionListener? = null

    constructor(context: Context) : super(context) {
        init(context)
        subscribeToColorChanges()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
        subscribeToColorChanges()
    }

    // 初始化
    private fun init(context: Context) {
        // 临时颜色设置，后续会被主题系统更新覆盖
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // These placeholder colors hold until the first color map is applied through
            // subscribeToColorChanges or setColorKeys.
            color = android.graphics.Color.parseColor("#A4A4A4") // 默认值
            textSize = this@FlowLayout.textSize.toFloat()
        }

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#1C1C1C") // 默认值
        }

        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = borderWidth
            color = borderColor
        }

        // 展开/收起按钮画笔
        buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#1C1C1C") // 默认值
        }

        buttonTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#A4A4A4") // 默认值
            textSize = this@FlowLayout.textSize.toFloat()
        }

        // The non-null assertion throws during construction if the close drawable cannot be
        // loaded.
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.close)!!

        // 初始化删除动画
        deleteAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 300 // 动画时长300ms
            interpolator = AccelerateDecelerateInterpolator()
            // This update listener is not removed by removeAllListeners in startDeleteAnimation,
            // which clears only start/end listeners, so it keeps driving every later delete.
            addUpdateListener {
                deleteProgress = it.animatedValue as Float
                invalidate()
            }
        }

        // 初始化移动动画（平滑上移）
        moveAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300 // 动画时长300ms，与删除动画一致
            interpolator = AccelerateDecelerateInterpolator()
            // Passes the eased fraction itself, not a delta, which is why updateMoveAnimation
            // compounds toward targetRects.
            addUpdateListener {
                updateMoveAnimation(it.animatedFraction)
                invalidate()
            }
        }
    }

    /**
     * 订阅颜色变化
     */
    private fun subscribeToColorChanges() {
        // The launch is dispatched on the main thread, so the first map is applied after
        // construction returns, not inside it.
        colorScope.launch {
            TraceColorManager.colors.collect { colors ->
                updateColorsFromMap(colors)
            }
        }
    }

    /**
     * 从颜色映射更新颜色
     */
    private fun updateColorsFromMap(colors: Map<String, Int>) {
        // 更新背景色
        backgroundColor = colors[backgroundColorKey] ?: android.graphics.Color.parseColor("#1C1C1C")
        // Missing background or text keys fall back to the same hex defaults as init, so a partial
        // map never leaves these colors unset.
        backgroundPaint.color = backgroundColor

        // 更新文字色
        textColor = colors[textColorKey] ?: android.graphics.Color.parseColor("#A4A4A4")
        textPaint.color = textColor
        // Button text uses its own key when one is set and found in the map, otherwise it follows
        // the text color.
        buttonTextPaint.color = buttonTextColorKey?.let { colors[it] } ?: textColor

        // 按钮背景也使用卡片背景色
        buttonPaint.color = backgroundColor

        // 更新边框色（如果指定了键）
        borderColorKey?.let { key ->
            val color = colors[key]
            // Border and special colors keep their previous value when the key is absent, unlike
            // background and text which reset to defaults.
            if (color != null) {
                borderColor = color
                borderPaint.color = color
            }
        }

        // 更新特殊话题颜色（如果指定了键）
        specialTopicColorKey?.let { key ->
            val color = colors[key]
            if (color != null) {
                specialTopicColor = color
                // 特殊话题颜色变更时触发重绘
                invalidate()
            }
        }

        // 重绘以应用新颜色
        invalidate()
    }

    /**
     * 配置颜色键（提供默认值）
     */
    fun setColorKeys(
        backgroundKey: String = "background_level2",
        textKey: String = "text_level1",
        borderKey: String? = null,
        buttonTextKey: String? = null,
        specialTopicColorKey: String? = null
    ) {
        // Keys are replaced before the map is reapplied, so the new keys take effect at once
        // instead of waiting for the next emission.
        backgroundColorKey = backgroundKey
        textColorKey = textKey
        borderColorKey = borderKey
        buttonTextColorKey = buttonTextKey
        this.specialTopicColorKey = specialTopicColorKey

        // 立即应用当前颜色
        val currentColors = TraceColorManager.colors.value
        updateColorsFromMap(currentColors)
    }

    // 更新移动动画，fraction 为0到1的动画进度
    private fun updateMoveAnimation(fraction: Float) {
        // Each frame moves the current rect by the fraction of the remaining gap rather than from
        // a fixed start, so the motion compounds and lands on the target exactly at fraction 1.
        // Example: left 0, target 100: fraction 0.5 gives 50, then fraction 0.8 gives 50 + 50 ×
        // 0.8 = 90. Only indices present in both topicRects and targetRects are moved.
        for (i in 0 until minOf(topicRects.size, targetRects.size)) {
            val currentRect = topicRects[i]
            val targetRect = targetRects[i]

            // 计算中间位置
            currentRect.left = currentRect.left + (targetRect.left - currentRect.left) * fraction
            currentRect.top = currentRect.top + (targetRect.top - currentRect.top) * fraction
            currentRect.right = currentRect.right + (targetRect.right - currentRect.right) * fraction
            currentRect.bottom = currentRect.bottom + (targetRect.bottom - currentRect.bottom) * fraction
        }
    }

    // 计算目标位置
    private fun calculateTargetRects() {
        // Builds target rects with the same wrapping rules as onDraw and onMeasure, using the
        // view's current width; moveAnimator then moves topicRects toward them.
        targetRects.clear()
        var currentX = outerPadding.toFloat()
        var currentY = outerPadding.toFloat()
        val fontMetrics = textPaint.fontMetrics
        val textHeight = fontMetrics.bottom - fontMetrics.top
        // Example: chipPadding 20 and a text height of 50 give a chip height of 90.
        val chipHeight = textHeight + 2 * chipPadding

        val topicsToDraw = if (builtInExpandEnabled && !isExpanded) {
            minOf(topics.size, MAX_VISIBLE_TOPICS)
        } else {
            topics.size
        }

        // The icon slot is reserved in every chip while deletion is enabled; iconSize is 0 until
        // the first measure pass sets it.
        val deleteIconTotalWidth = if (deleteEnabled) iconSize + deletePadding else 0

        for (index in 0 until topicsToDraw) {
            val topic = topics[index]
            val textWidth = textPaint.measureText(topic)
            val chipWidth = textWidth + deleteIconTotalWidth + 2 * chipPadding

            // A chip that would cross the right inset starts a new row. Example: width 1000,
            // outerPadding 20, currentX 700 and chip width 300 wrap because 1000 exceeds 980.
            if (currentX + chipWidth > width - outerPadding) {
                currentX = outerPadding.toFloat()
                currentY += chipHeight + itemSpacing
            }

            val targetRect = RectF(
                currentX,
                currentY,
                currentX + chipWidth,
                currentY + chipHeight
            )
            targetRects.add(targetRect)

            currentX += chipWidth + itemSpacing
        }
    }

    // 开始删除动画
    private fun startDeleteAnimation(index: Int) {
        // Out-of-range indices are ignored, so a stale touch index cannot start an animation.
        if (index < 0 || index >= topics.size) return

        deleteIndex = index
        // Clears the end listener left by an earlier delete before adding a new one, so each
        // animation end removes at most one topic.
        deleteAnimator.removeAllListeners()
        deleteAnimator.start()

        // 删除动画完成后执行删除和重新布局
        deleteAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // The index is checked again on end because topics may have changed during the 300 ms
            // animation.
            override fun onAnimationEnd(animation: Animator) {
                if (deleteIndex >= 0 && deleteIndex < topics.size) {
                    val removedTopic = topics.removeAt(deleteIndex)
                    // topicRects is trimmed in step so its indices keep matching topics for hit
                    // testing until the next draw rebuilds it.
                    topicRects.removeAt(deleteIndex)

                    // 通知删除事件
                    topicActionListener?.onTopicAction("删除:$removedTopic", true)

                    // 重新计算布局并启动所有话题的平滑动画
                    calculateTargetRects() // 计算新的目标位置
                    // calculateTargetRects runs first because every move frame reads targetRects.
                    moveAnimator.start() // 启动平滑移动动画
                }

                // This reset also runs when removal was skipped, returning the view to full scale
                // with no chip marked for deletion.
                deleteIndex = -1
                deleteProgress = 1f
                requestLayout()
                invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    // 添加话题
    fun addTopic(topic: String) {
        // Blank input is ignored; the trimmed text goes to the front, so the newest topic is drawn
        // first.
        if (topic.trim().isNotEmpty()) {
            topics.add(0, topic.trim())
            requestLayout()
            invalidate()
        }
    }

    // 添加唯一话题
    fun addUniqueTopic(topic: String): Boolean {
        // Returns true only when the limit rejects the topic; a successful add, a blank input and
        // a re-add all return false.
        var limitReached = false
        val trimmedTopic = topic.trim()
        if (trimmedTopic.isNotEmpty()) {
            // 如果已存在，先移除
            val judge: (String) -> Boolean = { it.trim() == trimmedTopic }
            // Any entry equal after trimming is removed first, so a repeat moves to the end
            // instead of being duplicated.
            val repeat: Boolean = topics.removeIf(judge)
            val topicArrays: String = getTopicArrays()

            // Strips the brackets added by getTopicArrays; an empty list "[]" becomes an empty
            // string.
            val string = topicArrays.substring(1, topicArrays.length -1)

            // Counts distinct non-blank names case-insensitively after splitting on commas, so
            // "Go" and "go" count once and a topic containing a comma counts as several.
            val topicsArray = if (string.isEmpty()) emptyList<String>() else string.split(",")
            val collect: MutableSet<String> =
                topicsArray.map {
                    val it1 = it.trim().lowercase(Locale.getDefault())
                if (it1.isNotEmpty()) it1 else null
            }.filterNotNull().toMutableSet()
            // 不是重复话题且已有话题数达到上限，直接返回
            if (!repeat && collect.size >= 10) {
                // The limit of 10 applies only to new names: with 10 distinct names present, an
                // eleventh is rejected and nothing is added, while a repeat was already removed
                // above and is always re-added at the end.
                limitReached = true
                return limitReached
            }

            // 添加到末尾并立即重新绘制
            topics.add(trimmedTopic)
            // 强制重新布局和绘制
            requestLayout()
            invalidate()
        }
        return limitReached
    }

    // 总活动数
    fun countActivities(): Int {
        // Counts by rejoining and splitting on commas, so it counts comma-separated pieces rather
        // than list entries. Example: topics "a" and "b,c" give 3.
        val topicsAsString = getTopicsAsString()
        return if (topicsAsString.isEmpty()) 0 else topicsAsString.split(",").filter {
            it.trim().isNotEmpty()
        }.size
    }

    // 清空所有标签
    fun clearTopics() {
        // 清空数据结构
        topics.clear()
        // The rect lists are cleared with topics so hit testing cannot match a removed chip before
        // the next draw.
        topicRects.clear()
        targetRects.clear()

        // 重置动画状态
        deleteIndex = -1

        // 展开面板
        isExpanded = true

        // 强制重新布局和绘制
        requestLayout()
        invalidate()
    }

    // 获取点击的话题
    fun getClickedTopic(position: Int): String? {
        return if (position in topics.indices) topics[position] else null
    }

    // 获取数组
    fun getTopicArrays() : String {
        // Joins without quoting or escaping. addUniqueTopic relies on the leading "[" and
        // trailing "]".
        return "[${topics.joinToString(",")}]"
    }

    // 获取字符串
    fun getTopicsAsString(): String {
        return topics.joinToString(",")
    }

    // 从文件读取内容
    fun loadTopicsFromFile(filePath: String) {
        // 辅助列表
        val newTopics = mutableListOf<String>()

        // Current topics are dropped before reading, so an error while opening or reading the file
        // leaves the view empty.
        topics.clear()
        topicRects.clear()
        targetRects.clear()

        try {
            BufferedReader(FileReader(filePath)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    newTopics.add(line!!.trim())
                }
                // 倒序添加，保持原排序
                for (i in newTopics.size - 1 downTo 0) {
                    // addTopic inserts at the front, so feeding lines from last to first keeps
                    // file order. Example: lines A, B, C are added as C, B, A and end as A, B, C;
                    // blank lines are dropped by addTopic.
                    addTopic(newTopics[i])
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            requestLayout()
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Launches a collector only when none is active, so the one started by the constructor is
        // not duplicated on first attach.
        if (colorScope.coroutineContext[Job]?.children?.any { it.isActive } != true) {
            subscribeToColorChanges()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling only the children keeps the SupervisorJob alive, so onAttachedToWindow can
        // launch into the same scope again.
        colorScope.coroutineContext.cancelChildren()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // With no topics nothing is drawn, not even the expand bar, matching the zero height from
        // onMeasure.
        if (topics.isEmpty()) return

        var currentX = outerPadding.toFloat()
        var currentY = outerPadding.toFloat()
        val fontMetrics = textPaint.fontMetrics
        val textHeight = fontMetrics.bottom - fontMetrics.top
        val chipHeight = textHeight + 2 * chipPadding
        // Rebuilt on every draw, so topicRects always describes the chips as painted and overrides
        // any positions set by moveAnimator.
        topicRects.clear()

        val topicsToDraw = if (builtInExpandEnabled && !isExpanded) {
            // 折叠面板
            minOf(topics.size, MAX_VISIBLE_TOPICS)
        } else {
            // 展开面板
            topics.size
        }
        // 删除图标占用的宽度
        val deleteIconTotalWidth = if (deleteEnabled) iconSize + deletePadding else 0

        // 绘制标签
        for (index in 0 until topicsToDraw) {
            val topic = topics[index]
            val textWidth = textPaint.measureText(topic)
            val chipWidth = textWidth + deleteIconTotalWidth + 2 * chipPadding

            if (currentX + chipWidth > width - outerPadding) {
                currentX = outerPadding.toFloat()
                currentY += chipHeight + itemSpacing
            }
            val targetRect = RectF(
                currentX,
                currentY,
                currentX + chipWidth,
                currentY + chipHeight,
            )
            topicRects.add(targetRect)

            // 为正在删除的话题应用缩放效果
            if (index == deleteIndex) {
                canvas.save()
                // Scaling around the chip center shrinks background, border, text and icon
                // together; the rect stored for touch stays full size.
                val scale = deleteProgress
                canvas.scale(
                    scale,
                    scale,
                    targetRect.centerX(),
                    targetRect.centerY(),
                )
            }

            // 绘制圆角矩形背景
            canvas.drawRoundRect(
                targetRect,
                cornerRadius,
                cornerRadius,
                backgroundPaint
            )

            // 绘制边框
            if (borderWidth > 0) {
                canvas.drawRoundRect(
                    targetRect,
                    cornerRadius,
                    cornerRadius,
                    borderPaint,
                )
            }

            // 绘制文字
            val textX = currentX + (if (deleteEnabled) textLeftPadding else chipPadding)
            // fontMetrics.top is negative, so subtracting it moves down by the ascent. Example:
            // chip height 90, text height 50 and top -40 put the baseline 20 + 40 = 60 below the
            // chip top.
            val textY = currentY + (chipHeight - textHeight)  / 2 - fontMetrics.top

            // Special topics match by exact string; textPaint is shared by all chips, so its color
            // is restored after drawing.
            if (specialTopics.contains(topic) && specialTopicColor != 0) {
                val savedTextColor = textPaint.color
                textPaint.color = specialTopicColor
                canvas.drawText(topic, textX, textY, textPaint)
                textPaint.color = savedTextColor
            } else {
                canvas.drawText(topic, textX, textY, textPaint)
            }

            // 绘制删除图标
            if (deleteEnabled) {
                // The icon is placed after the text measured from chipPadding and centered
                // vertically in the chip.
                val iconLeft = (currentX + chipPadding + textWidth + deletePadding).toInt()
                val iconTop = (currentY + (chipHeight - iconSize) / 2f).toInt()
                val iconRight = iconLeft + iconSize
                val iconBottom = iconTop + iconSize

                deleteIcon.setBounds(
                    iconLeft,
                    iconTop,
                    iconRight,
                    iconBottom,
                )
                deleteIcon.draw(canvas)
            }
            // 还原画布
            if (index == deleteIndex) {
                // Restore pairs with the save above, which only the deleting chip performs,
                // keeping the canvas stack balanced.
                canvas.restore()
            }

            currentX += chipWidth + itemSpacing
        }

        // 绘制展开/收起按钮
        if (builtInExpandEnabled && topics.size > MAX_VISIBLE_TOPICS) {
            val buttonX = outerPadding.toFloat()
            // The bar sits one row below the last chip row and spans the width inside the outer
            // padding.
            val buttonY = currentY + chipHeight + itemSpacing
            val buttonWidth = (width - outerPadding * 2).toFloat()

            expandCollapseButtonRect.set(
                buttonX, // 左
                buttonY,    // 上
                buttonX + buttonWidth, // 右
                buttonY + chipHeight,  // 下
            )

            // 绘制按钮背景
            canvas.drawRoundRect(
                expandCollapseButtonRect,
                cornerRadius,
                cornerRadius,
                buttonPaint
            )

            // 绘制按钮文字
            val buttonText = if (isExpanded) "收起" else "展开"
            val buttonTextWidth = buttonTextPaint.measureText(buttonText)
            val buttonTextX = expandCollapseButtonRect.left + (buttonWidth - buttonTextWidth) / 2f
            val buttonTextY = buttonY + (chipHeight - textHeight) / 2f - fontMetrics.top

            canvas.drawText(buttonText, buttonTextX, buttonTextY, buttonTextPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs the wrapping pass without drawing to find the height; the width is taken from the
        // spec as given.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val availableWidth = width - 2 * outerPadding

        var currentX = outerPadding.toFloat()
        var currentY = outerPadding.toFloat()

        val fontMetrics = textPaint.fontMetrics
        val textHeight = fontMetrics.bottom - fontMetrics.top
        // iconSize is set only here, to the text height, so drawing and touch use the value from
        // the last measure pass.
        iconSize = textHeight.toInt()
        val chipHeight = textHeight + 2 * chipPadding

        // 如果没有话题，高度为0
        if (topics.isEmpty()) {
            setMeasuredDimension(width, 0)
            return
        }

        val topicsToShow = if (builtInExpandEnabled && !isExpanded) {
            minOf(topics.size, MAX_VISIBLE_TOPICS)
        } else {
            topics.size
        }

        val deleteIconTotalWidth = if (deleteEnabled) iconSize + deletePadding else 0
        for (index in 0 until topicsToShow) {
            val topic = topics[index]
            val textWidth = textPaint.measureText(topic)
            val chipWidth = textWidth + deleteIconTotalWidth + 2 * chipPadding

            if (currentX + chipWidth > width - outerPadding) {
                currentX = outerPadding.toFloat()
                currentY += chipHeight + itemSpacing
            }

            currentX += chipWidth + itemSpacing
        }

        // Height is the top of the last row plus one chip. Example: outerPadding 0 and two rows of
        // 90 with spacing 20 give 110 + 90 = 200.
        var maxHeight = currentY + chipHeight

        if (builtInExpandEnabled && topics.size > MAX_VISIBLE_TOPICS) {
            // Room for the bar is added whenever topics exceed the cap, collapsed or expanded,
            // since the bar is drawn in both states.
            maxHeight += chipHeight + itemSpacing
        }

        // 确保高度包含底部内边距
        val finalHeight = maxHeight + outerPadding

        // Rounding up keeps fractional font metrics from clipping the last row.
        setMeasuredDimension(width, ceil(finalHeight.toDouble()).toFloat().toInt())
    }

    // 触摸事件处理
    private var touchedTopicIndex: Int = -1
    /**
     * Set on ACTION_DOWN when the press lands in a chip's delete zone; cleared when the finger
     * leaves that chip.
     */
    private var isTouchingDeleteIcon = false
    /**
     * When false, chips lose the icon slot, taps never delete, and text starts at chipPadding.
     */
    private var deleteEnabled = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each gesture starts from a clean state so flags from an earlier gesture cannot
                // carry over.
                touchedTopicIndex = -1
                isTouchingDeleteIcon = false
                isTouchingExpandButton = false

                // 检查是否点击了展开/收起按钮
                if (builtInExpandEnabled && topics.size > MAX_VISIBLE_TOPICS &&
                    expandCollapseButtonRect.contains(x, y)) {
                    // The bar is tested first and claims the gesture, so a press on it never
                    // reaches the chip loop.
                    isTouchingExpandButton = true
                    return true
                }

                // 确定当前显示的标签数量
                val visibleTopicsCount = when (builtInExpandEnabled && !isExpanded) {
                    true -> minOf(topics.size, MAX_VISIBLE_TOPICS)
                    else -> topics.size
                }

                // 只检查可见的标签
                for (i in 0 until minOf(topicRects.size, visibleTopicsCount)) {
                    val rect = topicRects[i]
                    if (rect.contains(x, y)) {
                        touchedTopicIndex = i
                        // The delete zone is measured back from the chip's right edge. Example:
                        // right 300, iconSize 50 and deletePadding 10 give x from 240 to 290.
                        val iconLeft = rect.right - iconSize
                        val iconRight = rect.right - deletePadding

                        if (deleteEnabled && x in (iconLeft - deletePadding)..iconRight) {
                            isTouchingDeleteIcon = true
                        }
                        // Returning true on a hit keeps MOVE and UP coming to this view; a press
                        // outside every chip falls through to super.
                        return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // 如果触摸了展开/收起按钮，优先处理按钮移动
                if (isTouchingExpandButton) {
                    // 检查是否仍在按钮区域内
                    if (!expandCollapseButtonRect.contains(x, y)) {
                        // Sliding off the bar cancels the press, and sliding back does not restore
                        // it.
                        isTouchingExpandButton = false
                    }
                    return true
                }

                // Leaving the pressed chip abandons both the tap and the delete for this gesture.
                if (touchedTopicIndex in topicRects.indices) {
                    val rect = topicRects[touchedTopicIndex]
                    if (!rect.contains(x, y)) {
                        touchedTopicIndex = -1
                        isTouchingDeleteIcon = false
                    }
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                // 处理展开/收起按钮点击
                if (builtInExpandEnabled && isTouchingExpandButton &&
                    expandCollapseButtonRect.contains(x, y)) {
                    HapticFeedbackHelper.performKeyboardTap(this)
                    // requestLayout is needed because toggling changes the visible chip count and
                    // so the height.
                    isExpanded = !isExpanded
                    // 重新布局和重绘
                    requestLayout()
                    invalidate()
                    isTouchingExpandButton = false
                    return true
                }

                // 处理普通标签点击
                if (touchedTopicIndex in topicRects.indices) {
                    val rect = topicRects[touchedTopicIndex]
                    if (rect.contains(x, y)) {
                        // 点击反馈
                        HapticFeedbackHelper.performKeyboardTap(this)
                        if (deleteEnabled && isTouchingDeleteIcon) {
                            // The topic is removed and reported only when the shrink animation
                            // ends.
                            startDeleteAnimation(touchedTopicIndex)
                        } else {
                            val topic = topics[touchedTopicIndex]
                            // A plain tap reports the topic unchanged with isDelete false.
                            topicActionListener?.onTopicAction(topic, false)
                        }
                        touchedTopicIndex = -1
                        isTouchingDeleteIcon = false
                        return true
                    }
                }
                // An UP that misses its chip resets state and falls through to super without a
                // callback.
                touchedTopicIndex = -1
                isTouchingDeleteIcon = false
                isTouchingExpandButton = false
            }
            MotionEvent.ACTION_CANCEL -> {
                touchedTopicIndex = -1
                isTouchingDeleteIcon = false
                isTouchingExpandButton = false
            }
        }
        return super.onTouchEvent(event)
    }

    // 配置方法
    fun setOnTopicActionListener(listener: OnTopicActionListener) {
        // Only one listener is kept; each call replaces the previous one.
        topicActionListener = listener
    }

    fun setCardBackgroundColor(color: Int) {
        backgroundColor = color
        // The next color map emission overwrites this, since updateColorsFromMap always reassigns
        // the background.
        backgroundPaint.color = color
        invalidate()
    }

    fun setTextColor(color: Int) {
        textColor = color
        // Also overwritten by the next color map; button text has its own paint and is not changed
        // here.
        textPaint.color = color
        invalidate()
    }

    fun setBorderColor(color: Int) {
        borderColor = color
        // This survives color map updates unless a border key is set and found in the map.
        borderPaint.color = color
        invalidate()
    }

    // 设置删除图标
    fun setDeleteIconColor(color: String) {
        if (this::deleteIcon.isInitialized) {
            try {
                // mutate gives this drawable its own state before the filter is set; an unparsable
                // color string is caught and no filter is applied.
                deleteIcon.mutate()
                deleteIcon.colorFilter = PorterDuffColorFilter(
                    android.graphics.Color.parseColor(color),
                    PorterDuff.Mode.SRC_IN
                )
                invalidate()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    fun setPaddingDp(dp: Float) {
        // dp is converted with the display density and truncated to whole pixels. Example: 8 dp at
        // density 2.5 gives 20.
        chipPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
        requestLayout()
        invalidate()
    }

    fun setOuterPaddingDp(dp: Float) {
        outerPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
        requestLayout()
        invalidate()
    }

    fun setItemSpacingDp(dp: Float) {
        itemSpacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
        requestLayout()
        invalidate()
    }

    fun setTextSizeSp(sp: Float) {
        setTextSizePx(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            resources.displayMetrics
        ))
    }

    fun setTextSizeDp(sp: Float) {
        setTextSizePx(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            sp,
            resources.displayMetrics
        ))
    }

    fun setTextSizePx(pixel: Float) {
        // Both text paints get the exact pixel size, while textSize keeps a truncated copy; layout
        // reads sizes from the paints.
        textSize = pixel.toInt()

        textPaint.textSize = pixel
        buttonTextPaint.textSize = pixel
        requestLayout()
        invalidate()
    }
    // 设置内置展开控制
    fun setBuiltInExpandEnabled(enabled: Boolean) {
        // Turning this off shows every topic and drops the bar along with its height.
        builtInExpandEnabled = enabled
        requestLayout()
        invalidate()
    }

    fun setTextLeftPadding(padding: Int) {
        textLeftPadding = padding
        invalidate()
    }
    // 设置启用删除功能
    fun setDeleteEnabled(enabled: Boolean) {
        deleteEnabled = enabled
        // Resets textLeftPadding to 30 while deletion is on, replacing any value given to
        // setTextLeftPadding.
        textLeftPadding = if (deleteEnabled) 30 else chipPadding
        requestLayout()
        invalidate()
    }
    // 设置边框宽度
    fun setBorderWidth(width: Float) {
        borderWidth = width
        // The border is drawn only while the width is positive.
        borderPaint.strokeWidth = width
        invalidate()
    }
    // 设置圆角程度
    fun setCornerRadiusDp(dp: Float) {
        cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
        requestLayout()
        invalidate()
    }

    /**
     * 设置特殊话题列表
     * @param topicNames 要标记为特殊的话题名称列表
     */
    fun setSpecialTopics(topicNames: List<String>) {
        specialTopics.clear()
        // Contents are replaced wholesale; matching in onDraw is exact, including case and spaces.
        specialTopics.addAll(topicNames)
        invalidate()
    }
}
