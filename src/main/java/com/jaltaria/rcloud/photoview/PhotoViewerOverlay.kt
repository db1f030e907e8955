/*
 * Shows a full-screen overlay in which the user pages through photos, marks them for selection and
 * long-presses motion photos to play their video. `show` hides the status bar, opens the overlay
 * layout through `TipsDialogBuilder`, and hands the inflated view to `setupView`; the dismiss
 * listener brings the status bar back. `setupView` wires a `ViewPager2` to `PhotoPagerAdapter` and
 * keeps the select button, the number label and the motion badge in step with the current page.
 * Selection state lives in the caller's mutable set, which the toggle edits in place and the
 * confirm button passes back. For each page, the adapter loads the image with Glide and checks off
 * the main thread whether it is a motion photo; if it is, the adapter attaches an ExoPlayer that
 * falls back first to manual segment extraction and then to a separate video in MediaStore.
 */
package com.jaltaria.rcloud.photoview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.overlay.TipsDialogBuilder
import com.jaltaria.rcloud.overlay.TipsDialogPosition
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.photoview.model.Photo
import com.jaltaria.rcloud.photoview.utils.MotionPhotoDataSourceFactory
import com.jaltaria.rcloud.photoview.utils.PhotoMetaUtils
import com.jaltaria.rcloud.theme.TraceColorManager
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoViewerOverlay {

    companion object {

        /**
         * 显示图片预览浮层
         * @param activity 宿主 Activity
         * @param photos 要展示的图片列表
         * @param initialPosition 初始显示的位置
         * @param selectedIds 外部传入用于承接选中状态的可变集合
         * @param onSelectionChanged 当外部确认选择完成时回调，同时承接选中状态
         * @param maxSelection 最大可选图片数，默认不限制
         */
        fun show(
            activity: Activity,
            photos: List<Photo>,
            initialPosition: Int,
            selectedIds: MutableSet<Long> = mutableSetOf(),
            onSelectionChanged: (Set<Long>) -> Unit = { _ -> },
            maxSelection: Int = Int.MAX_VALUE
        ) {
            // The status bar is hidden before the overlay opens, and the dismiss listener below is
            // what shows it again.
            hideStatusBar(activity)

            // A zero stroke, a transparent card, zero margins and ignored system-bar insets let
            // the layout fill the screen edge to edge; the setView callback receives the layout's
            // view and passes it to setupView together with the caller's selection arguments.
            TipsDialogBuilder(activity)
                .setTipsStrokeWidth(0)
                .setIgnoreSystemBarsInsets(true)
                .setControlStatusBar(true)
                .setTipsCardBackgroundColor(android.R.color.transparent)
                .setTipsStrokeColor(android.R.color.transparent)
                .setLayoutMargin(0, 0, 0, 0)
                .setView(R.layout.overlay_preview) { view ->
                    setupView(view, photos, initialPosition, selectedIds, onSelectionChanged, maxSelection)
                }
                .setOnDismissListener { restoreStatusBar(activity) }
                .setPosition(TipsDialogPosition.RIGHT)
                .show()
        }

        /**
         * On API 30 and later the window's insets controller hides the status bar, and if that
         * controller is null nothing happens; older versions set FLAG_FULLSCREEN instead.
         */
        private fun hideStatusBar(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.hide(WindowInsets.Type.statusBars())
            } else {
                @Suppress("DEPRECATION")
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }

        /**
         * Mirrors hideStatusBar on each API branch, so the two calls must stay paired.
         */
        private fun restoreStatusBar(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.insetsController?.show(WindowInsets.Type.statusBars())
            } else {
                @Suppress("DEPRECATION")
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        /**
         * From setupView, `selected` is the same set object the caller passed as selectedIds, so
         * the caller already holds every toggle, and the callback gets that set before the overlay
         * is dismissed.
         */
        fun onConfirmClick(onSelectionChanged: (Set<Long>) -> Unit, selected: Set<Long>) {
            // 选择完成时回调外部，并保持选中状态能回传至外部集合
            onSelectionChanged.invoke(selected)
            TipsOverlayManager.dismiss()
        }

        private fun setupView(
            view: View,
            photos: List<Photo>,
            initial: Int,
            selected: MutableSet<Long>,
            onSelectionChanged: (Set<Long>) -> Unit,
            maxSelection: Int
        ) {
            // All of these views come from R.layout.overlay_preview; any id missing from that
            // layout makes the typed lookup fail here.
            val viewPager = view.findViewById<ViewPager2>(R.id.pager)
            val btnBack = view.findViewById<View>(R.id.btn_back)
            val badge = view.findViewById<View>(R.id.badge)
            val selectContainer = view.findViewById<View>(R.id.rl_select_container)
            val cardSelect = view.findViewById<TraceMaterialCardView>(R.id.card_select)
            val tvSelectNumber = view.findViewById<TextView>(R.id.tv_select_number)
            val btnConfirm = view.findViewById<View>(R.id.btn_confirm)
            val bottomBar = view.findViewById<View>(R.id.bottom_bar)
            // The bottom bar takes the system bar inset as bottom padding, because the overlay
            // itself ignores system bar insets.
            InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(bottomBar)

            btnBack.setOnClickListener {
                TipsOverlayManager.dismiss()
            }

            // Gets the label number as the 1-based position of the photo's id in the set's
            // iteration order; with the default insertion-ordered mutableSetOf() and ids added as
            // 5, 9, 2, photo 9 shows "2". The label fades in again on every call.
            fun bindSelectState(position: Int) {
                val p = photos[position]
                if (selected.contains(p.id)) {
                    // 0xFF0266D6 is only the fallback passed to getColor for the "colorPrimary"
                    // key.
                    cardSelect.setCardBackgroundColor(TraceColorManager.getColor("colorPrimary", 0xFF0266D6.toInt()))
                    tvSelectNumber.text = "${selected.toList().indexOf(p.id) + 1}"
                    tvSelectNumber.visibility = View.VISIBLE
                    tvSelectNumber.alpha = 0f
                    tvSelectNumber.animate().alpha(1f).setDuration(200).start()
                } else {
                    // Unselected pages show a translucent black card (alpha 0x33) with no number.
                    cardSelect.setCardBackgroundColor(0x33000000)
                    tvSelectNumber.visibility = View.GONE
                }
            }

            // The toggle always acts on the page currently shown, not on the page where the touch
            // started.
            selectContainer.setOnClickListener {
                val position = viewPager.currentItem
                val p = photos[position]
                if (selected.contains(p.id)) {
                    selected.remove(p.id)
                } else {
                    // Only adding is capped: with maxSelection 3 and three ids already chosen,
                    // tapping an unselected photo does nothing, while deselecting still works.
                    if (selected.size >= maxSelection) return@setOnClickListener
                    selected.add(p.id)
                }
                // Only the current page is redrawn; when a removal shifts the other numbers, those
                // pages show the new numbers the next time onPageSelected binds them.
                bindSelectState(position)
            }

            // The confirm button passes the live set itself, not a copy.
            btnConfirm.setOnClickListener { onConfirmClick(onSelectionChanged, selected) }

            // 更新动态照片标识的函数
            fun updateBadge(position: Int) {
                // Runs the motion-photo check on the IO dispatcher and applies the result on Main
                // only if the pager is still on that position, so a slow check for a page already
                // left cannot set the badge of another page.
                CoroutineScope(Dispatchers.IO).launch {
                    val isMotionPhoto = PhotoMetaUtils.isMotionPhoto(view.context, photos[position].uri)

                    // 更新UI
                    withContext(Dispatchers.Main) {
                        // 更新badge可见性
                        if (viewPager.currentItem == position) badge.visibility = if (isMotionPhoto) View.VISIBLE else View.GONE
                    }
                }
            }

            // 设置ViewPager适配器
            viewPager.adapter = PhotoPagerAdapter(photos)
            // Leaving the window recycles every page so that their players are released.
            viewPager.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    viewPager.adapter = null
                }
            })
            // Jumps without animation once the adapter is set; initial must be a valid index into
            // photos.
            viewPager.setCurrentItem(initial, false)

            // 初始状态更新badge
            updateBadge(initial)
            // The page callback is registered only after setCurrentItem, so the first page's badge
            // and select state are set by hand here.
            bindSelectState(initial)

            // 监听页面切换，更新badge
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Every page change refreshes the badge and the select card for the new page.
                override fun onPageSelected(position: Int) {
                    updateBadge(position)
                    bindSelectState(position)
                }
            })
        }
    }

    /**
     * Binds each photo to a page holding a zoomable PhotoView over a hidden PlayerView, and ties
     * each ExoPlayer's life to its holder.
     */
    class PhotoPagerAdapter(
        private val photos: List<Photo>
    ) : RecyclerView.Adapter<PhotoPagerAdapter.PhotoViewHolder>() {

        /** File name without its extension, e.g. "IMG_1234.jpg" gives "IMG_1234". */
        private fun String.baseName(): String = substringBeforeLast('.')

        /**
         * Looks for a separate video in the image's folder: it reads the image's display name,
         * relative path and bucket id, then asks MediaStore for videos whose display name contains
         * either the base name or the base name without the "MVIMG_"/"IMG_" prefixes, and takes
         * the newest one. For example "IMG_1234.jpg" gives the patterns "%IMG_1234%" and "%1234%".
         */
        private fun findSidecarMotionVideo(resolver: ContentResolver, imageUri: Uri): Uri? {
            // 获取基础文件名
            var baseName: String? = null
            var relPath: String? = null
            var bucketId: String? = null
            resolver.query(imageUri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.BUCKET_ID), null, null, null)?.use { cImg ->
                if (cImg.moveToFirst()) {
                    val disp = cImg.getString(0)
                    baseName = disp?.baseName()
                    // A failure while reading either column leaves it null, and the folder filter
                    // below then uses the other column.
                    relPath = try { cImg.getString(1) } catch (_: Throwable) { null }
                    bucketId = try { cImg.getString(2) } catch (_: Throwable) { null }
                }
            }
            // A null or empty display name ends the search with null.
            if (baseName.isNullOrEmpty()) {
                Log.d("PhotoMeta", "No baseName for sidecar search")
                return null
            }
            Log.d("PhotoMeta", "Searching sidecar for baseName=$baseName, relativePath=$relPath, bucketId=$bucketId")
            // 两种模式: 同名视频; 去掉 MVIMG_/IMG_ 前缀后的名字
            val likeSame = "%${baseName}%"
            val nameWithoutPrefix = baseName.replace("MVIMG_", "").replace("IMG_","")
            val likeMv = "%${nameWithoutPrefix}%"
            val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.BUCKET_ID)
            val selectionBuilder = StringBuilder()
            val args = mutableListOf<String>()
            // The folder filter uses the relative path if it has one and the bucket id only
            // otherwise, and it opens the parenthesis that the name clause closes.
            if (!relPath.isNullOrEmpty()) {
                selectionBuilder.append("${MediaStore.MediaColumns.RELATIVE_PATH}=? AND (")
                args.add(relPath)
            } else if (!bucketId.isNullOrEmpty()) {
                selectionBuilder.append("${MediaStore.MediaColumns.BUCKET_ID}=? AND (")
                args.add(bucketId)
            }
            // Arguments are added in placeholder order: the folder value when present, then
            // likeSame, then likeMv.
            selectionBuilder.append("${MediaStore.Video.Media.DISPLAY_NAME} LIKE ? OR ${MediaStore.Video.Media.DISPLAY_NAME} LIKE ?)")
            args.add(likeSame)
            args.add(likeMv)
            // Sorting by DATE_ADDED descending means that only the most recently added match is
            // returned.
            resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selectionBuilder.toString(), args.toTypedArray(), MediaStore.Video.Media.DATE_ADDED+" DESC")?.use { videoCursor ->
                if (videoCursor.moveToFirst()) {
                    val vid = videoCursor.getLong(0)
                    // Builds the video's content URI from its _ID under the external video
                    // collection.
                    val vUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vid.toString())
                    Log.d("PhotoMeta", "Found sidecar: $vUri")
                    return vUri
                }
            }
            Log.d("PhotoMeta", "No sidecar found")
            return null
        }

        /**
         * Replaces the player's current source with the sidecar video and prepares it; the query
         * runs on the calling thread, and a failed setup is only logged, leaving the player
         * stopped at position 0.
         */
        @SuppressLint("UnsafeOptInUsageError")
        private fun trySidecar(holder: PhotoViewHolder, photo: Photo, player: ExoPlayer) {
            val cr = holder.photoView.context.contentResolver
            val sidecar = findSidecarMotionVideo(cr, photo.uri)
            if (sidecar != null) {
                Log.d("PhotoMeta", "Fallback to sidecar video: $sidecar")
                try {
                    val ds = DefaultDataSource.Factory(holder.photoView.context)
                    val ext = DefaultExtractorsFactory()
                    val sidecarItem = ProgressiveMediaSource.Factory(ds, ext).createMediaSource(MediaItem.fromUri(sidecar))
                    player.setMediaSource(sidecarItem)
                    player.prepare()
                } catch (e: Exception) {
                    Log.w("PhotoMeta", "Fallback sidecar play failed: ${e.message}")
                }
            } else {
                Log.d("PhotoMeta", "No sidecar found for ${photo.uri}")
            }
        }

        /**
         * One page per photo.
         */
        override fun getItemCount(): Int = photos.size

        @SuppressLint("ClickableViewAccessibility")
        @UnstableApi
        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // Holders are reused across positions, so any player from an earlier bind is released
            // before this photo is loaded.
            holder.releasePlayer()
            val photo = photos[position]

            // 加载图片
            Glide.with(holder.photoView)
                .`as`(Drawable::class.java)
                .load(photo.uri)
                .into(holder.photoView)

            // 检查并设置动态照片
            CoroutineScope(Dispatchers.IO).launch {
                // The motion check reads the photo's content off the main thread; only the Main
                // block below touches views or the player.
                val isMotionPhoto = PhotoMetaUtils.isMotionPhoto(
                    holder.photoView.context,
                    photo.uri
                )

                withContext(Dispatchers.Main) {
					Log.d("PhotoMeta", "Setting up motion photo player for uri=${photo.uri}, isMotion=$isMotionPhoto")
					// All three guards are needed: the photo must be a motion photo, the holder
					// must still be bound to this position, and no other bind may have attached a
					// player. For example, if the holder bound for position 3 is rebound to 7
					// before the check returns, bindingAdapterPosition is 7 and this result is
					// dropped.
					if (isMotionPhoto && holder.bindingAdapterPosition == position && holder.player == null) {
                        // The player is built on Main because it is created and driven from this
                        // thread for the rest of its life.
                        val player = ExoPlayer.Builder(holder.photoView.context).build()
                        // The player is kept on the holder so that releasePlayer, at the next
                        // bind or on recycle, frees it.
                        holder.player = player
                        holder.playerView.player = player

                        // 创建媒体源
                        val dataSourceFactory = DefaultDataSource.Factory(holder.photoView.context)
                        val extractorsFactory = DefaultExtractorsFactory()

                        // The first attempt plays the photo URI itself through the default
                        // extractors; the error listener below handles files they cannot parse.
                        val mediaSource = ProgressiveMediaSource.Factory(
                            dataSourceFactory,
                            extractorsFactory
                        ).createMediaSource(MediaItem.fromUri(photo.uri))

                        player.setMediaSource(mediaSource)
                        player.prepare()

                        // 设置长按手势监听
                        val gestureDetector = GestureDetector(holder.photoView.context, object : GestureDetector.SimpleOnGestureListener() {
                            override fun onLongPress(e: MotionEvent) {
                                // If the holder has since released or replaced this player, a long
                                // press on the old detector does nothing.
                                if (holder.player !== player) return
                                // 显示播放器层并开始播放
                                holder.playerView.visibility = View.VISIBLE
                                player.seekTo(0)
                                player.playWhenReady = true
                                player.play()
                            }
                        })

                        // 设置触摸监听器来处理手势
                        holder.photoView.setOnTouchListener { _, event ->
                            gestureDetector.onTouchEvent(event)

                            // 当触摸事件结束时处理释放
                            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                // Lifting or cancelling the touch stops only a player that is
                                // playing: it goes back to the first frame and hides the video so
                                // the still image shows.
                                if (player.isPlaying) {
                                    player.pause()
                                    player.seekTo(0)
                                    holder.playerView.visibility = View.GONE
                                }
                            }

                            false // 不消费事件，让PhotoView处理缩放
                        }

                        // Local to this player's setup and captured by its listener, these flags
                        // keep each fallback to at most one attempt.
                        var triedManual = false
                        var triedSidecar = false
                        // 监听播放状态，当播放结束时恢复到第一帧
                        player.addListener(object : Player.Listener {
                            // When playback ends, the player returns to the first frame and the
                            // video layer hides, ready for the next long press.
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (playbackState == Player.STATE_ENDED) {
                                    // 播放结束，暂停并恢复到第一帧
                                    player.pause()
                                    player.seekTo(0)
                                    holder.playerView.visibility = View.GONE
                                }
                            }

                            // Each error hides the video and rewinds, then picks a fallback: the
                            // first PARSING_CONTAINER_UNSUPPORTED error tries manual segment
                            // extraction, any other error (including a later one from the manual
                            // source) tries the sidecar, and once the sidecar has been tried
                            // further errors only reset.
                            override fun onPlayerError(error: PlaybackException) {
                                Log.e("PhotoMeta", "Motion photo playback error: ${error.errorCodeName} uri=${photo.uri}")
                                holder.playerView.visibility = View.GONE
                                player.pause()
                                player.seekTo(0)
                                if (triedSidecar) return
                                // 容器解析不支持时，尝试手动提取视频段并用自定义 DataSource 播放
                                if (!triedManual && error.errorCodeName.contains("PARSING_CONTAINER_UNSUPPORTED")) {
                                    triedManual = true
                                    Log.d("PhotoMeta", "Trying manual extraction for motion video segment")
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // Segment extraction runs on IO; the player is touched
                                        // again only after switching back to Main.
                                        val videoSegment = PhotoMetaUtils.extractMotionVideoSegment(holder.photoView.context, photo.uri)
                                        withContext(Dispatchers.Main) {
                                            if (videoSegment != null) {
                                                Log.d("PhotoMeta", "Using custom DataSource for motion video segment")
                                                try {
                                                    // The custom data source serves the extracted
                                                    // segment under the photo's own URI, so the
                                                    // MediaItem keeps that URI.
                                                    val customDataSourceFactory = MotionPhotoDataSourceFactory(holder.photoView.context, photo.uri, videoSegment)
                                                    val extractorsFactory = DefaultExtractorsFactory()
                                                    val manualMediaSource = ProgressiveMediaSource.Factory(customDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(photo.uri))
                                                    player.setMediaSource(manualMediaSource)
                                                    player.prepare()
                                                } catch (e: Exception) {
                                                    Log.w("PhotoMeta", "Custom DataSource failed: ${e.message}")
                                                    // triedSidecar is set before the sidecar attempt, so
                                                    // an error from sidecar playback returns early
                                                    // rather than looping.
                                                    triedSidecar = true
                                                    trySidecar(holder, photo, player)
                                                }
                                            } else {
                                                Log.d("PhotoMeta", "No video segment found, trying sidecar")
                                                // With no segment found there is nothing to play
                                                // manually, so the sidecar is the only remaining
                                                // source.
                                                triedSidecar = true
                                                trySidecar(holder, photo, player)
                                            }
                                        }
                                    }
                                } else {
                                    Log.d("PhotoMeta", "Other error, trying sidecar")
                                    triedSidecar = true
                                    // triedSidecar is set first here as well, so the sidecar is
                                    // attempted only once for this player.
                                    trySidecar(holder, photo, player)
                                }
                            }
                        })
                    }
                }
            }
        }

        /**
         * The controller is hidden so that playback is driven only by the long-press and release
         * gestures.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_photo_overlay, parent, false)
            val photoView = view.findViewById<PhotoView>(R.id.photo_view)
            val playerView = view.findViewById<PlayerView>(R.id.player_view)
            playerView.useController = false // 隐藏播放控制条
            return PhotoViewHolder(view, photoView, playerView)
        }

        /**
         * A recycled holder frees its player at once rather than waiting for its next bind.
         */
        override fun onViewRecycled(holder: PhotoViewHolder) {
            holder.releasePlayer()
        }

        /**
         * player is null whenever no motion playback has been set up for the current bind.
         */
        class PhotoViewHolder(
            itemView: View,
            val photoView: PhotoView,
            val playerView: PlayerView
        ) : RecyclerView.ViewHolder(itemView) {
            var player: ExoPlayer? = null

            /**
             * Releases and forgets the player, then detaches it from the view and hides the view;
             * with no player, only the view is cleared and hidden.
             */
            fun releasePlayer() {
                player?.release()
                player = null
                playerView.player = null
                playerView.visibility = View.GONE
            }
        }
    }
}
