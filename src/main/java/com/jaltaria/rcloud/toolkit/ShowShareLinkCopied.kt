package com.jaltaria.rcloud.toolkit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.ui.LoadingDialogManager

/**
 * Call on the main thread: this dismisses the loading dialog and the confirm panel, writes the
 * clipboard and shows a toast.
 */
fun showShareLinkCopied(context: Context, shareUrl: String) {
    LoadingDialogManager.dismissLoadingDialog()
    TipsOverlayManager.dismiss()

    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("歌曲分享", shareUrl)
    clipboard.setPrimaryClip(clip)

    Toast.makeText(context, "分享链接已复制到剪贴板", Toast.LENGTH_SHORT).show()
}
