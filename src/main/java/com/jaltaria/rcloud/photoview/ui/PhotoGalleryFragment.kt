/*
 * Shows the device's photos in a three-column grid where the user can tap to open a full-screen
 * viewer, pick up to maxSelection photos and, with exactly one picked, open a crop dialog. Photos
 * flow from PhotoViewModel's photoGroups LiveData into PhotoAdapter, and each change refreshes the
 * counter, the clear action and the Next button. Views must be bound, then the adapter built, then
 * the observers attached, because the observers use both. Outside panel mode loading starts in
 * onViewCreated; in panel mode nothing loads until setupPanelCallback is called. A separate helper
 * searches MediaStore for a video whose name matches a given image.
 */
package com.jaltaria.rcloud.photoview.ui

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.GalleryPanel
import com.jaltaria.rcloud.photoview.PhotoDialogs
import com.jaltaria.rcloud.photoview.PhotoViewerOverlay
import com.jaltaria.rcloud.photoview.model.Photo
import com.jaltaria.rcloud.photoview.model.PhotoFolder
import com.jaltaria.rcloud.photoview.viewmodel.PhotoViewModel
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PhotoGalleryFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var folderSelectorCard: CardView
    private lateinit var currentFolderText: TextView
    private lateinit var countText: TextView
    private lateinit var sizeText: TextView
    private lateinit var btnNext: MaterialCardView
    private lateinit var close: ImageView
    private lateinit var progressBar: View

    private val viewModel: PhotoViewModel by viewModels()
    private lateinit var photoAdapter: PhotoAdapter

    /**
     * Arguments are read lazily from the bundle built by newInstance; with no bundle the fallbacks
     * false, 6 and 1 match newInstance's defaults.
     */
    private val inPanel: Boolean by lazy { arguments?.getBoolean(ARG_IN_PANEL, false) ?: false }
    private val maxSelection: Int by lazy { arguments?.getInt(ARG_MAX_SELECTION, 6) ?: 6 }
    /**
     * Chooses the crop shape and is passed on as uploadType: 1 gives a 1:1 crop, any other value
     * gives 4:3.
     */
    private val op: Int by lazy { arguments?.getInt(ARG_OP, 1) ?: 1 }

    companion object {
        private const val ARG_IN_PANEL = "arg_in_panel"
        private const val ARG_MAX_SELECTION = "arg_max_selection"
        private const val ARG_OP = "arg_op"

        fun newInstance(inPanel: Boolean = false, maxSelection: Int = 6, op: Int = 1): PhotoGalleryFragment {
            return PhotoGalleryFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IN_PANEL, inPanel)
                    putInt(ARG_MAX_SELECTION, maxSelection)
                    putInt(ARG_OP, op)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_photo_gallery, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null removes the panel-opened listener held by GalleryPanel once this view is
        // gone.
        GalleryPanel.setOnPanelOpenedListener(null)

    }

    @androidx.media3.common.util.UnstableApi
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order is required: setupRecyclerView needs recyclerView from initViews, and the
        // photoGroups observer calls photoAdapter, which setupRecyclerView creates.
        initViews(view)
        setupRecyclerView()
        observeViewModel()

        // 只有 GalleryPanel 模式下不自动加载图片
        if (!inPanel) {
            checkPermissionAndLoadPhotos()
        }
    }

    /**
     * 显示加载进度并加载图片
     */
    private fun checkPermissionAndLoadPhotos() {
        // The spinner stays visible until the photoGroups observer receives its next value and
        // hides it.
        progressBar?.visibility = View.VISIBLE
        // 使用协程调用强制重新加载方法，确保图片列表是最新的
        lifecycleScope.launch {
            viewModel.forceReloadPhotos()
        }
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_photo_groups)
        folderSelectorCard = view.findViewById(R.id.folder_selector_card)
        currentFolderText = view.findViewById(R.id.tv_current_folder)
        countText = view.findViewById(R.id.count)
        sizeText = view.findViewById(R.id.size)
        btnNext = view.findViewById(R.id.btn_next)
        progressBar = view.findViewById(R.id.progress_bar)
        close = view.findViewById(R.id.iv_close)

        // In panel mode closing only dismisses the overlay; otherwise it finishes the hosting
        // activity.
        close.setOnClickListener {
            if (inPanel) {
                TipsOverlayManager.dismiss()
            } else {
                requireActivity().finish()
            }
        }

        // 状态栏适配
        val content = view.findViewById<View>(R.id.rl_content)
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(content)

        // 文件夹选择器点击事件
        folderSelectorCard.setOnClickListener {
            showFolderSelectorDialog()
        }

        // 下一步按钮点击事件 - 打开裁切窗口
        btnNext.setOnClickListener {
            // The selection is read when Next is clicked, so it reflects every change made in the
            // grid or the viewer.
            val selectedPhotos = photoAdapter.selectedPhotos
            if (selectedPhotos.isEmpty()) return@setOnClickListener

            // One photo opens the cropper with op deciding the ratio, e.g. op = 1 gives width 1
            // and height 1, op = 2 gives 4 and 3.
            if (selectedPhotos.size == 1) {
                // 单张图片，打开裁切窗口
                val uri = selectedPhotos[0].uri
                PhotoDialogs.showPhotoCut(
                    context = requireContext(),
                    photoUri = uri,
                    photoWidth = if (op == 1) 1 else 4,
                    photoHeight = if (op == 1) 1 else 3,
                    uploadType = op
                )
            } else {
                // 多张图片
                val uriStrings = selectedPhotos.map { it.uri.toString() }
                // With more than one photo, panel mode dismisses the overlay.
                if (inPanel) {
                    TipsOverlayManager.dismiss()
                }
            }
        }
    }

    private fun observeViewModel() {
        viewModel.photoGroups.observe(viewLifecycleOwner) { groups ->
            progressBar?.visibility = View.GONE
            // Groups are flattened in order, e.g. groups of 3 and 5 photos give one list of 8, so
            // the grid shows no group boundaries.
            val allPhotos = mutableListOf<Photo>()
            groups.forEach { group ->
                allPhotos.addAll(group.photos)
            }
            photoAdapter.updatePhotos(allPhotos)
            // The count and button state are refreshed after every reload so they match the new
            // list.
            updateSelectionUI()
        }

        // The folder dialog reads photoFolders.value directly, so this observer does no work.
        viewModel.photoFolders.observe(viewLifecycleOwner) { folders ->
            // 这里不需要额外操作
        }
    }

    private fun setupRecyclerView() {
        // The two photo callbacks route taps and long presses, the third refreshes the counter on
        // every selection change, and maxSelection is handed to the adapter as the cap.
        photoAdapter = PhotoAdapter(
            emptyList(),
            { photo, position ->
                onPhotoClick(photo, position)
            },
            { photo, position ->
                onPhotoLongClick(photo, position)
            },
            {
                updateSelectionUI()
            },
            maxSelection
        )

        // 设置 RecyclerView 布局管理器，每行固定3列
        val layoutManager = GridLayoutManager(recyclerView.context, 3)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = photoAdapter
    }

    /**
     * 点击图片回调 - 打开沉浸式查看器
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun onPhotoClick(photo: Photo, position: Int) {
        // The index is looked up with indexOf rather than taken from position; a photo not in the
        // list gives -1 and nothing opens.
        val photos = photoAdapter.photos
        val index = photos.indexOf(photo)
        if (index >= 0) {
            // The viewer gets a new mutable copy of the selected ids, and its changes come back
            // only through onSelectionChanged, which writes them into the adapter.
            PhotoViewerOverlay.show(
                activity = requireActivity(),
                photos = photos,
                initialPosition = index,
                selectedIds = photoAdapter.selectedIds.toMutableSet(),
                onSelectionChanged = { ids ->
                    photoAdapter.setSelectedIds(ids)
                },
                maxSelection = maxSelection
            )
        }
    }

    /**
     * 长按图片回调
     */
    private fun onPhotoLongClick(photo: Photo, position: Int) {

    }

    private fun updateSelectionUI() {
        val count = photoAdapter.selectedCount
        // Shows selected over cap, e.g. 2 selected with a cap of 6 reads "2/6".
        countText.text = "$count/$maxSelection"

        // 有选中图片时显示“取消选中”
        if (count > 0) {
            sizeText.text = "取消选中"
        } else {
            sizeText.text = null
        }

        // 取消选中
        sizeText.setOnClickListener {
            if (count > 0) {
                clearAllSelections()
            }
        }

        // Next is dimmed to half opacity when nothing is selected; its click handler also returns
        // early in that case.
        btnNext.alpha = if (count > 0) 1.0f else 0.5f
    }

    private fun clearAllSelections() {
        photoAdapter.clearSelection()
        updateSelectionUI()
    }

    /**
     * 显示文件夹选择弹窗
     */
    private fun showFolderSelectorDialog() {
        // 创建文件夹列表适配器
        val adapter = FolderSelectorPanel.createPhotoAdapter { folder ->
            onFolderSelected(folder)
            FolderSelectorPanel.dismiss(requireContext())
        }
        FolderSelectorPanel.show(
            context = requireContext(),
            adapter = adapter,
            selectedFolder = viewModel.getCurrentFolderName(),
            folders = viewModel.photoFolders.value ?: emptyList()
        ) { folder ->
            onFolderSelected(folder)
        }
    }

    /**
     * 文件夹被选中时的回调
     */
    private fun onFolderSelected(folder: PhotoFolder) {
        // The label changes at once, and the view model is told which folder by name only.
        currentFolderText.text = folder.name
        viewModel.switchFolder(folder.name)
    }

    /**
     * 延迟 300ms 后加载图片
     */
    fun setupPanelCallback() {
        // Panel mode relies on this call because onViewCreated skips loading there; after 300 ms
        // the spinner appears and the reload starts, and the launch is cancelled with the
        // fragment's lifecycle.
        lifecycleScope.launch {
            delay(300)
            checkPermissionAndLoadPhotos()
        }
    }

    @Throws(IOException::class)
    private fun findSidecarMotionVideo(resolver: ContentResolver, uri: Uri): Uri? {
        var displayName: String? = null
        var relativePath: String? = null
        var bucketId: String? = null

        val imgProj = arrayOf(
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.BUCKET_ID
        )
        resolver.query(uri, imgProj, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                // Drops the extension, e.g. "IMG_1234.jpg" becomes "IMG_1234"; a name with no dot
                // is kept whole.
                displayName = c.getString(0)?.substringBeforeLast('.')
                // A failure reading the path or bucket column leaves it null, which moves the
                // search to the next filter below.
                relativePath = runCatching { c.getString(1) }.getOrNull()
                bucketId = runCatching { c.getString(2) }.getOrNull()
            }
        }

        // No row, a null name or an empty name ends the search with null.
        val name = displayName ?: return null
        if (name.isEmpty()) return null
        val base = "%$name%"
        // Removing "MVIMG_" before "IMG_" matters: "MVIMG_1234" gives "%1234%", whereas the
        // reverse order would leave "MV" in front.
        val baseNoPrefix = "%" + name.replace("MVIMG_", "").replace("IMG_", "") + "%"
        val videoProj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.RELATIVE_PATH,
            MediaStore.Video.Media.BUCKET_ID
        )

        // 优先按目录筛选，其次按相册 ID 筛选，再匹配文件名
        val selection = StringBuilder()
        val selectionArgs = mutableListOf<String>()
        // The path filter wins over the bucket filter, and with neither the search covers all
        // external videos; each branch opens a parenthesis and adds its argument first so argument
        // order follows the placeholders.
        if (!relativePath.isNullOrEmpty()) {
            selection.append("${MediaStore.Video.Media.RELATIVE_PATH}=? AND (")
            selectionArgs.add(relativePath!!)
        } else if (!bucketId.isNullOrEmpty()) {
            selection.append("${MediaStore.Video.Media.BUCKET_ID}=? AND (")
            selectionArgs.add(bucketId!!)
        } else {
            selection.append("(")
        }
        // Closes the parenthesis so the two name patterns are OR-ed together and then AND-ed with
        // the location filter.
        selection.append("${MediaStore.Video.Media.DISPLAY_NAME} LIKE ? OR ${MediaStore.Video.Media.DISPLAY_NAME} LIKE ?)")
        selectionArgs.add(base)
        selectionArgs.add(baseNoPrefix)

        // Several matches are ordered by DATE_ADDED descending, so the newest video is returned.
        resolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            videoProj,
            selection.toString(),
            selectionArgs.toTypedArray(),
            "${MediaStore.Video.Media.DATE_ADDED} DESC"
        )?.use { videoCursor ->
            if (videoCursor.moveToFirst()) {
                // Column 0 is _ID because it comes first in videoProj.
                val id = videoCursor.getLong(0)
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString())
            }
        }
        return null
    }
}
