/*
 * Draws time-stamped lyrics with optional paired translations, highlighting the line whose
 * timestamp was reached last. loadLyric parses bracketed-timestamp text into time-sorted LyricLine
 * entries. updateProgress picks the current index and starts an animated scroll; it is fed by a
 * player bound through bindToPlayer or by outside calls. Line heights are measured with
 * StaticLayout and cached per text width, and measuring, drawing, scroll targets and hit testing
 * all read that cache, which the size and mode setters clear. In ALL mode the whole list scrolls
 * and can be dragged, flung or tapped; DOUBLE_LINE and SINGLE_LINE size the view to the current
 * line, plus the next one in DOUBLE_LINE, and leave touches to View.
 */
package com.jaltaria.rcloud.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Scroller
import androidx.core.graphics.ColorUtils
import androidx.media3.common.Player
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.utils.EdgeFadeMask
import kotlin.math.abs
import java.util.regex.Pattern

class RlyricView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Chosen from XML in init, where attribute value 1 maps to DOUBLE_LINE, 2 to SINGLE_LINE and
     * anything else to ALL; setDisplayMode switches it at runtime.
     */
    enum class DisplayMode {
        ALL,
        DOUBLE_LINE,
        SINGLE_LINE
    }

    /**
     * time is the start in milliseconds; translation is the neighbouring line in the other script
     * that loadLyric merged into this entry, or null.
     */
    data class LyricLine(
        val time: Long, val text: String, val translation: String? = null
    )

    /**
     * Receives the start time in milliseconds of a line tapped in ALL mode, only when that line
     * differs from the current one.
     */
    interface OnLineClickListener {
        fun onLineClick(time: Long)
    }

    /**
     * Kept sorted by time after loadLyric; positions match cachedLineHeights one to one once the
     * cache is refreshed.
     */
    private val lyricLines = mutableListOf<LyricLine>()
    /**
     * Index of the last line whose time is at or before the playback position; stays 0 before the
     * first timestamp and while the list is empty.
     */
    var currentLineIndex = 0
        private set
    var displayMode = DisplayMode.ALL
        private set

    /**
     * Padding and fade heights depend on the mode, and non-ALL heights come from the shown lines,
     * so the cache is cleared and a relayout requested.
     */
    fun setDisplayMode(displayMode: DisplayMode) {
        this.displayMode = displayMode
        when (displayMode) {
            DisplayMode.ALL -> {
                currentTopPadding = topPaddingAll
                currentBottomPadding = bottomPaddingAll
                edgeFadeMask.setFadeHeights(topFadeHeightAll, bottomFadeHeightAll)
            }
            DisplayMode.DOUBLE_LINE, DisplayMode.SINGLE_LINE -> {
                currentTopPadding = topPaddingSmall
                currentBottomPadding = bottomPaddingSmall
                edgeFadeMask.setFadeHeights(topFadeHeightSmall, bottomFadeHeightSmall)
            }
        }

        cachedLineHeights = emptyList()
        cachedTextWidth = 0
        invalidate()
        requestLayout()
    }

    /**
     * The current-line paints are also used for every height measurement, so a line's slot keeps
     * one size whether it is highlighted or not.
     */
    private val normalPaint: TextPaint
    private val currentPaint: TextPaint
    private val translationPaint: TextPaint
    private val currentTranslationPaint: TextPaint
    private val translationSpacing: Float
    private val lineSpacing: Float
    private val horizontalPadding: Float
    private val topPaddingAll: Float
    private val bottomPaddingAll: Float
    private val topPaddingSmall: Float
    private val bottomPaddingSmall: Float

    private var currentTopPadding: Float = 0f
    private var currentBottomPadding: Float = 0f

    /**
     * Content offset in pixels that onDraw subtracts itself; positive values move the list up.
     * Drags, flings and scroll animations all write it.
     */
    private var scrollY = 0f

    private val topFadeHeightAll: Float
    private val bottomFadeHeightAll: Float
    private val topFadeHeightSmall: Float
    private val bottomFadeHeightSmall: Float
    private val edgeFadeMask: EdgeFadeMask
    /**
     * Height per lyric line at cachedTextWidth; an empty list with width 0 marks it stale so
     * updateLineHeightsCache rebuilds it.
     */
    private var cachedLineHeights: List<Float> = emptyList()
    private var cachedTextWidth = 0
    /**
     * Last index the line switch animation was started for, so it runs once per change; -1 means
     * none yet.
     */
    private var lastLineIndex = -1

    /**
     * Always true here, so the scroll update listener skips frames that move less than half a
     * pixel.
     */
    private val highPerformanceMode = true

    /**
     * Only drives flings; computeScroll copies its position into scrollY each frame.
     */
    private val scroller: Scroller = Scroller(context, DecelerateInterpolator())
    private var scrollAnimator: ValueAnimator? = null
    private var lineSwitchAnimator: ValueAnimator? = null
    /**
     * Vertical offset added to DOUBLE_LINE drawing, animated from minus one line height back to 0.
     */
    private var lineSwitchOffset = 0f

    /**
     * lastScrollTime and isScrolling gate automatic scrolls: updateProgress holds back for 300 ms
     * and smoothScrollToCurrentLine for 200 ms after an animation starts.
     */
    private var lastScrollY = 0f
    private var lastScrollTime = 0L
    private var isScrolling = false

    private var isTouching = false
    private var isDragging = false
    private var lastTouchY = 0f // 上次触摸的Y坐标
    private var velocityTracker: VelocityTracker? = null
    /**
     * Set after a slow drag or a fling in ALL mode; the next line change then scrolls to the
     * current line regardless of the animation gate.
     */
    private var waitForNextLineBeforeScroll = false

    // 全局监听
    private var mediaPlayer: Player? = null
    private var mediaPlayerListener: Player.Listener? = null
    /**
     * Reschedules itself only while the player reports playing, so the loop ends on its own at
     * pause; onIsPlayingChanged starts it again.
     */
    private val playerUpdateRunnable = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            if (player.isPlaying) {
                updateProgress(player.currentPosition)
                postDelayed(this, 100) // 每100ms调用一次
            }
        }
    }
    // 添加点击事件监听器
    private var lineClickListener: OnLineClickListener? = null

    fun setOnLineClickListener(lineClickListener: OnLineClickListener?) {
        this.lineClickListener = lineClickListener
    }

    /**
     * Sizes are given in dp and multiplied by density; at density 2 the 18 dp text becomes 36 px
     * and bottomPaddingAll 160 px.
     */
    init {
        normalPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ColorUtils.setAlphaComponent(Color.WHITE, 60)
            textSize = 18 * resources.displayMetrics.density
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)
        }
        currentPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 18 * resources.displayMetrics.density
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)
        }
        translationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ColorUtils.setAlphaComponent(Color.WHITE, 60)
            textSize = 14 * resources.displayMetrics.density
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)
        }
        currentTranslationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 14 * resources.displayMetrics.density
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)
        }

        translationSpacing = 5 * resources.displayMetrics.density
        lineSpacing = 12 * resources.displayMetrics.density
        horizontalPadding = 20 * resources.displayMetrics.density
        topPaddingAll = 40 * resources.displayMetrics.density
        bottomPaddingAll = 80 * resources.displayMetrics.density
        topPaddingSmall = 15 * resources.displayMetrics.density
        bottomPaddingSmall = 15 * resources.displayMetrics.density
        currentTopPadding = topPaddingAll
        currentBottomPadding = bottomPaddingAll

        cachedLineHeights = emptyList()
        lastLineIndex = -1
        topFadeHeightAll = 100 * resources.displayMetrics.density
        bottomFadeHeightAll = 100 * resources.displayMetrics.density
        topFadeHeightSmall = 0f * resources.displayMetrics.density
        bottomFadeHeightSmall = 0f * resources.displayMetrics.density

        // Built with the ALL fade heights to match the default mode; the attribute block below
        // switches them when XML picks another mode.
        edgeFadeMask = EdgeFadeMask(
            backgroundColor = Color.BLACK,
            topFadeThreshold = topFadeHeightAll,
            bottomFadeThreshold = bottomFadeHeightAll
        )

        // displayMode is assigned directly here rather than through setDisplayMode, so the padding
        // and fade choice is repeated at the end of this block.
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.RlyricView)
            displayMode = when (a.getInt(R.styleable.RlyricView_rlyricDisplayMode, 0)) {
                1 -> DisplayMode.DOUBLE_LINE
                2 -> DisplayMode.SINGLE_LINE
                else -> DisplayMode.ALL
            }
            val normalSize = a.getDimension(
                R.styleable.RlyricView_rlyricTextSize, 18 * resources.displayMetrics.density
            )
            // Defaults to normalSize, so without that attribute the current line differs from the
            // others only by colour.
            val currentSize =
                a.getDimension(R.styleable.RlyricView_rlyricCurrentTextSize, normalSize)
            // Also sets translation sizes to 0.8 of these, replacing the 14 dp defaults above.
            setTextSize(normalSize, currentSize)
            a.recycle()

            when (displayMode) {
                DisplayMode.ALL -> {
                    currentTopPadding = topPaddingAll
                    currentBottomPadding = bottomPaddingAll
                    edgeFadeMask.setFadeHeights(topFadeHeightAll, bottomFadeHeightAll)
                }
                DisplayMode.DOUBLE_LINE, DisplayMode.SINGLE_LINE -> {
                    currentTopPadding = topPaddingSmall
                    currentBottomPadding = bottomPaddingSmall
                    edgeFadeMask.setFadeHeights(topFadeHeightSmall, bottomFadeHeightSmall)
                }
            }
        }
    }

    /**
     * Tests each UTF-16 char against the CJK Unified Ideographs block U+4E00..U+9FFF; kana, Hangul
     * and CJK punctuation fall outside it.
     */
    private fun containsChinese(text: String): Boolean {
        return text.any { it.code in 0x4E00..0x9FFF }
    }

    /**
     * Counts only ASCII letters; accented Latin letters such as é do not count.
     */
    private fun hasEnglish(text: String): Boolean {
        return text.any { it.isLetter() && (it in 'A'..'Z' || it in 'a'..'z') }
    }

    private fun isEnglishOnly(text: String): Boolean {
        return text.all { it.isLetter() && (it in 'A'..'Z' || it in 'a'..'z') }
    }

    /**
     * Spacing multiplier 1, extra 0 and no font padding keep measured heights equal to drawn ones,
     * since calculateLineHeight and drawLyricLine each build their own layout.
     */
    private fun createStaticLayout(
        text: String, paint: TextPaint, width: Int
    ): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0f, 1f).setIncludePad(false)
            .build()
    }

    /**
     * Height is wrapped text, plus translationSpacing and wrapped translation when the translation
     * is not blank, plus lineSpacing. At density 2 a 50 px text with a 40 px translation gives 50
     * + 10 + 40 + 24 = 124. A non-positive width yields the 100 px fallback.
     */
    private fun calculateLineHeight(lyricLine: LyricLine, textWidth: Int): Float {
        if (textWidth <= 0) return 100f
        var totalHeight = 0f
        val originalLayout =
            createStaticLayout(text = lyricLine.text, paint = currentPaint, width = textWidth)
        totalHeight += originalLayout.height
        if (!lyricLine.translation.isNullOrBlank()) {
            val translationLayout = createStaticLayout(
                text = lyricLine.translation ?: "", paint = currentTranslationPaint, width = textWidth
            )
            totalHeight += translationSpacing + translationLayout.height
        }
        totalHeight += lineSpacing
        return totalHeight
    }

    /**
     * Places text and translation with the same offsets calculateLineHeight adds, so drawn and
     * cached heights agree; save and restore keep the translations from shifting the next line.
     */
    private fun drawLyricLine(
        canvas: Canvas, lyricLine: LyricLine, yPosition: Float, textWidth: Int, isCurrent: Boolean
    ) {
        if (textWidth <= 0) return
        val paintToUse = if (isCurrent) currentPaint else normalPaint
        val transPaintToUse = if (isCurrent) currentTranslationPaint else translationPaint
        canvas.save()
        canvas.translate(horizontalPadding, yPosition)
        val originalLayout =
            createStaticLayout(text = lyricLine.text, paint = paintToUse, width = textWidth)
        originalLayout.draw(canvas)
        if (!lyricLine.translation.isNullOrBlank()) {
            canvas.translate(0f, originalLayout.height.toFloat() + translationSpacing)
            val translationLayout = createStaticLayout(
                text = lyricLine.translation ?: "", paint = transPaintToUse, width = textWidth
            )
            translationLayout.draw(canvas)
        }
        canvas.restore()
    }

    /**
     * Replaces all lines and resets index, scroll and cache, so an earlier position or height
     * never carries over to new lyrics.
     */
    fun loadLyric(lyricStr: String) {
        lyricLines.clear()
        // A line with several timestamps in front of one text stands for one line per timestamp:
        // "[00:01.00][00:20.00]la" shows "la" at 1 s and at 20 s.
        val leadingStamps = Regex("""^\s*((?:\[\d{2}:\d{2}\.\d{2,3}])+)(.*)""")
        // Matches one bracketed stamp inside the captured prefix; each stamp gets the shared text
        // appended.
        val oneStamp = Regex("""\[[^\]]*]""")
        val lines = lyricStr.split("\n").flatMap { line ->
            val stamps = leadingStamps.find(line) ?: return@flatMap listOf(line)
            oneStamp.findAll(stamps.groupValues[1]).map { it.value + stamps.groupValues[2] }.toList()
        }
        // find is not anchored, so text before the first stamp is dropped. Two-digit fractions are
        // hundredths: [01:23.45] gives 60000 + 23000 + 450 = 83450 ms, while [01:23.456] gives
        // 83456. Lines with blank text are skipped.
        val pattern = Pattern.compile("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})](.*)")
        val tempLines = mutableListOf<Pair<Long, String>>()
        lines.forEach { line ->
            val match = pattern.toRegex().find(line)
            if (match != null) {
                val (min, sec, millis, text) = match.destructured
                val time = min.toLong() * 60 * 1000 + sec.toLong() * 1000 + if (millis.length == 2) millis.toLong() * 10 else millis.toLong()
                if (text.isNotBlank()) {
                    tempLines.add(time to text.trim())
                }
            }
        }
        // sortBy is stable, so a line and its translation sharing one timestamp keep their order
        // from the input.
        if (tempLines.size > 1) {
            tempLines.sortBy { it.first }
        }

        val newLines = mutableListOf<LyricLine>()
        var i = 0
        while (i < tempLines.size) {
            val (time, text) = tempLines[i]
            val containsChinese = containsChinese(text)
            val hasEnglish = hasEnglish(text)
            var translation: String? = null
            if (i + 1 < tempLines.size) {
                val nextText = tempLines[i + 1].second
                val nextContainsChinese = containsChinese(nextText)
                val nextHasEnglish = hasEnglish(nextText)
                // A line with English and no Chinese takes a following Chinese line as
                // translation, and a Chinese line without English takes a following English one.
                // [00:10.00]Hello then [00:10.00]你好 becomes one entry at 10000 ms with translation
                // 你好; the extra i++ consumes the partner.
                if (containsChinese != nextContainsChinese || hasEnglish != nextHasEnglish) {
                    if ((!containsChinese && hasEnglish && nextContainsChinese) || (containsChinese && !hasEnglish && nextHasEnglish)) {
                        translation = nextText
                        i++
                    }
                }
            }
            newLines.add(
                LyricLine(
                    time = time, text = text, translation = translation
                )
            )
            i++
        }
        lyricLines.clear()
        lyricLines.addAll(newLines)
        currentLineIndex = 0
        scrollY = 0f
        cachedLineHeights = emptyList()
        cachedTextWidth = 0
        invalidate()
        // Posted so the relayout and scroll run after the current pass, when a just-laid-out view
        // has its size; smoothScrollToCurrentLine returns early while width or height is 0.
        post {
            requestLayout()
            smoothScrollToCurrentLine()
        }
    }

    // 更新歌词播放进度，由外部播放器调用
    fun updateProgress(currentTimeMs: Long) {
        // Linear scan for the last line starting at or before currentTimeMs: with starts 0, 5000,
        // 9000 and a position of 6000 the result is 1. A position before the first start leaves 0.
        if (lyricLines.isEmpty()) return
        var newIndex = 0
        for (i in 0 until lyricLines.size) {
            if (lyricLines[i].time <= currentTimeMs) {
                newIndex = i
            } else {
                break
            }
        }
        // Nothing happens while the line is unchanged, so each 100 ms poll costs only the scan.
        if (newIndex != currentLineIndex) {
            currentLineIndex = newIndex
            // After a user drag or fling, the first line change scrolls back at once; otherwise
            // the scroll is skipped while an animation started within the last 300 ms.
            if (waitForNextLineBeforeScroll) {
                waitForNextLineBeforeScroll = false
                scrollToCurrentLine()
            } else {
                // 仅在未滚动或滚动结束一段时间后再触发自动滚动
                val now = System.currentTimeMillis()
                if (!isScrolling || now - lastScrollTime > 300) {
                    scrollToCurrentLine()
                }
            }
            invalidate()
            // Non-ALL heights depend on which line is current, so the view is measured again.
            if (displayMode != DisplayMode.ALL) {
                requestLayout()
            }
        }
    }

    // 滚动到当前歌词行
    private fun scrollToCurrentLine() {
        smoothScrollToCurrentLine();
    }

    /**
     * Starts the shown lines one line height higher and lets them settle in place with a slight
     * overshoot over 300 ms; does nothing while the cache is empty.
     */
    private fun triggerLineSwitchAnimation() {
        if (cachedLineHeights.isEmpty()) return
        val lineHeight = cachedLineHeights.getOrElse(currentLineIndex) { 0f }
        lineSwitchAnimator?.cancel()
        lineSwitchAnimator = ValueAnimator.ofFloat(-lineHeight, 0f).apply {
            duration = 300
            interpolator = OvershootInterpolator(1.2f)
            addUpdateListener {
                lineSwitchOffset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    // 平滑滚动到当前歌词
    fun smoothScrollToCurrentLine() {
        // Needs a laid-out view; the cache is refreshed here because the scroll target is computed
        // from it.
        if (lyricLines.isEmpty() || width == 0 || height == 0) return
        val textWidth = (width - horizontalPadding * 2).toInt()
        if (textWidth > 0) {
            updateLineHeightsCache(textWidth)
        }
        val now = System.currentTimeMillis()
        // A request within 200 ms of starting a still running scroll is dropped rather than
        // restarting the animation.
        if (isScrolling && now - lastScrollTime < 200) return
        if (currentLineIndex != lastLineIndex) {
            lastLineIndex = currentLineIndex
            if (displayMode == DisplayMode.DOUBLE_LINE) {
                triggerLineSwitchAnimation()
            }
        }
        val targetY = calculateScrollYForLine(currentLineIndex)
        val distance = abs(targetY - scrollY)
        // Moves under 2 px snap without animation.
        if (distance < 2f) {
            scrollY = targetY
            invalidate()
            return
        }
        // Duration grows with distance and is capped: 100 px gives 200 + 150 = 350 ms, 500 px or
        // more gives 600 ms. The strong overshoot carries the list past the target briefly before
        // it settles.
        val duration = (200 + (distance * 1.5f).coerceIn(0f, 400f)).toLong()
        lastScrollTime = now
        isScrolling = true
        // Any fling and the previous animation stop first, so only one source writes scrollY at a
        // time.
        scroller.forceFinished(true)
        scrollAnimator?.cancel()
        scrollAnimator = ValueAnimator.ofFloat(scrollY, targetY).apply {
            this.duration = duration
            interpolator = OvershootInterpolator(2.5f)
            addUpdateListener {
                val newY = it.animatedValue as Float
                if (highPerformanceMode) {
                    if (abs(newY - lastScrollY) > 0.5f) {
                        scrollY = newY
                        lastScrollY = newY
                        postInvalidateOnAnimation()
                    }
                } else {
                    scrollY = newY
                    postInvalidateOnAnimation()
                }
            }
            // Clearing isScrolling on both end and cancel reopens the gates in updateProgress and
            // above.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isScrolling = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    isScrolling = false
                }
            })
            start()
        }
    }

    // 跳转到当前歌词位置
    fun jumpToCurrentLine() {
        // Same target as smoothScrollToCurrentLine, set at once without animation, gating or the
        // line switch effect.
        if (lyricLines.isEmpty() || width == 0 || height == 0) return
        val textWidth = (width - horizontalPadding * 2).toInt()
        if (textWidth > 0) {
            updateLineHeightsCache(textWidth)
        }
        scrollY = calculateScrollYForLine(currentLineIndex)
        invalidate()
    }

    // 计算指定行的Y坐标位置
    private fun calculateScrollYForLine(lineIndex: Int): Float {
        // Puts the line top at 30% of the view height: onDraw starts at currentTopPadding -
        // scrollY, so the top lands at precedingHeight + currentTopPadding - scrollY. With height
        // 1000, 600 px of preceding lines and 40 px padding, scrollY is 340 and the top sits at
        // 300. Early lines give negative values.
        if (cachedLineHeights.isEmpty()) return 0f
        val targetLineHeight = cachedLineHeights.getOrElse(lineIndex) { 0f }
        val precedingHeight = cachedLineHeights.take(lineIndex).sum()
        val viewCenter = height * 0.3f
        return precedingHeight - viewCenter + currentTopPadding
    }

    // 计算Y坐标对应的行索引
    private fun getLineIndexByY(y: Float): Int {
        // Turns a view y into content y and walks the cumulative heights; points above the first
        // line map to 0 and points below the last to the last index.
        if (lyricLines.isEmpty()) return -1
        val textWidth = (width - horizontalPadding * 2).toInt()
        if (textWidth <= 0) return -1
        updateLineHeightsCache(textWidth)
        if (cachedLineHeights.isEmpty()) return -1
        val absoluteY = y + scrollY - currentTopPadding
        if (absoluteY < 0) return 0
        var currentHeight = 0f
        for (i in cachedLineHeights.indices) {
            currentHeight += cachedLineHeights[i]
            if (absoluteY < currentHeight) {
                return i
            }
        }
        return lyricLines.size - 1
    }

    /**
     * Rebuilds when the width changed or the line count no longer matches, which covers loadLyric
     * and the setters that zero cachedTextWidth.
     */
    private fun updateLineHeightsCache(textWidth: Int) {
        if (textWidth != cachedTextWidth || cachedLineHeights.size != lyricLines.size) {
            cachedTextWidth = textWidth
            cachedLineHeights = lyricLines.map { calculateLineHeight(it, textWidth) }
        }
    }

    /**
     * ALL takes the size the parent gives. The other modes force an exact height: the current
     * line, plus the next one in DOUBLE_LINE, plus both paddings, or a fixed 200 px while there is
     * nothing to measure.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val textWidth = (measuredWidth - horizontalPadding * 2).toInt()
        if (displayMode == DisplayMode.ALL) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            if (textWidth <= 0 || lyricLines.isEmpty()) {
                super.onMeasure(
                    widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
                )
                return
            }
            updateLineHeightsCache(textWidth)
            val linesToShow = when (displayMode) {
                DisplayMode.DOUBLE_LINE -> {
                    mutableListOf(currentLineIndex).apply {
                        if (currentLineIndex + 1 < lyricLines.size) {
                            add(currentLineIndex + 1)
                        }
                    }
                }
                DisplayMode.SINGLE_LINE -> {
                    mutableListOf(currentLineIndex)
                }
                else -> {
                    List(lyricLines.size) { it }
                }
            }
            var totalHeight = 0f
            linesToShow.forEach { index ->
                if (index >= 0 && index < cachedLineHeights.size) {
                    totalHeight += cachedLineHeights[index]
                } else {
                    totalHeight += 100f
                }
            }
            totalHeight += currentTopPadding + currentBottomPadding
            super.onMeasure(
                widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                    totalHeight.toInt(), View.MeasureSpec.EXACTLY
                )
            )
        }
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no lines a placeholder text is centred horizontally using its first line width and
        // vertically using its layout height.
        if (lyricLines.isEmpty()) {
            val centerText = "暂无歌词"
            val textWidth = (width - horizontalPadding * 2).toInt()
            if (textWidth > 0) {
                val layout = createStaticLayout(
                    text = centerText, paint = normalPaint, width = textWidth
                )
                canvas.save()
                canvas.translate(
                    horizontalPadding + (textWidth - layout.getLineWidth(0)) / 2f,
                    (height / 2f) - (layout.height / 2f)
                )
                layout.draw(canvas)
                canvas.restore()
            }
            return
        }
        // Lyrics go into an offscreen layer so edgeFadeMask.apply draws into the same layer before
        // restoreToCount composites it.
        val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        val textWidth = (width - horizontalPadding * 2).toInt()
        if (textWidth <= 0) {
            canvas.restoreToCount(saveCount)
            return
        }
        updateLineHeightsCache(textWidth)
        val linesToShow = when (displayMode) {
            DisplayMode.DOUBLE_LINE -> {
                mutableListOf(currentLineIndex).apply {
                    if (currentLineIndex + 1 < lyricLines.size) add(currentLineIndex + 1)
                }
            }
            DisplayMode.SINGLE_LINE -> {
                listOf(currentLineIndex)
            }
            else -> {
                List(lyricLines.size) { it }
            }
        }
        // ALL walks every line from currentTopPadding - scrollY, skipping the drawing of lines
        // wholly outside the view but still advancing y so later lines keep their positions.
        if (displayMode == DisplayMode.ALL) {
            var currentY = currentTopPadding - scrollY
            for (lineIndex in linesToShow) {
                if (lineIndex >= 0 && lineIndex < lyricLines.size) {
                    val lyricLine = lyricLines[lineIndex]
                    val lineHeight = if (lineIndex >= 0 && lineIndex < cachedLineHeights.size) {
                        cachedLineHeights[lineIndex]
                    } else 100f
                    if (!(currentY + lineHeight < 0 || currentY > height)) {
                        drawLyricLine(
                            canvas = canvas,
                            lyricLine = lyricLine,
                            yPosition = currentY,
                            textWidth = textWidth,
                            isCurrent = (lineIndex == currentLineIndex)
                        )
                    }
                    currentY += lineHeight
                }
            }
        } else {
            var totalHeight = 0f
            linesToShow.forEach { index ->
                totalHeight += if (index >= 0 && index < cachedLineHeights.size) {
                    cachedLineHeights[index]
                } else 100f
            }
            // The measured height is the shown lines plus both paddings, so centring splits the
            // paddings evenly above and below.
            var startY = (height - totalHeight) / 2f
            if (displayMode == DisplayMode.DOUBLE_LINE) {
                startY += lineSwitchOffset
            }
            var currentY = startY
            for (lineIndex in linesToShow) {
                if (lineIndex >= 0 && lineIndex < lyricLines.size) {
                    val lyricLine = lyricLines[lineIndex]
                    val lineHeight = if (lineIndex >= 0 && lineIndex < cachedLineHeights.size) {
                        cachedLineHeights[lineIndex]
                    } else 100f
                    drawLyricLine(
                        canvas = canvas,
                        lyricLine = lyricLine,
                        yPosition = currentY,
                        textWidth = textWidth,
                        isCurrent = (lineIndex == currentLineIndex)
                    )
                    currentY += lineHeight
                }
            }
        }
        edgeFadeMask.apply(canvas, width, height)
        canvas.restoreToCount(saveCount)
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Forwards the new size to edgeFadeMask before its next apply.
        edgeFadeMask.onSizeChanged(w, h)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ALL mode handles touches; the small modes and an empty list fall back to View's
        // default handling.
        if (displayMode == DisplayMode.DOUBLE_LINE || displayMode == DisplayMode.SINGLE_LINE) {
            return super.onTouchEvent(event)
        }
        if (lyricLines.isEmpty()) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouching = true
                // 1. 中断滚动动画
                scrollAnimator?.cancel()
                scroller.forceFinished(true)
                // 2. 记录速度追踪器
                velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }
                // 3. 记录触摸起始点
                lastTouchY = event.y
                isDragging = false // 初始假设不是拖拽
                return true // 拦截后续事件
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                val deltaY = lastTouchY - event.y
                // A move over 10 px starts a drag, after which every move scrolls; a finger moving
                // up gives a positive delta. The bounds include the current scrollY, so a position
                // already outside 0..getMaxScrollY, such as a negative target for early lines, is
                // not snapped when dragging starts.
                if (abs(deltaY) > 10 || isDragging) {
                    isDragging = true
                    scrollY = (scrollY + deltaY).coerceIn(minOf(0f, scrollY), maxOf(getMaxScrollY(), scrollY))
                    lastTouchY = event.y
                    invalidate()
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                if (isDragging) {
                    velocityTracker?.computeCurrentVelocity(1000) // 计算单位为像素/秒
                    val yVelocity = velocityTracker?.yVelocity ?: 0f

                    // 如果滑动速度足够快，则启动惯性
                    if (abs(yVelocity) > 500) {
                        // The fling is bounded to 0..getMaxScrollY, so it comes to rest inside the
                        // list even if the drag left scrollY outside it.
                        scroller.fling(
                            0, // startX
                            scrollY.toInt(), // startY
                            0, // velocityX
                            -yVelocity.toInt(), // velocityY (Y轴速度方向与内容滚动方向相反)
                            0, // minX
                            0, // maxX
                            0, // minY
                            getMaxScrollY().toInt() // maxY
                        )
                        postInvalidateOnAnimation() // 开始惯性滚动
                    } else {
                        // 速度不够，立即标记，在下一次自动滚动时吸附到对齐位置
                        waitForNextLineBeforeScroll = true
                    }
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // 如果没有产生拖拽，则判定为单击事件
                    val clickedLineIndex = getLineIndexByY(event.y)
                    // Tapping another line makes it current at once and reports its time; tapping
                    // the current line does nothing. The next updateProgress recomputes the index
                    // from the playback position.
                    if (clickedLineIndex >= 0 && clickedLineIndex < lyricLines.size) {
                        if (clickedLineIndex != currentLineIndex) {
                            currentLineIndex = clickedLineIndex
                            smoothScrollToCurrentLine()
                            invalidate()
                            lineClickListener?.onLineClick(lyricLines[clickedLineIndex].time)
                        }
                    }
                }
                // 清理速度追踪器
                velocityTracker?.recycle()
                velocityTracker = null
                isDragging = false
                return false
            }

            else -> return super.onTouchEvent(event)
        }
    }

    /**
     * Content height beyond the view plus both paddings, floored at 0; lines summing 3000 px in a
     * 1000 px view with paddings 40 and 80 give 2120.
     */
    private fun getMaxScrollY(): Float {
        if (cachedLineHeights.isEmpty()) return 0f
        val totalHeight = cachedLineHeights.sum()
        val contentHeight = totalHeight - height + currentTopPadding + currentBottomPadding
        return if (contentHeight < 0) 0f else contentHeight
    }

    /**
     * Called by the framework while drawing; during a fling it copies the scroller position into
     * scrollY and requests the next frame.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.currY.toFloat()
            postInvalidateOnAnimation() // 使用它来请求重绘
        } else {
            if (!scroller.isFinished) {
                scroller.forceFinished(true)
                // 惯性停止后，如果不是手指按下状态，标记下一次自动滚动要处理
                if (!isTouching) {
                    waitForNextLineBeforeScroll = true
                }
            }
        }
    }

    fun bindToPlayer(player: Player?) {
        // Any earlier player is detached and its polling stopped first, so at most one listener
        // and one polling loop exist.
        mediaPlayerListener?.let { mediaPlayer?.removeListener(it) }
        removeCallbacks(playerUpdateRunnable)
        mediaPlayer = player
        if (player == null) {
            mediaPlayerListener = null
            return
        }

        mediaPlayerListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                removeCallbacks(playerUpdateRunnable)
                if (isPlaying) {
                    post(playerUpdateRunnable)
                }
            }

            // Seeks can happen while paused, when no polling runs, so the position is applied here
            // directly.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int
            ) {
                // Seek
                updateProgress(player.currentPosition)
            }
        }

        // Then syncs once: a playing player starts the polling loop, a paused one gets a single
        // updateProgress.
        player.addListener(mediaPlayerListener!!)

        // 立即执行一次以同步UI状态
        if (player.isPlaying) {
            post(playerUpdateRunnable)
        } else {
            updateProgress(player.currentPosition)
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 在View被移除时，取消动画并移除监听器
        scrollAnimator?.cancel()
        lineSwitchAnimator?.cancel()
        velocityTracker?.recycle()
        // The player is forgotten here, so bindToPlayer must be called again when the view is
        // attached again.
        mediaPlayerListener?.let { mediaPlayer?.removeListener(it) }
        removeCallbacks(playerUpdateRunnable)
        mediaPlayerListener = null
        mediaPlayer = null
    }

    // ----------------- 公开的布局和样式方法 -----------------
    fun setTextSize(normalSize: Float, currentSize: Float) {
        // Translations follow at 0.8 of each size; clearing the cache makes the next measure or
        // draw recompute heights.
        normalPaint.textSize = normalSize
        currentPaint.textSize = currentSize
        translationPaint.textSize = normalSize * 0.8f
        currentTranslationPaint.textSize = currentSize * 0.8f
        cachedLineHeights = emptyList()
        cachedTextWidth = 0
        invalidate()
    }

    fun setNormalLineColor(color: Int) {
        // Colour changes only redraw, since line heights do not depend on colour.
        normalPaint.color = color;
        invalidate();
    }

    fun setCurrentLineColor(color: Int) {
        currentPaint.color = color;
        invalidate();
    }

    fun setNormalTranslationColor(color: Int) {
        translationPaint.color = color;
        invalidate();
    }

    fun setCurrentTranslationColor(color: Int) {
        currentTranslationPaint.color = color;
        invalidate();
    }

    fun setCurrentLineIndex(lineIndex: Int) {
        // Out-of-range indices are ignored; a valid one scrolls to it without notifying the click
        // listener.
        if (lineIndex >= 0 && lineIndex < lyricLines.size) {
            currentLineIndex = lineIndex;
            scrollToCurrentLine();
            invalidate();
        }
    }
}
