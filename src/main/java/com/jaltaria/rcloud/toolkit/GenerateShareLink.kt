/*
 * Creates a song share with the user's token. On success it builds the share URL and passes it to
 * showShareLinkCopied, which also dismisses the loading dialog. On a failed result or a thrown
 * exception, this function dismisses the dialog itself and shows an error toast.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import com.jaltaria.rcloud.manager.ShareManager
import com.jaltaria.rcloud.model.ShareType
import com.jaltaria.rcloud.model.SongShareData
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.ui.LoadingDialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun generateShareLink(
    userManage: LocalUserManager,
    shareData: SongShareData,
    context: Context,
) {
    try {
        val result = ShareManager.createShare(
            userManage.getUserToken(),
            ShareType.SONG,
            shareData
        )

        result.onSuccess { shareId ->
            val shareUrl = ShareManager.generateShareUrl(shareId)
            // The UI work is launched in a new main-thread scope rather than awaited, so this
            // function returns before the clipboard write or any toast happens.
            CoroutineScope(Dispatchers.Main).launch {
                showShareLinkCopied(context, shareUrl)
            }
        }.onFailure { error ->
            LoadingDialogManager.dismissLoadingDialog()
            CoroutineScope(Dispatchers.Main).launch {
                showShareFailure(context, error)
            }
        }
    } catch (e: Exception) {
        LoadingDialogManager.dismissLoadingDialog()
        CoroutineScope(Dispatchers.Main).launch {
            showShareException(context, e)
        }
    }
}
