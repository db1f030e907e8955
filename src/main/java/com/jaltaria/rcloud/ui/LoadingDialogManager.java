/*
 * Shows and dismisses one shared, non-cancelable loading dialog through static methods and a
 * single static field. Before deciding whether to build a new dialog, showLoadingDialog drops a
 * reference whose activity is finishing or destroyed. dismissLoadingDialog always clears the
 * field, so the next show builds a fresh dialog.
 */
package com.jaltaria.rcloud.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.jaltaria.rcloud.R;

/**
 * Holds at most one loading dialog for the whole process. A show while one exists for a live activity is ignored, and
 * the title is not updated.
 */
public final class LoadingDialogManager {
    private static AlertDialog loadingDialog;
    public static final LoadingDialogManager INSTANCE = new LoadingDialogManager();

    private LoadingDialogManager() {}

    public static void dismissLoadingDialog() {
        AppCompatDialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

        // Cleared even when there was no dialog, so repeated calls do nothing further.
        loadingDialog = null;
    }

    public static void showLoadingDialog(Context context, String title) {
        // Fails fast with NullPointerException on a null context or title.
        context.getClass(); title.getClass();
        if (loadingDialog != null) {
            Activity owner = findActivity(loadingDialog.getContext());
            // A dialog whose context does not lead to an Activity is kept; a stale one is
            // forgotten without being dismissed.
            if (owner != null && (owner.isFinishing() || owner.isDestroyed())) {
                loadingDialog = null;
            }
        }
        if (loadingDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
            TextView titleView = (TextView) view.findViewById(R.id.tv_title);
            if (titleView != null) {
                titleView.setText((CharSequence)title);
            }

            // Not cancelable, so back presses and outside touches leave it up until
            // dismissLoadingDialog is called.
            loadingDialog = (new AlertDialog.Builder(context)).setView(view).setCancelable(false).create();
            Dialog dialog = loadingDialog;
            if (dialog != null) {
                dialog.show();
            }

            dialog = loadingDialog;
            Window window = dialog != null ? dialog.getWindow() : null;
            if (window != null) {
                // 透明背景，窗口大小为 130dp 见方
                window.setBackgroundDrawable(new ColorDrawable(0));
                // Example: a density of 2.0 gives 260 px per side.
                int size = (int) (context.getResources().getDisplayMetrics().density * 130.0F);
                window.setLayout(size, size);
            }
        }

    }

    private static Activity findActivity(Context context) {
        // Activity is itself a ContextWrapper, so the check inside the loop sees it; unwrapping
        // stops at the first non-wrapper and returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
