/*
 * Displays the time-synced lyric line for a media3 Player as a vertical layout, sliding each new
 * line in from below. Lyrics arrive as text or a file path and are parsed by LrcParser into timed
 * lines; consecutive lines with the same timestamp are treated as an original followed by its
 * translation. While playing, a runnable on a main-looper Handler polls the player position every
 * 200 ms and picks the line to show. It then rebuilds a container holding that line plus either
 * its translation or a preview of the next line. The public controls, the polling loop and posted
 * load callbacks share lrcLines, currentIndex and isPlaying, and a generation counter lets a newer
 * load discard an older file's result.
 */
package com.jaltaria.rcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.Player;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.utils.LrcParser;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class LyricAnimationView extends LinearLayout {

    private Player player;
    private List<? extends LrcParser.LrcLine> lrcLines;
    /**
     * Index in lrcLines of the displayed main line; updateLyric skips redrawing when its computed
     * index equals this value.
     */
    private int currentIndex = 0;
    /**
     * Gates the polling loop; every stop path clears it before removing the runnable.
     */
    private boolean isPlaying = false;

    private static final long UPDATE_INTERVAL = 200L;
    /**
     * Lines switch this much early: a line stamped 5000 ms appears once the player reports 4840
     * ms.
     */
    private static final long LYRIC_ADVANCE_MS = 160L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by setLyricContent and setLrcFile; a file result is applied only if the value it
     * captured still matches when its callback runs on the main thread.
     */
    private volatile int lrcLoadGeneration = 0;
    /**
     * Last message passed to showDefaultLyric, reused by updateCurrentLyric when no lyrics are
     * loaded, so a style change redraws the same message.
     */
    private String defaultLyricText = "哎呀，翻遍了所有角落，还是没找到这首歌词";

    // 歌词样式: 支持自定义
    private int textSizeSp = 16;
    private int textColor = 0xFFFFFFFF;
    private int textGravity = Gravity.START;
    private Typeface textTypeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL);

    //当前歌词容器与主歌词TextView
    private LinearLayout currentLyricContainer;

    private TextView currentTextView;

    /**
     * Fade heights in pixels; while they are zero, dispatchDraw skips both masks.
     */
    private final float topFadeHeight = 0f * getResources().getDisplayMetrics().density;
    private final float bottomFadeHeight = 0f * getResources().getDisplayMetrics().density;
    private final Paint topFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable updateLyricRunnable = new Runnable() {
        @Override
        public void run() {
            // Fields are copied to locals so the null checks and the calls below see the same
            // references.
            Player playerRef = player;
            List<? extends LrcParser.LrcLine> lyrics = lrcLines;
            if (isPlaying && playerRef != null && lyrics != null && !lyrics.isEmpty()) {
                long position = playerRef.getCurrentPosition();
                updateLyric(position);
                // Reschedules itself only while all conditions hold; once one fails the chain
                // ends, and start, setPlayer or onAttachedToWindow must post it again.
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public LyricAnimationView(Context context) {
        this(context, null);
    }

    public LyricAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);

        setOrientation(VERTICAL);

        // Padding is 8 dp and the fading edge 12 dp; at density 3 these are 24 px and 36 px.
        float density = getResources().getDisplayMetrics().density;
        int paddingVertical = (int) (8f * density);
        setPadding(getPaddingLeft(), paddingVertical, getPaddingRight(), paddingVertical);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) (12f * density));

        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps repeated attaches from running two polling chains at once.
        handler.removeCallbacks(updateLyricRunnable);
        if (isPlaying) {
            handler.post(updateLyricRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Polling stops while detached, but isPlaying is kept so onAttachedToWindow can resume it.
        handler.removeCallbacks(updateLyricRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing children into an offscreen layer lets DST_OUT erase only their pixels, not what
        // lies behind the view; restoreToCount composites the result.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        super.dispatchDraw(canvas);

        // DST_OUT removes destination alpha where the source is opaque, so opaque black at an edge
        // hides the lyrics completely and transparent leaves them untouched.
        Xfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        if (topFadeHeight > 0f && topFadePaint.getShader() != null) {
            topFadePaint.setXfermode(dstOutMode);
            float right = getWidth();
            // The mask is clamped to the view's height so a fade taller than the view covers only
            // the view.
            float bottom = topFadeHeight > getHeight() ? getHeight() : topFadeHeight;
            canvas.drawRect(0f, 0f, right, bottom, topFadePaint);
            topFadePaint.setXfermode(null);
        }

        if (bottomFadeHeight > 0f && bottomFadePaint.getShader() != null) {
            // When the view is shorter than the fade, the bottom mask starts at 0 and covers the
            // whole view.
            float top = getHeight() - bottomFadeHeight;
            if (top < 0) {
                top = 0f;
            }
            bottomFadePaint.setXfermode(dstOutMode);
            canvas.drawRect(0f, top, getWidth(), getHeight(), bottomFadePaint);
            bottomFadePaint.setXfermode(null);
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gradients are built only for a measured size; the top one runs opaque at y=0 to
        // transparent at topFadeHeight, the bottom one the reverse ending at h, and CLAMP keeps
        // edge colours beyond those spans.
        if (w > 0 && h > 0) {
            float topBlendHeight = topFadeHeight;
            Shader topGradient = new LinearGradient(
                    0f, 0f,
                    0f, topBlendHeight,
                    0xFF000000,
                    0x00000000,
                    Shader.TileMode.CLAMP
            );
            topFadePaint.setShader(topGradient);

            float bottomStart = h - bottomFadeHeight;
            if (bottomStart < 0) {
                bottomStart = 0f;
            }
            Shader bottomGradient = new LinearGradient(
                    0f, bottomStart,
                    0f, h,
                    0x00000000,
                    0xFF000000,
                    Shader.TileMode.CLAMP
            );
            bottomFadePaint.setShader(bottomGradient);
        }
    }

    private void initAttrs(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.LyricAnimationView,
                    0, 0
            );
            try {
                // Defaults to opaque white when the attribute is absent.
                textColor = typedArray.getColor(R.styleable.LyricAnimationView_lyric_textColor, 0xFFFFFFFF);

                // 读取textSize
                float rawTextSize = typedArray.getDimension(R.styleable.LyricAnimationView_lyric_textSize,
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.getResources().getDisplayMetrics()));
                // 将 px 转为 sp
                float sp = rawTextSize / context.getResources().getDisplayMetrics().scaledDensity;
                // Dimensions come back in pixels and are stored as whole sp, truncated: 48 px at
                // scaledDensity 3 gives 16 sp, while 20 px gives 6.
                textSizeSp = (int) sp;

                // A missing font attribute, a null load or any exception all fall back to the
                // condensed sans-serif face.
                int fontResId = typedArray.getResourceId(R.styleable.LyricAnimationView_lyric_fontFamily, 0);
                if (fontResId != 0) {
                    try {
                        Typeface tf = ResourcesCompat.getFont(context, fontResId);
                        textTypeface = tf != null ? tf : Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL);
                    } catch (Exception e) {
                        textTypeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL);
                    }
                } else {
                    textTypeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL);
                }

            } finally {
                typedArray.recycle();
            }
        } else {
            // Without XML attributes the same defaults as the field initializers are applied
            // again.
            textColor = 0xFFFFFFFF;
            textSizeSp = 16;
            textTypeface = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL);
        }
    }

    /**
     * Replaces the player, recomputes the current line from its position and redraws it, then
     * starts polling only if the new player is already playing and lyrics are loaded.
     */
    public void setPlayer(@Nullable Player player) {
        this.player = player;
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        if (lyrics != null && !lyrics.isEmpty()) {
            currentIndex = player != null ? findCurrentLyricIndex() : 0;
            updateCurrentLyric();
        }

        handler.removeCallbacks(updateLyricRunnable);
        // Callbacks are removed first so switching players never leaves two polling chains.
        if (player != null && player.isPlaying() && lyrics != null && !lyrics.isEmpty()) {
            isPlaying = true;
            handler.post(updateLyricRunnable);
            // start also calls play on the player, recomputes currentIndex and posts the runnable
            // again.
            start();
        } else {
            isPlaying = false;
        }
    }

    /**
     * Stops, rewinds and empties the player itself as well as the view; lrcLines stays loaded and
     * currentLyricContainer stays set, so the next playLyric takes the slide-in path.
     */
    public void reset() {
        Player playerInstance = player;
        if (playerInstance != null) {
            playerInstance.stop();
            playerInstance.seekTo(0L);
            playerInstance.clearMediaItems();
        }
        isPlaying = false;
        currentIndex = 0;
        handler.removeCallbacks(updateLyricRunnable);
        removeAllViews();
        currentTextView = null;
    }

    public void setLyricContent(@Nullable String content) {
        // Newer lyrics than any file still being parsed, so that file's result is dropped.
        lrcLoadGeneration++;
        // Parsing runs inside this main-thread post. Null or empty content clears the lyrics and
        // shows the fallback text; a parse failure or an empty result also shows it.
        handler.post(() -> {
            List<? extends LrcParser.LrcLine> lyrics = null;
            if (content != null && content.length() != 0) {
                try {
                    lyrics = LrcParser.parseLrcContent(content);
                    // The parsed list is stored before the emptiness check, so an empty result
                    // still replaces the previous lyrics.
                    lrcLines = lyrics;
                    if (lyrics != null && !lyrics.isEmpty()) {
                        currentIndex = player != null ? findCurrentLyricIndex() : 0;
                        updateCurrentLyric();
                        Player playerInstance = player;
                        if (playerInstance != null && playerInstance.isPlaying()) {
                            start();
                            return;
                        }
                        return;
                    }
                    showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
                    return;
                } catch (Exception throwable) {
                    throwable.printStackTrace();
                    showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
                    return;
                }
            }
            lrcLines = null;
            currentIndex = 0;
            removeAllViews();
            currentTextView = null;
            showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
        });
    }

    public void setLrcFile(@NonNull String filePath) {
        // Each call captures its own generation; a later call to either loader makes this one's
        // result stale.
        final int generation = ++lrcLoadGeneration;
        // Clearing is posted first, so it runs on the main thread before the parse result, which
        // is queued only after parsing finishes.
        handler.post(() -> {
            lrcLines = null;
            currentIndex = 0;
            removeAllViews();
            currentTextView = null;
        });

        // File reading and parsing run on a new thread; every state change goes back through the
        // handler.
        new Thread(() -> {
            try {
                final List<LrcParser.LrcLine> parsedLyrics = LrcParser.parseLrcFile(filePath);
                handler.post(() -> {
                    // A newer load has started since this one, so its lyrics are discarded.
                    if (generation != lrcLoadGeneration) {
                        return;
                    }
                    lrcLines = parsedLyrics;
                    if (lrcLines == null || lrcLines.isEmpty()) {
                        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
                        return;
                    }
                    currentIndex = player != null ? findCurrentLyricIndex() : 0;
                    updateCurrentLyric();
                    if (player != null && player.isPlaying()) {
                        start();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> {
                    // Errors from a stale load are ignored so they do not cover a newer load's
                    // display.
                    if (generation == lrcLoadGeneration) {
                        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
                    }
                });
            }
        }).start();
    }

    /**
     * State is cleared at once, but the message view is posted to the main looper rather than
     * built inline as in showLoading and showMistake.
     */
    public void showMessage(@NonNull String message) {
        isPlaying = false;
        handler.removeCallbacks(updateLyricRunnable);
        lrcLines = null;
        currentIndex = 0;
        handler.post(() -> showDefaultLyric(message));
    }

    public void showLoading() {
        isPlaying = false;
        handler.removeCallbacks(updateLyricRunnable);
        lrcLines = null;
        currentIndex = 0;
        showDefaultLyric("歌词正在获取中...");
    }

    public void showMistake() {
        isPlaying = false;
        handler.removeCallbacks(updateLyricRunnable);
        lrcLines = null;
        currentIndex = 0;
        showDefaultLyric("哎呀，翻遍了所有角落，还是没找到这首歌词");
    }

    /**
     * Does nothing unless lyrics are loaded and a player is set; otherwise it resumes playback,
     * resyncs the index and starts polling.
     */
    public void start() {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        Player playerInstance = player;
        if (lyrics != null && !lyrics.isEmpty()) {
            if (playerInstance == null) {
                return;
            }
            playerInstance.play();
            isPlaying = true;
            currentIndex = findCurrentLyricIndex();
            handler.post(updateLyricRunnable);
        }
    }

    /**
     * Pauses the player only if it is playing, but always stops polling.
     */
    public void pause() {
        Player playerInstance = player;
        if (playerInstance != null && playerInstance.isPlaying()) {
            playerInstance.pause();
        }
        isPlaying = false;
        handler.removeCallbacks(updateLyricRunnable);
    }

    public void setLyricTextSize(int sizeInSp) {
        textSizeSp = sizeInSp;
        updateCurrentLyric();
    }

    /**
     * An unparseable string makes parseColor throw, which is caught and leaves the colour
     * unchanged.
     */
    public void setLyricTextColor(@NonNull String hexColor) {
        try {
            textColor = Color.parseColor(hexColor);
            updateCurrentLyric();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setLyricTextTypeface(@NonNull Typeface typeface) {
        textTypeface = typeface;
        updateCurrentLyric();
    }

    /**
     * 1, 2 and 3 map to start, centre and end; any other value means plain START, and only views
     * built afterwards use the new gravity.
     */
    public void setLyricTextAlignment(int alignment) {
        switch (alignment) {
            case 1:
                textGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            case 2:
                textGravity = Gravity.CENTER;
                break;
            case 3:
                textGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            default:
                textGravity = Gravity.START;
        }
        updateCurrentLyric();
    }

    /**
     * Runs on every poll tick and rebuilds the view only when the line to show changes.
     */
    private void updateLyric(long currentPos) {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        if (lyrics == null || lyrics.isEmpty()) {
            return;
        }

        long effectivePos = currentPos + LYRIC_ADVANCE_MS;
        int newIndex = 0;
        int size = lyrics.size();
        // Chooses the last line whose successor starts after effectivePos; with times [0, 5000,
        // 5000, 9000] and effectivePos 5060 the loop stops at index 2.
        for (int i = 0; i < size; i++) {
            if (i == lyrics.size() - 1 || effectivePos < lyrics.get(i + 1).time) {
                newIndex = i;
                break;
            }
        }

        // 落在翻译行上时退回到对应的原文行
        if (newIndex > 0 && lyrics.get(newIndex).time == lyrics.get(newIndex - 1).time) {
            // It steps back only when newIndex ends a run of equal times: in that example index 3
            // is 9000, not 5000, so newIndex becomes 1, the original line.
            if (newIndex + 1 >= lyrics.size() || lyrics.get(newIndex).time != lyrics.get(newIndex + 1).time) {
                newIndex--;
            }
        }

        // Nothing changes before the first line is due (first time 1000 ms, position 0) or when
        // the line is already displayed.
        if (lyrics.get(newIndex).time > effectivePos || newIndex == currentIndex) {
            return;
        }

        currentIndex = newIndex;

        String mainText = lyrics.get(currentIndex).text;
        String translationText = null;
        // The secondary row shows the translation when the next line shares the timestamp, else
        // the next original line as a preview, or nothing at the end of the list.
        if (currentIndex + 1 < lyrics.size() && lyrics.get(currentIndex).time == lyrics.get(currentIndex + 1).time) {
            translationText = lyrics.get(currentIndex + 1).text;
        } else {
            int nextIndex = nextBaseIndex(currentIndex);
            LrcParser.LrcLine nextItem = (LrcParser.LrcLine) CollectionsKt.getOrNull(lyrics, nextIndex);
            if (nextItem != null) {
                translationText = nextItem.text;
            }
        }

        playLyric(mainText, translationText);
    }

    // 用来显示默认的歌词信息提示
    private void showDefaultLyric(String tempLyrics) {
        // Clearing currentLyricContainer sends the next playLyric down the first-lyric path with
        // the short animation.
        removeAllViews();
        currentTextView = null;
        currentLyricContainer = null;
        defaultLyricText = tempLyrics;
        TextView textView = new TextView(getContext());
        textView.setText(tempLyrics);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(textColor);
        textView.setTypeface(textTypeface);
        textView.setGravity(textGravity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = textGravity;
        textView.setLayoutParams(params);
        addView(textView);
    }


    /**
     * Rebuilds the current line with the current style, picking the secondary text the same way
     * updateLyric does.
     */
    private void updateCurrentLyric() {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        if (lyrics != null) {
            int size = lyrics.size();
            if (currentIndex >= 0 && currentIndex < size) {
                String translationText = null;
                if (hasTranslation(currentIndex)) {
                    int translationIndex = currentIndex + 1;
                    translationText = lyrics.get(translationIndex).text;
                } else {
                    int nextIndex = nextBaseIndex(currentIndex);
                    LrcParser.LrcLine nextItem = (LrcParser.LrcLine) CollectionsKt.getOrNull(lyrics, nextIndex);
                    if (nextItem != null) {
                        translationText = nextItem.text;
                    }
                }

                playLyric(lyrics.get(currentIndex).text, translationText);
                return;
            }
        }
        // An out-of-range index with lyrics loaded shows the fixed not-found text; with no lyrics
        // the last message is repeated.
        showDefaultLyric(lyrics == null ? defaultLyricText : "哎呀，翻遍了所有角落，还是没找到这首歌词");
    }


    // 用于开启歌词动画效果
    private void playLyric(String mainText, String translationText) {
        TextView newTextView;
        LinearLayout newLyricContainer;
        // The container shown before this call decides between the first-lyric animation and the
        // slide-in.
        LinearLayout oldContainer = currentLyricContainer;
        newLyricContainer = createLyricContainer(mainText, translationText);
        View firstChild = newLyricContainer.getChildAt(0);
        newTextView = firstChild instanceof TextView ? (TextView) firstChild : null;

        // The first lyric after an empty state rises 50 px while fading in over 300 ms.
        if (oldContainer == null) {
            removeAllViews();
            addView(newLyricContainer);
            newLyricContainer.setAlpha(0f);
            newLyricContainer.setTranslationY(50f);
            newLyricContainer.animate().alpha(1f).translationY(0f).setDuration(300L).start();
            currentLyricContainer = newLyricContainer;
            currentTextView = newTextView;
            return;
        }

        // The slide distance is the old container's height, then the new container's, then 120 px;
        // a container added this frame usually reports 0, so it typically comes from the old one.
        int oldHeight = oldContainer.getHeight();
        Integer oldContainerHeight = oldHeight > 0 ? Integer.valueOf(oldHeight) : null;
        int targetHeight = oldContainerHeight != null ? oldContainerHeight.intValue() : newLyricContainer.getHeight();
        Integer newHeight = targetHeight > 0 ? Integer.valueOf(targetHeight) : null;
        float heightValue = newHeight != null ? newHeight.intValue() : 120;

        // The old container is removed immediately without a fade-out, and only if it is still a
        // child of this view.
        if (oldContainer.getParent() == this) {
            removeView(oldContainer);
        }
        addView(newLyricContainer);

        newLyricContainer.setTranslationY(heightValue);
        newLyricContainer.setAlpha(0f);

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        // setListener(null) clears any listener an earlier animation left on this view's animator.
        newLyricContainer.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(700L)
                .setInterpolator(interpolator)
                .setListener(null)
                .start();

        currentLyricContainer = newLyricContainer;
        currentTextView = newTextView;
    }



    private LinearLayout createLyricContainer(String mainText, String translationText) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(VERTICAL);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.gravity = textGravity;
        container.setLayoutParams(containerParams);


        TextView mainTextView = createLyricTextView(mainText);
        TextView translationTextView = createSecondaryLyricTextView(translationText);

        container.addView(mainTextView);
        // The secondary view is added only when its text is non-empty, so a null translation
        // produces a one-row container.
        if (translationTextView.getText().length() > 0) {
            container.addView(translationTextView);
        }

        return container;
    }

    private TextView createLyricTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(textColor);
        textView.setTypeface(textTypeface);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine(false);
        textView.setGravity(textGravity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = textGravity;
        textView.setLayoutParams(params);

        return textView;
    }

    private TextView createSecondaryLyricTextView(@Nullable String text) {
        // Null becomes an empty string so createLyricContainer can test the length.
        String secondaryText = text != null ? text : "";
        TextView textView = new TextView(getContext());
        textView.setText(secondaryText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // The secondary row keeps the hue but scales alpha to 60%.
        textView.setTextColor(applyAlpha(textColor, 0.6f));
        textView.setTypeface(textTypeface);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine(false);
        textView.setGravity(textGravity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = textGravity;
        textView.setLayoutParams(params);

        return textView;
    }

    /**
     * Opaque white 0xFFFFFFFF at 0.6 gives alpha 153, producing 0x99FFFFFF; the clamp keeps
     * factors above 1 from overflowing the byte.
     */
    private int applyAlpha(int color, float alpha) {
        int alphaInt = (int) (Color.alpha(color) * alpha);
        int alphaComponent = RangesKt.coerceIn(alphaInt, 0, 255);
        return (alphaComponent << 24) | (color & 0xFFFFFF);
    }

    /**
     * Position-based lookup used when lyrics or the player change; unlike updateLyric it takes the
     * line before the first one due in the future, then steps off a trailing translation.
     */
    private int findCurrentLyricIndex() {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        Player playerInstance = player;
        if (lyrics == null || lyrics.isEmpty() || playerInstance == null) {
            return 0;
        }

        long currentPos = playerInstance.getCurrentPosition();
        long effectivePos = currentPos + LYRIC_ADVANCE_MS;
        int size = lyrics.size();
        for (int i = 0; i < size; i++) {
            if (effectivePos < lyrics.get(i).time) {
                int previousIndex = Math.max(0, i - 1);
                // When three or more lines share a time, a middle one is returned as it is,
                // because the next line also shares that time.
                if (isTranslationLine(previousIndex) &&
                        previousIndex + 1 < lyrics.size() &&
                        lyrics.get(previousIndex).time == lyrics.get(previousIndex + 1).time) {
                    return previousIndex;
                }
                // With times [0, 5000, 5000, 9000] and effectivePos 6000, index 3 is the first
                // future line, so index 2 is tried; it is a translation ending its run, so 1 is
                // returned.
                if (isTranslationLine(previousIndex) &&
                        (previousIndex + 1 >= lyrics.size() ||
                                lyrics.get(previousIndex).time != lyrics.get(previousIndex + 1).time)) {
                    previousIndex = Math.max(0, previousIndex - 1);
                }
                return previousIndex;
            }
        }

        // When every line has already started, the last line is used, stepping back to its
        // original if it is a translation.
        int lastIndex = lyrics.size() - 1;
        if (isTranslationLine(lastIndex) &&
                (lastIndex + 1 >= lyrics.size() || lyrics.get(lastIndex).time != lyrics.get(lastIndex + 1).time)) {
            lastIndex = Math.max(0, lastIndex - 1);
        }
        return lastIndex;
    }

    /**
     * A translation line is any line after the first whose time equals the line before it.
     */
    private boolean isTranslationLine(int index) {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        if (lyrics == null) {
            return false;
        }
        return index > 0 && index < lyrics.size() &&
                lyrics.get(index).time == lyrics.get(index - 1).time;
    }

    /**
     * True when the next line has the same time, meaning it is this line's translation.
     */
    private boolean hasTranslation(int index) {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        if (lyrics == null) {
            return false;
        }
        return index >= 0 && index + 1 < lyrics.size() &&
                lyrics.get(index).time == lyrics.get(index + 1).time;
    }

    /**
     * Index of the next original line, skipping this line's translation if present.
     */
    private int nextBaseIndex(int index) {
        List<? extends LrcParser.LrcLine> lyrics = lrcLines;
        if (lyrics == null) {
            return index + 1;
        }
        if (hasTranslation(index)) {
            int next = index + 2;
            // Capping at size makes getOrNull return null at the end of the list, so no preview is
            // shown.
            return next > lyrics.size() ? lyrics.size() : next;
        }
        return index + 1;
    }

}
