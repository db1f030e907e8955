/*
 * Shows one ongoing media-style notification for the app's playback and keeps a MediaSessionCompat
 * in step with it, sending button presses back to the app as text messages through a listener.
 * Notification buttons send package-local broadcasts to actionReceiver. Session callbacks and
 * headset key presses arrive through the session callback. Both paths end in handlePlayAction,
 * handlePauseAction or a listener hook. sendNotification is the hub: it stores title, artist,
 * cover path and the play flag, reads duration and position from an attached ExoPlayer, publishes
 * metadata and PlaybackState, and posts the notification; a network cover that is not yet cached
 * is fetched on a background thread and reposted. The public setters change this shared state and
 * then rebuild through refreshNotification.
 */
package com.jaltaria.rcloud.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.jaltaria.rcloud.MainActivity;
import com.jaltaria.rcloud.R;

import java.util.Locale;
import java.util.concurrent.ExecutionException;


/**
 * The constructor creates the channel and session and registers the receiver at once, and release
 * undoes all three; without release the receiver stays registered on the application context.
 */
public class MusicNotification {

    private static final String TAG = "MusicNotification";
    /**
     * The same id is used to create the channel and to build every notification, so changing it
     * makes Android treat it as a new channel, and user settings on the old one do not carry over.
     */
    private static final String CHANNEL_ID = "系统默认通道";
    /**
     * Every post uses this one id, so each rebuild replaces the shown notification instead of
     * adding another, and release cancels it by the same id.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private MediaSessionCompat mediaSession;
    private NotificationManager notificationManager;

    // 通知栏点击点击事件
    private PendingIntent playPauseIntent;
    /**
     * The five intents are recreated by refreshPendingIntents before each build, each with its own
     * request code from 0 to 4, and the action buttons read whatever these fields hold at build
     * time.
     */
    private PendingIntent previousIntent;
    private PendingIntent nextIntent;
    private PendingIntent likeIntent;
    private PendingIntent lyricsIntent;

    /**
     * Bound to the main looper, this handler also runs the delayed headset-click dispatch and
     * applies covers loaded in the background, so that work runs on the main thread alongside the
     * receiver callbacks.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    private Runnable progressRunnable;
    /**
     * This cached flag, not the player, decides whether a play/pause press pauses or plays;
     * sendNotification, the handle actions, setPlaybackState and syncPlayingStateFromPlayer all
     * overwrite it.
     */
    private boolean isPlaying = false;
    // 外部播放指令
    private boolean isExternalPlayCommand = false;

    /**
     * It receives command strings such as "下一首" or "暂停"; every call site checks for null, so
     * without a listener the skip, like and lyrics presses only log, while play/pause still
     * changes the notification.
     */
    private mAudSessCbListener CbListener;
    /**
     * These hold the last values given to sendNotification, so the receiver and
     * refreshNotification can rebuild the same notification without the caller passing them again.
     */
    private String currentTitle = "";
    private String currentArtist = "";
    private String currentAlbumArtPath = "";
    /**
     * The bitmap belongs to this path and may be null when the last load for the path failed.
     */
    private String cachedAlbumArtPath = "";
    private Bitmap cachedAlbumArtBitmap;

    private boolean isProgressUpdating = false;

    private ExoPlayer exoPlayer;
    /**
     * Both are in milliseconds and feed setProgress, the time text and the PlaybackState;
     * ExoPlayer's long values are cast down to int.
     */
    private int lastKnownPosition = 0;
    private int totalDuration = 0;

    public interface mAudSessCbListener {
        void onAudioSessionHook(String msg);
    }

    // 并发控制
    private volatile long mLastClickTime = 0;
    /**
     * shouldLockClick drops a play/pause event that arrives within 300 ms of the last accepted
     * one; the receiver and the session's onPlay/onPause share this stamp, so a tap and a session
     * command close together act only once.
     */
    private static final long CLICK_LOCK_DURATION = 300;

