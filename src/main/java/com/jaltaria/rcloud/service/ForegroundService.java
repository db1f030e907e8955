/*
 * Runs a foreground service that shows an ongoing low-priority notification, loops a silent audio
 * clip at zero volume, and logs a heartbeat on the main thread every 29 minutes. onCreate and
 * onStartCommand both promote the service to the foreground, with one flag making sure
 * startForeground runs once per instance. The audio and heartbeat start on a later main-looper
 * pass. onDestroy stops the audio and clears every pending heartbeat.
 */
package com.jaltaria.rcloud.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.jaltaria.rcloud.MainActivity;
import com.jaltaria.rcloud.R;

import unnamed.LogUtil;

public final class ForegroundService extends Service {
    private final int NOTIFICATION_ID = 1001;
    private final String CHANNEL_ID = "KeepAliveChannel";
    private final String CHANNEL_NAME = "核心服务";
    /**
     * Shared by onCreate and onStartCommand so that only the first of them calls startForeground;
     * reset in onDestroy.
     */
    private boolean foregroundStarted;
    private final String TAG = "ForegroundHeartbeat";
    /**
     * 29 * 60 * 1000 = 1,740,000 ms between heartbeat log lines.
     */
    private final long INTERVAL_MS = 29 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "心跳: still alive ...");
            // Reposts itself, so the chain runs until onDestroy removes all callbacks from the
            // handler.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(@NonNull final Intent intent) {
        // Returning null means the service cannot be bound; it can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ForegroundService onCreate");
        try {
            if (!this.foregroundStarted) {
                this.startForeground(this.NOTIFICATION_ID, buildNotification());
                foregroundStarted = true;
            }
        } catch (final Exception e) {
            LogUtil.log("startForeground failed: ", e.getMessage(), TAG);
        }
        // Posting defers the audio and heartbeat until after onCreate returns, still on the main
        // thread.
        this.handler.post(() -> startSilentAudioAndHeartbeat(this));
    }

    private static void startSilentAudioAndHeartbeat(final ForegroundService foregroundService) {
        // 启动无声音频播放
        foregroundService.startSilentAudioPlayback();

        Log.d(foregroundService.TAG, "心跳服务启动，立即发送第一次心跳");
        // Posted rather than run, so the first heartbeat comes on the next looper pass and each
        // later one 29 minutes after the previous.
        foregroundService.handler.post(foregroundService.heartbeatRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.TAG, "ForegroundService onDestroy");
        this.foregroundStarted = false;

        // 停止无声音频播放
        stopSilentAudioPlayback();

        // Passing null removes every pending callback and message, including the reposted
        // heartbeat.
        this.handler.removeCallbacksAndMessages(null);
        Log.d(this.TAG, "ForegroundService onDestroy，被系统或手动停止");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d(this.TAG, "ForegroundService onStartCommand");
        try {
            if (!this.foregroundStarted) {
                this.startForeground(this.NOTIFICATION_ID, buildNotification());
                this.foregroundStarted = true;
            }
        } catch (final Exception e) {
            LogUtil.log("startForeground in onStartCommand failed: ", e.getMessage(), this.TAG);
        }
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    private Notification buildNotification() {
        final NotificationChannel channel = new NotificationChannel(
                this.CHANNEL_ID,
                this.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("用于保持应用核心功能运行");

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        final Notification notification = new NotificationCompat.Builder(this, this.CHANNEL_ID)
                .setContentTitle("R Music运行中")
                .setContentText("保持连接避免被系统杀死")
                .setSmallIcon(R.drawable.cloud_icon)
                .setContentIntent(getPendingIntent())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        return notification;
    }

    private PendingIntent getPendingIntent() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its extras.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startSilentAudioPlayback() {
        try {
            // MediaPlayer.create returns null on failure, which makes the next call throw into the
            // catch and leaves mediaPlayer null.
            final MediaPlayer player = MediaPlayer.create(this, R.raw.silent);
            player.setLooping(true);
            player.setVolume(0f, 0f);
            player.start();
            Log.d(TAG, "无声音频播放已启动");
            // Stored only after start succeeds, so stopSilentAudioPlayback sees null when startup
            // failed.
            this.mediaPlayer = player;
        } catch (final Exception e) {
            LogUtil.log("启动无声音频播放失败: ", e.getMessage(), TAG);
        }
    }

    private void stopSilentAudioPlayback() {
        if (this.mediaPlayer != null) {
            try {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.stop();
                }
                this.mediaPlayer.release();
                Log.d(TAG, "无声音频播放已停止");
            } catch (final Exception e) {
                LogUtil.log("停止无声音频播放失败: ", e.getMessage(), TAG);
            }
            // Cleared even when stop or release threw, so a later call does nothing.
            this.mediaPlayer = null;
        }
    }
}
