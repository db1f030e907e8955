/*
 * Runs as the periodic job scheduled by KeepAliveUtil and, on each run, asks for ForegroundService
 * to be started.
 */
package com.jaltaria.rcloud.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import kotlin.coroutines.Continuation;

public final class KeepAliveWorker extends CoroutineWorker {
    public KeepAliveWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    @Nullable
    @Override
    public Object doWork(@NonNull final Continuation frame) {
        KeepAliveUtil.INSTANCE.startKeepAliveService(this.getApplicationContext());
        return ListenableWorker.Result.success();
    }
}