    // 耳机按钮多次点击处理
    private static final long WIRED_CLICK_DELAY = 500;
    /**
     * Headset-hook presses less than WIRED_CLICK_DELAY apart add to the count; a longer gap starts
     * a new count at 1.
     */
    private volatile long mWiredLastClickTime = 0;
    private int mWiredClickCount = 0;
    /**
     * Runs 500 ms after the last press. Example: presses at 0, 300 and 600 ms give a count of 3
     * and a run at 1100 ms, which sends the previous-track message. The count is cleared before
     * dispatch, so a press during dispatch starts a new group.
     */
    private final Runnable wiredClickRunnable = new Runnable() {
        @Override
        public void run() {
            int clickCount = mWiredClickCount;
            mWiredClickCount = 0;
            if (clickCount <= 0) return;

            // A single click skips the 300 ms lock, and it passes true, so isExternalPlayCommand
            // stays false.
            if (clickCount == 1) {
                Log.d(TAG, "WiredClick: 单击 -> 执行播放/暂停");
                boolean nowPlaying = isPlaying;
                if (nowPlaying) {
                    handlePauseAction(true);
                } else {
                    handlePlayAction(true);
                }
            } else if (clickCount == 2) {
                Log.d(TAG, "WiredClick: 双击 -> 执行下一首");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("下一首");
                }
            } else if (clickCount >= 3) {
                Log.d(TAG, "WiredClick: " + clickCount + "击 -> 执行上一首");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("ACTION_WIRED_PREV");
                }
            }
        }
    };

    /**
     * Only the first five actions are added to the receiver's filter; ACTION_WIRED_PREV is also
     * used as a listener message.
     */
    public static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    public static final String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_LIKE = "ACTION_LIKE";
    public static final String ACTION_LYRICS = "ACTION_LYRICS";
    // 耳机点击事件
    public static final String ACTION_WIRED_NEXT = "ACTION_WIRED_NEXT";
    public static final String ACTION_WIRED_PREV = "ACTION_WIRED_PREV";
    public static final String ACTION_WIRED_PLAY = "ACTION_WIRED_PLAY";
    public static final String ACTION_WIRED_PAUSE = "ACTION_WIRED_PAUSE";

    /**
     * setActionIcons replaces these without checking them; ensureIconsInitialized checks only the
     * three lyrics icons.
     */
    private int mPreviousIcon = R.drawable.lh_media_previous;
    private int mPlayIcon = R.drawable.lh_media_play;
    private int mPauseIcon = R.drawable.lh_media_pause;
    private int mNextIcon = R.drawable.lh_media_next;
    private int mLikeIcon = R.drawable.lh_media_like;

    private int lyricsIconResId = R.drawable.lh_media_lyrics;         // 关闭状态：歌词已关闭
    private int activeLyricsIconResId = R.drawable.lh_media_lyrics_active; // 活跃状态：歌词显示中
    private int lockedLyricsIconResId = R.drawable.lh_media_lyrics_locked; // 锁定状态：歌词已锁定

    // 歌词状态（0=关闭，1=显示，2=锁定）
    public static final int LYRICS_STATE_DEFAULT = 0;
    public static final int LYRICS_STATE_ACTIVE = 1; // 显示状态
    public static final int LYRICS_STATE_LOCKED = 2; // 锁定状态

    /**
     * Only 0 to 2 are allowed, since setLyricsState ignores anything else. A tap on the lyrics
     * button moves 0 to 1, 1 to 0 and 2 to 1, so the locked state is reached only through
     * setLyricsState.
     */
    private int lyricsState = LYRICS_STATE_DEFAULT;
    private boolean mIconsInitialized = false;

    /**
     * Registered without a handler, so onReceive runs on the main thread; every branch reads the
     * shared fields directly.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAY_PAUSE.equals(action)) {
                Log.d(TAG, "Receiver ACTION_PLAY_PAUSE (isPlaying=" + isPlaying + ")");
                // Only play/pause is rate-limited; skip, like and lyrics presses are passed on
                // every time.
                if (shouldLockClick()) return;
                boolean nowPlaying = isPlaying;
                if (nowPlaying) {
                    handlePauseAction(false);
                } else {
                    handlePlayAction(false);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                Log.d(TAG, "Receiver ACTION_PREVIOUS");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("上一首");
                }
            } else if (ACTION_NEXT.equals(action)) {
                Log.d(TAG, "Receiver ACTION_NEXT");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("下一首");
                }
            } else if (ACTION_LIKE.equals(action)) {
                Log.d(TAG, "Receiver ACTION_LIKE");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("点赞");
                }
            } else if (ACTION_LYRICS.equals(action)) {
                Log.d(TAG, "Receiver ACTION_LYRICS (state before=" + lyricsState + ")");
                if (lyricsState == LYRICS_STATE_DEFAULT) {
                    lyricsState = LYRICS_STATE_ACTIVE;
                } else if (lyricsState == LYRICS_STATE_ACTIVE) {
                    lyricsState = LYRICS_STATE_DEFAULT;
                } else if (lyricsState == LYRICS_STATE_LOCKED) {
                    lyricsState = LYRICS_STATE_ACTIVE;
                }
                Log.d(TAG, "Receiver ACTION_LYRICS (state after=" + lyricsState + ")");
                // The text is read after the state change, so the listener gets the new state's
                // text; the notification is reposted first so the button icon matches it.
                String lyricsStateText = getLyricsStateText();
                sendNotification(currentTitle, currentArtist, currentAlbumArtPath, isPlaying);
                if (CbListener != null) {
                    CbListener.onAudioSessionHook(lyricsStateText);
                }
            }
        }
    };

    private MediaPlayer currentMediaPlayer;

    // 清理旧的MediaPlayer状态
    private void cleanupOldMediaPlayer() {
        stopProgressUpdates();
        if (currentMediaPlayer != null) {
            try {
                // 保存当前状态
                if (currentMediaPlayer.isPlaying()) {
                    lastKnownPosition = currentMediaPlayer.getCurrentPosition();
                }
                // 清除所有监听器
                currentMediaPlayer.setOnCompletionListener(null);
                currentMediaPlayer.setOnErrorListener(null);
                currentMediaPlayer.setOnPreparedListener(null);
            } catch (Exception ignored) { }
            currentMediaPlayer = null;
        }
    }

    public MusicNotification(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained. Channel
        // and session are created before the receiver is registered because a broadcast handler
        // calls sendNotification, which needs both.
        this.context = context.getApplicationContext();
        initChannelAndSession();
        registerReceiver();
    }

    /**
     * Action order sets the indexes: like 0, previous 1, play/pause 2, next 3, lyrics 4.
     * setShowActionsInCompactView(1, 2, 3) therefore shows previous, play/pause and next in the
     * compact view. The small icon follows the play flag, and progress comes from
     * lastKnownPosition and totalDuration.
     */
    private NotificationCompat.Builder createNotificationWithProgress(String title, String artist, Bitmap albumArt, boolean isPlaying) {
        ensureIconsInitialized();
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(1, 2, 3);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(isPlaying ? mPauseIcon : mPlayIcon)
                .setContentTitle(title)
                .setContentText(artist)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(getContentIntent())
                .setStyle(mediaStyle);

        // The actions below capture the intent fields at this moment, so they are refreshed just
        // before being read.
        refreshPendingIntents();

        // 添加操作按钮
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        mLikeIcon,
                        "喜欢",
                        likeIntent
                ).build()
        );

        builder.addAction(
                new NotificationCompat.Action.Builder(
                        mPreviousIcon,
                        "上一首",
                        previousIntent
                ).build()
        );

        // When playing, this button shows the pause icon and "暂停"; when paused, the play icon and
        // "播放".
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        (isPlaying) ? mPauseIcon : mPlayIcon,
                        (isPlaying) ? "暂停" : "播放",
                        playPauseIntent
                ).build()
        );

        builder.addAction(
                new NotificationCompat.Action.Builder(
                        mNextIcon,
                        "下一首",
                        nextIntent
                ).build()
        );

        builder.addAction(
                new NotificationCompat.Action.Builder(
                        getCurrentLyricsIcon(),
                        getLyricsActionText(),
                        lyricsIntent
                ).build()
        );

        // With no cover, no large icon is set, rather than a placeholder.
        if (albumArt != null) {
            builder.setLargeIcon(albumArt);
        }

        // Example: position 75000 and duration 200000 give "01:15 / 03:20", with the bar at 75000
        // of 200000.
        String timeText = formatTime(lastKnownPosition) + " / " + formatTime(totalDuration);
        builder.setProgress(totalDuration, lastKnownPosition, false)
               .setSubText(timeText)
               .setContentInfo(timeText);
        updatePlaybackState();
        return builder;
    }

    /**
     * Truncates to whole seconds and does not roll minutes into hours: 3725000 ms becomes 3725 s,
     * that is 62 min 5 s, shown as "62:05".
     */
    private String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * 加载专辑封面（本地文件或网络地址）
     */
    private Bitmap getAlbumArtBitmap(String albumArtPath) {
        try {
            if (albumArtPath == null || albumArtPath.isEmpty()) {
                return null;
            }

            // 本地文件或网络路径处理
            if (albumArtPath.startsWith("http://") || albumArtPath.startsWith("https://")) {
                // 网络路径：使用Glide同步加载
                RequestBuilder requestBuilder = (RequestBuilder) Glide.with(context)
                        .asBitmap()
                        .load(albumArtPath)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

                FutureTarget futureTarget = requestBuilder.submit();
                return (Bitmap) futureTarget.get();
            } else {
                // 本地路径：使用BitmapFactory加载
                return BitmapFactory.decodeFile(albumArtPath);
            }
        } catch (ExecutionException e) {
            Log.w(TAG, "加载网络封面超时，使用默认封面: " + e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Log.w(TAG, "加载网络封面被中断: " + e.getMessage());
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "加载封面失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * A stored bitmap is reused only when the path matches and the bitmap is non-null and not
     * recycled. A failed load stores null under its path, so the next call with that path tries
     * again. An empty or null path clears the cache.
     */
    private Bitmap getAlbumArtBitmapCached(String albumArtPath) {
        if (albumArtPath == null || albumArtPath.isEmpty()) {
            cachedAlbumArtPath = "";
            cachedAlbumArtBitmap = null;
            return null;
        }

        if (albumArtPath.equals(cachedAlbumArtPath)) {
            if (cachedAlbumArtBitmap != null && !cachedAlbumArtBitmap.isRecycled()) {
                return cachedAlbumArtBitmap;
            }
        }

        Bitmap bitmap = getAlbumArtBitmap(albumArtPath);
        cachedAlbumArtPath = albumArtPath;
        cachedAlbumArtBitmap = bitmap;
        return bitmap;
    }

    /**
     * 2. 获取PendingIntent
     */
    private PendingIntent getContentIntent() {
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());

        if (intent == null) {
            try {
                // 尝试显式创建
                intent = new Intent(context, com.jaltaria.rcloud.MainActivity.class);
            } catch (Exception e) {
                // 最后尝试隐式意图
                intent = new Intent(context.getPackageName() + ".MAIN");
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
        }

        // 添加必要的flags
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_CLEAR_TOP |
                       Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The fixed request code with FLAG_UPDATE_CURRENT updates the same PendingIntent on every
        // build instead of creating new ones.
        return PendingIntent.getActivity(
            context,
            100,  // 固定的请求码
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The three lyrics helpers map the same state: 1 is active, 2 is locked, and anything else, in
     * practice 0, falls to the default.
     */
    private int getCurrentLyricsIcon() {
        switch (lyricsState) {
            case LYRICS_STATE_ACTIVE: return activeLyricsIconResId;
            case LYRICS_STATE_LOCKED: return lockedLyricsIconResId;
            default: return lyricsIconResId;
        }
    }

    private String getLyricsActionText() {
        switch (lyricsState) {
            case LYRICS_STATE_ACTIVE: return "歌词(开)";
            case LYRICS_STATE_LOCKED: return "歌词(锁)";
            default: return "歌词";
        }
    }

    /**
     * This is the text given to the listener after a lyrics tap, not the button label.
     */
    private String getLyricsStateText() {
        switch (lyricsState) {
            case LYRICS_STATE_ACTIVE: return "歌词显示中";
            case LYRICS_STATE_LOCKED: return "歌词已锁定";
            default: return "歌词已关闭";
        }
    }

    /**
     * IMPORTANCE_LOW keeps the channel silent. Once a channel exists, Android keeps its first
     * importance and settings, so changing these values has no effect on an existing install.
     */
    private void initChannelAndSession() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Music Player",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Music player controls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(false);  // 禁用震动

        notificationManager.createNotificationChannel(channel);

        mediaSession = new MediaSessionCompat(context, "MusicPlayerHelper");
        mediaSession.setActive(true);
        // With a null handler the session callbacks run on the thread that built this object,
        // which is where the click counters and position fields are then updated.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                if (mediaButtonIntent != null && TextUtils.equals(mediaButtonIntent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {
                    KeyEvent keyEvent = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-down is handled, so each press counts once and not again on
                    // release.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = keyEvent.getKeyCode();
                        long currentTime = SystemClock.elapsedRealtime();
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                Log.d(TAG, "MediaSessionBtn bluetooth_播放/暂停 keyCode=" + keyCode +
                                                " time=" + currentTime);
                                // Returning false leaves these keys unhandled here, so they never
                                // reach the headset click counter.
                                return false;

                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                Log.d(TAG, "MediaSessionBtn bluetooth_停止 keyCode=" + keyCode +
                                                " time=" + currentTime);
                                return false;

                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                Log.d(TAG, "MediaSessionBtn bluetooth_下一首 keyCode=" + keyCode +
                                                " time=" + currentTime);
                                return false;

                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                Log.d(TAG, "MediaSessionBtn bluetooth_上一首 keyCode=" + keyCode +
                                                " time=" + currentTime);
                                return false;

                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                Log.d(TAG, "MediaSessionBtn bluetooth_快退 keyCode=" + keyCode +
                                                " time=" + currentTime);
                                return false;

                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                Log.d(TAG, "MediaSessionBtn bluetooth_快进 keyCode=" + keyCode +
                                                " time=" + currentTime);
                                return false;

                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                Log.d(TAG, "MediaSessionBtn 耳机按钮 keyCode=" + keyCode +
                                                " time=" + currentTime);

                                // 在按钮事件基础上处理
                                long timeDiff = currentTime - mWiredLastClickTime;
                                if (timeDiff < WIRED_CLICK_DELAY) {
                                    mWiredClickCount++;
                                } else {
                                    mWiredClickCount = 1;
                                }
                                mWiredLastClickTime = currentTime;
                                // Removing before posting restarts the 500 ms wait on every press,
                                // so the runnable fires once, after the last press in a group.
                                progressHandler.removeCallbacks(wiredClickRunnable);
                                progressHandler.postDelayed(wiredClickRunnable, WIRED_CLICK_DELAY);
                                // Returning true consumes the key, so the hook press is handled
                                // only through the click counter.
                                return true;
                            default:
                                Log.d(TAG, "MediaSessionBtn other keyCode=" + keyCode +
                                                " time=" + currentTime);
                                break;
                        }
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onPause() {
                Log.d(TAG, "MediaSession onPause");
                if (shouldLockClick()) return;
                // Session commands pass true, so play/pause from here does not mark an external
                // play command.
                handlePauseAction(true);
            }

            @Override
            public void onPlay() {
                Log.d(TAG, "MediaSession onPlay");
                if (shouldLockClick()) return;
                handlePlayAction(true);
            }

            @Override
            public void onSkipToNext() {
                Log.d(TAG, "MediaSession onSkipToNext");
                if (CbListener != null) {
                    CbListener.onAudioSessionHook("下一首");
                }
            }

            @Override
            public void onSkipToPrevious() {
                Log.d(TAG, "MediaSession onSkipToPrevious");
                if (CbListener != null) {
                    // This sends the constant's text, the same message the three-click headset
                    // gesture sends.
                    CbListener.onAudioSessionHook(ACTION_WIRED_PREV);
                }
            }

            // Negative positions become 0. ExoPlayer is used when attached and MediaPlayer
            // otherwise. The int cast limits positions to Integer.MAX_VALUE ms, about 24.8 days.
            // Play state is read back from the player before PlaybackState and the notification
            // are rebuilt.
            @Override
            public void onSeekTo(long pos) {
                Log.d(TAG, "MediaSession onSeekTo pos=" + pos);

                try {
                    long safePos = pos < 0 ? 0 : pos;
                    lastKnownPosition = (int) safePos;

                    ExoPlayer p = exoPlayer;
                    MediaPlayer mp = currentMediaPlayer;

                    if (p != null) {
                        p.seekTo(safePos);
                    } else if (mp != null) {
                        mp.seekTo((int) safePos);
                    }
                    syncPlayingStateFromPlayer();
                    updatePlaybackState();
                    // 拖动下也刷新通知
                    refreshNotification();

                } catch (Exception e) {
                    Log.e(TAG, "MediaSession onSeekTo failed: " + e.getMessage());
                }
            }
        }, null);
    }

    /**
     * Both branches register the receiver as not exported; the intents from refreshPendingIntents
     * name this package, which lets them reach it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LIKE);
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_LYRICS);

        int sdkInt = Build.VERSION.SDK_INT;
        // Context.RECEIVER_NOT_EXPORTED exists from API 33; below that ContextCompat applies the
        // equivalent handling.
        if (sdkInt >= 33) {
            // Android 13+ 需要明确标记接收器类型
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(
                    context,
                    actionReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
        }
    }

    // 重置歌词图标为默认
    private void resetLyricsIcons() {
        lyricsIconResId = R.drawable.lh_media_lyrics;
        activeLyricsIconResId = R.drawable.lh_media_lyrics_active;
        lockedLyricsIconResId = R.drawable.lh_media_lyrics_locked;
    }

    /**
     * Runs before every build, so lyrics icon ids from setLyricsIcons that do not resolve never
     * reach the notification; one bad id resets all three.
     */
    private void ensureIconsInitialized() {
        // 仅在通过校验的情况下使用自定义图标
        boolean lyricsValid = isResourceValid(lyricsIconResId);
        boolean activeValid = isResourceValid(activeLyricsIconResId);
        boolean lockedValid = isResourceValid(lockedLyricsIconResId);

        if (!lyricsValid || !activeValid || !lockedValid) {
            resetLyricsIcons();
        }

        mIconsInitialized = true;
    }

    // 重置所有动作图标为默认
    private void resetToDefaultIcons() {
        mPreviousIcon = R.drawable.lh_media_previous;
        mPlayIcon = R.drawable.lh_media_play;
        mPauseIcon = R.drawable.lh_media_pause;
        mNextIcon = R.drawable.lh_media_next;
        mLikeIcon = R.drawable.lh_media_like;
    }

    // 验证图标资源
    private boolean isResourceValid(int resId) {
        if (resId == 0) return false;
        try {
            context.getResources().getResourceName(resId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: accepted at 1000 ms; a call at 1200 is 200 ms later and is locked; one at 1350 is
     * 350 ms later, passes and moves the stamp. Locked calls do not move the stamp, so a steady
     * stream of fast presses cannot extend the lock.
     */
    private boolean shouldLockClick() {
        try {
            long now = SystemClock.elapsedRealtime();
            if (now - mLastClickTime < CLICK_LOCK_DURATION) return true;
            mLastClickTime = now;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Does nothing when already paused. With an ExoPlayer, pausePlayback saves the position and
     * queues a refresh; otherwise the MediaPlayer is paused and its position saved. The
     * notification is then rebuilt as paused before the listener gets "暂停".
     */
    private void handlePauseAction(boolean byTrigger) {
        if (isPlaying) {
            Log.d(TAG, "handlePauseAction fromMediaSession=" + byTrigger);
            if (exoPlayer != null) {
                pausePlayback(exoPlayer);
            } else {
                if (currentMediaPlayer != null) {
                    try {
                        currentMediaPlayer.pause();
                        lastKnownPosition = currentMediaPlayer.getCurrentPosition();
                    } catch (Exception ignored) { }
                }
            }
            isPlaying = false;
            sendNotification(currentTitle, currentArtist, currentAlbumArtPath, false);
            if (CbListener != null) {
                CbListener.onAudioSessionHook("暂停");
            }
        }
    }


    /**
     * Does nothing when already playing. startPlay does not start a player: with ExoPlayer it only
     * reads the duration and queues a refresh, so resuming the audio rests on the listener that
     * receives "播放".
     */
    private void handlePlayAction(boolean byTrigger) {
        if (!isPlaying) {
            Log.d(TAG, "handlePlayAction fromMediaSession=" + byTrigger);
            // A notification tap passes false, so this flag is true only for play commands from
            // the notification receiver.
            isExternalPlayCommand = !byTrigger;
            startPlay(currentMediaPlayer);
            isPlaying = true;
            sendNotification(currentTitle, currentArtist, currentAlbumArtPath, true);
            if (CbListener != null) {
                CbListener.onAudioSessionHook("播放");
            }
        }
    }

    /**
     * ExoPlayer wins when attached, and its playWhenReady counts as playing even while buffering.
     * MediaPlayer is read only when no ExoPlayer is attached; with neither, the flag is left
     * unchanged. Errors are swallowed so a released player cannot break a rebuild.
     */
    private void syncPlayingStateFromPlayer() {
        try {
            Player player = exoPlayer;
            if (player != null) {
                isPlaying = player.getPlayWhenReady();
                return;
            }
        } catch (Exception ignored) { }

        try {
            MediaPlayer mp = currentMediaPlayer;
            if (mp != null) {
                isPlaying = mp.isPlaying();
            }
        } catch (Exception ignored) { }
    }

    private void updateNotificationWithAlbumArt(String title, String artist, Bitmap albumArt, boolean isPlaying) {
        // 更新元（是否必须）
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        // These literal keys are the values of MediaMetadataCompat's METADATA_KEY_TITLE,
        // METADATA_KEY_ARTIST, METADATA_KEY_DURATION and METADATA_KEY_ALBUM_ART; duration is 0
        // when unknown.
        metadataBuilder.putString("android.media.metadata.TITLE", title);
        metadataBuilder.putString("android.media.metadata.ARTIST", artist);
        long duration = totalDuration;
        metadataBuilder.putLong("android.media.metadata.DURATION", duration);

        if (albumArt != null) {
            metadataBuilder.putBitmap("android.media.metadata.ALBUM_ART", albumArt);
        }

        mediaSession.setMetadata(metadataBuilder.build());

        // 同步更新 PlaybackState (关键：让进度条动起来)
        updatePlaybackState();

        // 1. 刷新所有操作（让不同播放状态的图标生效）
        refreshPendingIntents();

        // 2. 创建通知 Builder
        NotificationCompat.Builder notificationBuilder = createNotificationWithProgress(title, artist, albumArt, isPlaying);

        // 3. 构建并发送通知（不要在这里强制修改 mediaStyle）
        Notification notification = notificationBuilder.build();
        // Posting under the fixed id updates the existing notification in place, and
        // setOnlyAlertOnce stops repeated alerts.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Only clears any pending update; the shown position moves through the PlaybackState's speed
     * and update time, and the stored numbers change only when a notification is rebuilt.
     */
    public void startProgressUpdates(MediaPlayer mediaPlayer) {
        stopProgressUpdates();
    }

    @Deprecated
    public void startProgressUpdates(ExoPlayer player) {
        if (player != null) {
            exoPlayer = player;
            startProgressUpdates((MediaPlayer) null);
        }
    }

    /**
     * Acts only while isProgressUpdating is set.
     */
    public void stopProgressUpdates() {
        if (isProgressUpdating) {
            progressHandler.removeCallbacks(progressRunnable);
            isProgressUpdating = false;
        }
    }

    /**
     * Reads play state from the player first, so a rebuild reflects the player rather than a stale
     * flag, then rebuilds with the stored title, artist and cover path.
     */
    private void refreshNotification() {
        syncPlayingStateFromPlayer();
        refreshPendingIntents();
        sendNotification(currentTitle, currentArtist, currentAlbumArtPath);
    }

    /**
     * Each PendingIntent has its own request code and FLAG_UPDATE_CURRENT, so rebuilding reuses
     * the same five intents instead of adding new ones. setPackage limits each broadcast to this
     * app.
     */
    private void refreshPendingIntents() {
        String pkgName = context.getPackageName();

        Intent playIntent = new Intent(ACTION_PLAY_PAUSE).setPackage(pkgName);
        playPauseIntent = PendingIntent.getBroadcast(
                context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent prevIntent = new Intent(ACTION_PREVIOUS).setPackage(pkgName);
        previousIntent = PendingIntent.getBroadcast(
                context, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent nxtIntent = new Intent(ACTION_NEXT).setPackage(pkgName);
        nextIntent = PendingIntent.getBroadcast(
                context, 2, nxtIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent likIntent = new Intent(ACTION_LIKE).setPackage(pkgName);
        likeIntent = PendingIntent.getBroadcast(
                context, 3, likIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent lyIntent = new Intent(ACTION_LYRICS).setPackage(pkgName);
        lyricsIntent = PendingIntent.getBroadcast(
                context, 4, lyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // 更新 MediaSession 播放状态
    private void updatePlaybackState() {
        // 1. 构建 PlaybackState
        // The position, the elapsedRealtime update time and speed 1.0 let controllers advance the
        // progress themselves while in STATE_PLAYING. In STATE_PAUSED the stored position is shown
        // as is, so lastKnownPosition must be current before this runs.
        int state = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        long position = lastKnownPosition;
        long updateTime = SystemClock.elapsedRealtime();
        // Listing SEEK_TO and the play and skip actions lets controllers show those controls and
        // route them to onSeekTo, onPlay, onPause and the skip callbacks.
        long actions = PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_PLAY_PAUSE;
        // Buffered position 0 and active queue item -1 tell controllers that no buffering data and
        // no queue item are supplied.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f, updateTime)
                .setBufferedPosition(0L)
                .setActions(actions)
                .setErrorMessage(0, null)
                .setActiveQueueItemId(-1L)
                .build();

        // 2. 设置到会话（同时通知已连接的控制器）
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setActive(true);
    }

    /**
     * Each call starts its own thread. A null result posts nothing, so the notification keeps no
     * large icon. On the main thread the result is dropped if currentAlbumArtPath changed
     * meanwhile; otherwise it is cached and the notification is rebuilt with the current title,
     * artist and play flag, not the ones captured here.
     */
    private void loadAlbumArtAsync(String title, String artist, String albumArtPath, boolean isPlaying) {
        new Thread(() -> {
            Bitmap bitmap = getAlbumArtBitmap(albumArtPath);
            if (bitmap != null) {
                progressHandler.post(() -> {
                    if (!albumArtPath.equals(currentAlbumArtPath)) return;
                    cachedAlbumArtPath = albumArtPath;
                    cachedAlbumArtBitmap = bitmap;
                    updateNotificationWithAlbumArt(currentTitle, currentArtist, bitmap, this.isPlaying);
                });
            }
        }).start();
    }

    /**
     * Cancels the notification, ends the session, then unregisters the receiver, swallowing the
     * error a second unregister would throw, and finally clears the cover cache and the
     * MediaPlayer.
     */
    public void release() {
        notificationManager.cancel(NOTIFICATION_ID);
        mediaSession.setActive(false);
        mediaSession.release();

        try {
            context.unregisterReceiver(actionReceiver);
        } catch (Exception ignored) { }

        stopProgressUpdates();

        // Glide owns the cover bitmap and hands the same one out again for the same cover, so it
        // is dropped here, not recycled.
        cachedAlbumArtBitmap = null;
        cachedAlbumArtPath = "";
        cleanupOldMediaPlayer();
    }

    public int getLyricsState() { return lyricsState; }

    /**
     * The argument is not read; only an attached ExoPlayer is used. The refresh is posted, so it
     * runs after the caller's own sendNotification and reads the player again.
     */
    public void startPlay(MediaPlayer mediaPlayer) {
        ExoPlayer player = exoPlayer;
        if (player != null) {
            try {
                totalDuration = (int) player.getDuration();
                isPlaying = true;
                stopProgressUpdates();
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(() -> refreshNotification());
            } catch (Exception ignored) { }
        }
    }

    /**
     * Position is read before pause() so the paused notification shows where playback stopped.
     * isPlaying is cleared even when player is null.
     */
    public void pausePlayback(ExoPlayer player) {
        if (player != null) {
            try {
                lastKnownPosition = (int) player.getCurrentPosition();
                player.pause();
                exoPlayer = player;
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(() -> refreshNotification());
            } catch (Exception ignored) { }
        }
        isPlaying = false;
    }

    /**
     * Uses the current isPlaying flag, so title or cover updates do not change play state.
     */
    public void sendNotification(String title, String artist, String albumArtPath) {
        ensureIconsInitialized();
        sendNotification(title, artist, albumArtPath, isPlaying);
    }

    /**
     * The caller's flag overwrites isPlaying, and with an ExoPlayer attached the duration and
     * position are read from it. The notification is posted at once with the cached or
     * synchronously loaded cover, so a slow cover never delays the text and buttons.
     */
    public void sendNotification(String title, String artist, String albumArtPath, boolean isPlaying) {
        currentTitle = title;
        currentArtist = artist;
        currentAlbumArtPath = albumArtPath;
        this.isPlaying = isPlaying;

        Player player = exoPlayer;
        if (player != null) {
            try {
                long duration = player.getDuration();
                // An unknown or negative duration becomes 0, which leaves the progress maximum at
                // 0.
                totalDuration = duration >= 0 ? (int) duration : 0;
                lastKnownPosition = (int) player.getCurrentPosition();
            } catch (Exception ignored) { }
        }

        ensureIconsInitialized();
        Bitmap albumArt = getAlbumArtBitmapCached(albumArtPath);
        updateNotificationWithAlbumArt(title, artist, albumArt, isPlaying);

        // By now the cache always holds this path, so the background fetch runs only for http or
        // https covers whose cached bitmap is null; each call that finds it null starts another
        // fetch.
        if (albumArtPath != null && !albumArtPath.isEmpty()
                && (albumArtPath.startsWith("http://") || albumArtPath.startsWith("https://"))
                && (!albumArtPath.equals(cachedAlbumArtPath) || cachedAlbumArtBitmap == null)) {
            loadAlbumArtAsync(title, artist, albumArtPath, isPlaying);
        }
    }

    /**
     * Ids are used as given and not checked; the notification is rebuilt at once.
     */
    public void setActionIcons(int previous, int play, int pause, int next, int like) {
        this.mPreviousIcon = previous;
        this.mPlayIcon = play;
        this.mPauseIcon = pause;
        this.mNextIcon = next;
        this.mLikeIcon = like;
        refreshNotification();
    }

    /**
     * The ids are checked on the next build, and if any one fails all three go back to the
     * defaults.
     */
    public void setLyricsIcons(int defaultIcon, int activeIcon, int lockedIcon) {
        this.lyricsIconResId = defaultIcon;
        this.activeLyricsIconResId = activeIcon;
        this.lockedLyricsIconResId = lockedIcon;
        refreshNotification();
    }

    /**
     * Values outside 0 to 2 are ignored without a rebuild.
     */
    public void setLyricsState(int state) {
        if (state >= 0 && state <= 2) {
            this.lyricsState = state;
            refreshNotification();
        }
    }

    /**
     * refreshNotification syncs from the player first, so with a player attached its playWhenReady
     * replaces the value set here.
     */
    public void setPlaybackState(boolean isPlaying) {
        this.isPlaying = isPlaying;
        refreshNotification();
    }

    /**
     * Replaces any earlier listener; null turns off all hooks.
     */
    public void setmAudSessCbReceiver(mAudSessCbListener listener) { this.CbListener = listener; }
}
