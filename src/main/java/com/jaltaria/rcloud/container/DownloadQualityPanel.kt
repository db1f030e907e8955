/*
 * Shows a bottom sheet for picking the audio quality of a song download, checks storage
 * permissions, then starts the download. `show` builds the dialog and fills its list with one
 * placeholder row per quality. A background coroutine then resolves each row's file size, patching
 * rows one by one and finally replacing the list with only the sizes that resolved. A tap on a row
 * goes through `onQualitySelected`, which requires all-files access on Android R and above, then
 * the media or write permission, before calling `SongOperateManager.downloadSong`. The nested
 * adapter owns the row list that both the first fill and the background updates mutate.
 */
package com.jaltaria.rcloud.container

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.QualityItem
import com.jaltaria.rcloud.databinding.ItemQualityBinding
import com.jaltaria.rcloud.manager.QualityManager
import com.jaltaria.rcloud.manager.SongOperateManager
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.MusicDownloader
import com.jaltaria.rcloud.utils.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DownloadQualityPanel {

    fun show(fragment: Fragment, songInfo: SongOperateManager.SongInfo) {
        val context = fragment.requireContext()
        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setView(R.layout.father_dialog_ui) { parent ->
                val vs = parent.findViewById<ViewStub>(R.id.vs)
                // The stub's layout must be set before `inflate()`; the inflated panel replaces
                // the stub in the dialog's frame.
                vs.layoutResource = R.layout.panel_quality
                val inflated = vs.inflate()
                // The dialog is set to ignore system-bar insets, so the list pads its own bottom
                // to keep its last rows clear of the navigation bar.
                InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(inflated.findViewById<View>(R.id.rv_quality))
                inflated.findViewById<TraceTextView>(R.id.tv_title).text = "选择下载音质"

                val rv = inflated.findViewById<RecyclerView>(R.id.rv_quality)
                rv.layoutManager = LinearLayoutManager(context)
                val adapter = DownloadQualityAdapter(mutableListOf()) { item ->
                    onQualitySelected(fragment, songInfo, item)
                }
                rv.adapter = adapter
                // The adapter is attached before `getQualityList` runs, because that call starts
                // background work that later writes into this adapter. The returned placeholders
                // show at once with the placeholder suffix and no size.
                adapter.updateList(getQualityList(songInfo.route, context, songInfo, adapter))

                // Only marks which source the song comes from; it does not change the list.
                setupTypeCard(inflated, songInfo.route, context)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    private fun setupTypeCard(inflated: View, route: String, context: Context) {
        val coolme = inflated.findViewById<TraceMaterialCardView>(R.id.coolme_type)
        val cloud = inflated.findViewById<TraceMaterialCardView>(R.id.cloud_type)
        // Routes other than these three leave both cards in their layout's default look.
        when (route) {
            "coolme", "cool" -> {
                // The card for the current route gets the theme's primary stroke, and the other is
                // forced to gray. Listeners are cleared on both, so neither card can switch the
                // source.
                coolme.setTraceCardStrokeTintKey("colorPrimary")
                cloud.setTraceCardStrokeTintKey(null)
                cloud.setStrokeColor(ColorStateList.valueOf(
                    ContextCompat.getColor(cloud.context, android.R.color.darker_gray)
                ))
                coolme.setOnClickListener(null)
                cloud.setOnClickListener(null)
            }
            "cloud" -> {
                cloud.setTraceCardStrokeTintKey("colorPrimary")
                coolme.setTraceCardStrokeTintKey(null)
                coolme.setStrokeColor(ColorStateList.valueOf(
                    ContextCompat.getColor(coolme.context, android.R.color.darker_gray)
                ))
                coolme.setOnClickListener(null)
                cloud.setOnClickListener(null)
            }
        }
    }

    private fun getQualityList(
        route: String,
        context: Context,
        songInfo: SongOperateManager.SongInfo,
        adapter: DownloadQualityAdapter
    ): List<QualityItem> {
        val manager = QualityManager.getInstance(context)
        val basicQualities = manager.getAvailableQualities(route)
        // Rows start with size 0L, so `bind` shows the name with its placeholder suffix and no
        // size text.
        val qualityList = basicQualities.map { code ->
            QualityItem(code, manager.getQualityName(route, code) + " · 计算中...", 0L)
        }

        // Compute each quality's file size in the background; only the qualities that resolved are kept
        GlobalScope.launch {
            val updatedList = mutableListOf<QualityItem>()
            val failedIndices = mutableListOf<Int>()

            // Sizes are fetched one after another, in list order. Each success updates its row
            // right away, by its index in the original list.
            qualityList.forEachIndexed { index, item ->
                try {
                    val fileSize = MusicDownloader.calculateFileSize(
                        songInfo.songId, songInfo.route, item.code
                    )
                    // A size of zero or less counts as a failure, the same as a thrown exception.
                    if (fileSize > 0) {
                        val updatedItem = item.copy(
                            fileSize = fileSize,
                            name = manager.getQualityName(route, item.code)
                        )
                        updatedList.add(updatedItem)
                        withContext(Dispatchers.Main) {
                            adapter.updateItem(index, updatedItem)
                        }
                    } else {
                        failedIndices.add(index)
                    }
                } catch (_: Exception) {
                    failedIndices.add(index)
                }
            }

            // Example: with three qualities where the second fails, rows 0 and 2 first get their
            // sizes in place. The list is then replaced by those two rows, so the failed quality
            // disappears from the panel. If every quality fails, the list ends up empty.
            if (updatedList.isNotEmpty() || failedIndices.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    // The name is rebuilt from the code, which drops any placeholder suffix.
                    adapter.updateList(updatedList.map { it.copy(name = manager.getQualityName(route, it.code)) }
                        .toMutableList())
                }
            }
        }

        return qualityList
    }

    private fun hasManageStoragePermission(context: Context): Boolean {
        // Below Android R there is no all-files access to check, so this returns true and only
        // `hasStoragePermission` gates the download.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    private fun hasStoragePermission(context: Context): Boolean {
        // From Android 13 (Tiramisu) the audio-media read permission is checked; on older
        // versions, write access to external storage is checked instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    private fun onQualitySelected(
        fragment: Fragment,
        songInfo: SongOperateManager.SongInfo,
        item: QualityItem
    ) {
        val context = fragment.requireContext()
        val hasManageStorage = hasManageStoragePermission(context)
        val hasStorage = hasStoragePermission(context)
        // All-files access is checked first. If it is missing, a prompt to open settings is shown
        // and nothing is downloaded, even if the other permission is held.
        if (!hasManageStorage || !hasStorage) {
            if (!hasManageStorage) {
                ToastPanel.openToast(
                    context,
                    "需要存储访问权限",
                    "下载音乐需要完全存储访问权限，请前往设置开启",
                    "去开启",
                    "取消",
                    {
                        TipsOverlayManager.dismiss()
                        openManageStoragePermissionSettings(context)
                    },
                    { TipsOverlayManager.dismiss() }
                )
                return
            }
            if (!hasStorage) {
                // Asks for the runtime permission; the download starts only from the grant
                // callback. The two empty lambdas make a denial do nothing.
                PermissionUtils.requestStoragePermissionWithCallback(
                        fragment,
                        { SongOperateManager.downloadSong(fragment, songInfo, item.code) },
                        {},
                        {}
                    )
                return
            }
            return
        }
        // With both permissions held, the panel is closed before the download starts.
        TipsOverlayManager.dismiss()
        SongOperateManager.downloadSong(fragment, songInfo, item.code)
    }

    private fun openManageStoragePermissionSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The package URI opens the all-files access screen for this app. On versions below R
            // nothing is opened, but `hasManageStoragePermission` already returns true there, so
            // this path is not reached.
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
            context.startActivity(intent)
        }
    }

    /**
     * `qualityList` is mutated in place by `updateList` and `updateItem`, so the list passed in
     * becomes the adapter's backing store.
     */
    class DownloadQualityAdapter(
        private var qualityList: MutableList<QualityItem>,
        private val onQualitySelected: (QualityItem) -> Unit
    ) : RecyclerView.Adapter<DownloadQualityAdapter.QualityViewHolder>() {

        override fun getItemCount(): Int = qualityList.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): QualityViewHolder {
            val binding = ItemQualityBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return QualityViewHolder(binding)
        }

        override fun onBindViewHolder(holder: QualityViewHolder, position: Int) {
            val item = qualityList[position]
            holder.bind(item)
        }

        /**
         * Clears before copying. `newList` is read after `clear()`, so it must be a different list
         * object from `qualityList`.
         */
        fun updateList(newList: List<QualityItem>) {
            qualityList.clear()
            qualityList.addAll(newList)
            notifyDataSetChanged()
        }

        fun updateItem(index: Int, item: QualityItem) {
            // Indices outside the current list are ignored, so a late background update after the
            // list has shrunk does nothing instead of throwing.
            if (index >= 0 && index < qualityList.size) {
                qualityList[index] = item
                notifyItemChanged(index)
            }
        }

        inner class QualityViewHolder(
            private val binding: ItemQualityBinding
        ) : RecyclerView.ViewHolder(binding.root) {

            fun bind(item: QualityItem) {
                // A size of 0 marks a row whose size has not resolved, and it shows only its name.
                val displayText = if (item.fileSize > 0) {
                    val sizeText = formatFileSize(item.fileSize)
                    "${item.name} · $sizeText"
                } else {
                    item.name
                }

                binding.tvTitle.text = displayText
                // The check mark is always hidden, because this panel has no current selection to
                // mark.
                binding.ivCheck.visibility = View.GONE

                // The listener captures the item bound at this moment. When a row is rebound after
                // `updateItem`, it sends the updated item.
                binding.root.setOnClickListener {
                    HapticFeedbackHelper.performKeyboardTap(binding.root)
                    onQualitySelected(item)
                }
            }

            private fun formatFileSize(size: Long): String {
                if (size <= 0) return "0B"

                // `digitGroups` is the whole number of powers of 1024 in `size`. For example, 1536
                // bytes gives log base 1024 of about 1.06, so 1, which formats as 1.5KB. 5242880
                // bytes gives about 2.23, so 2, which formats as 5.0MB.
                val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()

                return when (digitGroups) {
                    0 -> "${size}B"
                    // `String.format` uses the default locale, so the decimal separator may be a
                    // comma.
                    1 -> String.format("%.1f", size / 1024.0) + "KB"
                    2 -> String.format("%.1f", size / (1024.0 * 1024.0)) + "MB"
                    3 -> String.format("%.1f", size / (1024.0 * 1024.0 * 1024.0)) + "GB"
                    else -> String.format("%.1f", size / (1024.0 * 1024.0 * 1024.0)) + "GB"
                }
            }
        }
    }
}
