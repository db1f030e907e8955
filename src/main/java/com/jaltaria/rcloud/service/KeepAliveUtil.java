/*
 * Starts and stops ForegroundService, and schedules a WorkManager job whose worker starts the
 * service again every 15 minutes. The job is registered under one unique name, so scheduling twice
 * keeps the first job. stopKeepAliveService cancels the job along with the service so the service
 * is not started again.
 */
package com.jaltaria.rcloud.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class KeepAliveUtil {
    public static final KeepAliveUtil INSTANCE = new KeepAliveUtil();

    private final String KEEP_ALIVE_WORK_TAG = "keep_alive_work_tag";

    private KeepAliveUtil() {
    }

    public void startKeepAliveService(@NonNull final Context context) {
        context.startForegroundService(new Intent(context, ForegroundService.class));
    }

    public void scheduleKeepAliveWork(@NonNull final Context context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work; the first run
        // waits one minute.
        final PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(KeepAliveWorker.class, 15, TimeUnit.MINUTES)
                .addTag(this.KEEP_ALIVE_WORK_TAG)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(this.KEEP_ALIVE_WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, periodicWork);
    }

    public void stopKeepAliveService(@NonNull final Context context) {
        context.stopService(new Intent(context, ForegroundService.class));
        stopKeepAliveWork(context);
    }

    public void stopKeepAliveWork(@NonNull final Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(this.KEEP_ALIVE_WORK_TAG);
    }
}
