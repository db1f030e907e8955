/*
 * Shows a short toast naming the song whose download has started; nothing is fetched.
 */
package com.jaltaria.rcloud.manager

import android.widget.Toast
import androidx.fragment.app.Fragment

/**  显示下载已开始的 Toast */
internal fun fetchDownloadInfo(host: Fragment, songInfo: SongOperateManager.SongInfo) {
    Toast.makeText(host.requireContext(), "开始下载: ${songInfo.songName}", Toast.LENGTH_SHORT).show()
}
