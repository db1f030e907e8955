/*
 * Shows a folder picker for photos or videos as an overlay that slides up from the bottom of the
 * screen. Callers first build an adapter, which starts with an empty list, through
 * createPhotoAdapter or createVideoAdapter, then pass it to show. The dialog inflates the folder
 * layout and hands the view to bindOverlayView. That method pads the list for the system bars,
 * then setupFolderSelectorView attaches the adapter and pushes the selected path and folder list
 * into it. Closing always goes through TipsOverlayManager.dismiss.
 */
package com.jaltaria.rcloud.photoview.ui

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.model.PhotoFolder
import com.jaltaria.rcloud.photoview.model.VideoFolder
import com.jaltaria.rcloud.utils.InsetsApplyUtil


/**
 * 文件夹选择面板
 * 统一管理图片和视频的文件夹选择面板
 */
object FolderSelectorPanel {

    /**
     * 关闭文件夹选择面板
     */
    fun dismiss(context: Context) {
        // Closes the overlay through the shared TipsOverlayManager rather than through a dialog
        // handle kept by this object.
        TipsOverlayManager.dismiss()
    }

    /**
     * 显示文件夹选择面板
     * @param context 上下文
     * @param adapter RecyclerView 适配器
     * @param selectedFolder 当前选中的文件夹路径
     * @param folders 文件夹列表
     * @param clickHandler 点击处理器
     */
    fun <T> show(
        context: Context,
        adapter: RecyclerView.Adapter<*>,
        selectedFolder: String,
        folders: List<T>,
        clickHandler: (T) -> Unit
    ) {
        // 使用 TipsDialog 从底部打开文件夹选择器
        TipsDialogBuilder(context)
            .setTipsCardRadius(22, 22, 0, 0)
            .setTipsStrokeWidth(0)
            .setIgnoreSystemBarsInsets(true)
            .setControlStatusBar(false)
            .setBottomTranslateOnlyEnabled(true)
            .setLayoutMargin(0, 0, 0, 0)
            .setTipsCardBackgroundColor(android.R.color.transparent)
            .setTipsStrokeColor(android.R.color.transparent)
            .setView(R.layout.overlay_folder_selector) { view ->
                bindOverlayView(adapter, selectedFolder, folders, clickHandler, view)
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()
    }

    /**
     * 绑定覆盖层视图内容与行为
     * 统一支持 RecyclerView 字段 rv_folders 和关闭按钮 iv_close
     */
    private fun <T> setupFolderSelectorView(
        view: View,
        adapter: RecyclerView.Adapter<*>,
        selectedFolder: String,
        folders: List<T>,
        clickHandler: (T) -> Unit
    ) {
        // Both lookups assume the inflated layout has rv_folders and iv_close; if either is
        // missing, the non-null types make this fail at once.
        val recyclerView: RecyclerView = view.findViewById(R.id.rv_folders)
        val closeButton: ImageView = view.findViewById(R.id.iv_close)

        // The view is inflated anew for each show, so the layout manager and adapter are attached
        // again every time.
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter

        // 根据适配器类型设置数据
        when (adapter) {
            is PhotoFolderAdapter -> {
                adapter.setSelectedFolder(selectedFolder)
                // Because of type erasure this cast is not checked here, so a list of the wrong
                // folder type fails only when the adapter reads an item. Adapters of any other
                // type get no data at all.
                @Suppress("UNCHECKED_CAST")
                adapter.updateFolders(folders as List<PhotoFolder>)
            }
            is VideoFolderAdapter -> {
                adapter.setSelectedFolder(selectedFolder)
                @Suppress("UNCHECKED_CAST")
                adapter.updateFolders(folders as List<VideoFolder>)
            }
        }

        // Wires the close icon to the same shared dismiss used by dismiss().
        closeButton.setOnClickListener { onCloseClicked(it) }
    }

    private fun onCloseClicked(view: View) {
        TipsOverlayManager.dismiss()
    }

    /**
     * 绑定对话框传入的视图
     */
    private fun <T> bindOverlayView(
        adapter: RecyclerView.Adapter<*>,
        selectedFolder: String,
        folders: List<T>,
        clickHandler: (T) -> Unit,
        view: View
    ) {
        // A plain View is enough here because only its bottom padding changes, and this runs
        // before the adapter is bound.
        val recycler = view.findViewById<View>(R.id.rv_folders)
        // 将系统栏底部 inset 应用为列表的底部内边距
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(recycler)
        setupFolderSelectorView(view, adapter, selectedFolder, folders, clickHandler)
    }

    /**
     * 创建图片文件夹适配器
     */
    fun createPhotoAdapter(
        clickHandler: (PhotoFolder) -> Unit
    ): PhotoFolderAdapter {
        // Starts empty; the list arrives later through show or updatePhotoAdapter, which both call
        // updateFolders.
        return PhotoFolderAdapter(
            emptyList(), clickHandler
        )
    }

    /**
     * 创建视频文件夹适配器
     */
    fun createVideoAdapter(
        clickHandler: (VideoFolder) -> Unit
    ): VideoFolderAdapter {
        return VideoFolderAdapter(
            emptyList(), clickHandler
        )
    }

    /**
     * 更新图片文件夹适配器数据
     */
    fun updatePhotoAdapter(adapter: PhotoFolderAdapter, folders: List<PhotoFolder>) {
        // Replaces the adapter's folders, so an open panel shows the new list without being shown
        // again.
        adapter.updateFolders(folders)
    }

    /**
     * 更新视频文件夹适配器数据
     */
    fun updateVideoAdapter(adapter: VideoFolderAdapter, folders: List<VideoFolder>) {
        adapter.updateFolders(folders)
    }

    /**
     * 设置图片文件夹选中状态
     */
    fun setPhotoSelectedFolder(adapter: PhotoFolderAdapter, selectedFolder: String) {
        // Takes a folder path, the same kind of string that show passes in as selectedFolder.
        adapter.setSelectedFolder(selectedFolder)
    }

    /**
     * 设置视频文件夹选中状态
     */
    fun setVideoSelectedFolder(adapter: VideoFolderAdapter, selectedFolder: String) {
        adapter.setSelectedFolder(selectedFolder)
    }
}
