/*
 * Requests a song share code from ShareManager with the user's token and builds a URL from it. On
 * the main thread it then closes the loading dialog and tips overlay, copies the URL to the
 * clipboard and shows a toast. A failed Result or a thrown exception closes the loading dialog and
 * shows an error toast instead. The UI work runs in fresh Main-scope coroutines, so the function
 * can return before that work happens.
 */
package com.jaltaria.rcloud.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.jaltaria.rcloud.model.ShareType
import com.jaltaria.rcloud.model.SongShareData
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.ui.LoadingDialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 生成分享链接
 */
internal suspend fun generateShareLinkTask(
    userManage: UserManager,
    shareData: SongShareData,
    context: Context
) {
    try {
        val result = ShareManager.createShare(
            token = userManage.getUserToken(),
            shareType = ShareType.SONG,
            shareData = shareData
        )

        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val shareCode = result.getOrThrow()
            val shareUrl = ShareManager.generateShareUrl(shareCode)

            // 在主线程更新UI和复制到剪贴板
            CoroutineScope(Dispatchers.Main).launch {
                // 先关闭加载弹窗和tips提示框
                LoadingDialogManager.dismissLoadingDialog()
                TipsOverlayManager.dismiss()

                // 复制到剪贴板
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("歌曲分享", shareUrl)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, "分享链接已复制到剪贴板", Toast.LENGTH_SHORT).show()
            }

        }

        // exceptionOrNull returns null on success, so this block runs only for a failed result,
        // and it closes the dialog on the caller's dispatcher, not on Main.
        result.exceptionOrNull()?.let { error ->
            // 失败时也要关闭加载弹窗
            LoadingDialogManager.dismissLoadingDialog()

            CoroutineScope(Dispatchers.Main).launch {
                // 显示错误提示
                Toast.makeText(context, "分享失败: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }

    } catch (e: Exception) {
        // 异常时也要关闭加载弹窗
        LoadingDialogManager.dismissLoadingDialog()

        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
