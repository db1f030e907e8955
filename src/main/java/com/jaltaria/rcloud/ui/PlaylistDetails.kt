/*
 * Shows a playlist's detail page as a sliding panel: a two-page ViewPager2 whose page 0 is an
 * empty transparent placeholder and whose page 1 is the inflated detail card, so swiping back to
 * page 0 closes the panel. showPlaylistDetails inflates the binding, wires the click handlers and
 * event subscriptions, and slides the pager in from the right. After the slide plus a 150 ms
 * pause, songs load from cached JSON, by numeric id, or through a token-authorised detail request.
 * setupSongList then builds the main and search-result adapters and hands both to
 * PlaylistDetailsManager, which the search, play-all, import and share actions go through.
 * hideDetails slides the pager out, and cleanupResources then drops every view reference and
 * cancels the event jobs and pending search callbacks.
 */
package com.jaltaria.rcloud.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.container.BatchManagement
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.databinding.IncludeDetailsBinding
import com.jaltaria.rcloud.event.PlaybackEventBus
import com.jaltaria.rcloud.event.PlaylistEventBus
import com.jaltaria.rcloud.fragment.home.RecommendPlaylistItem
import com.jaltaria.rcloud.manager.PlaylistDetailsManager
import com.jaltaria.rcloud.manager.PlaylistManager
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.model.MusicSearchResult
import com.jaltaria.rcloud.model.PlaylistDetail
import com.jaltaria.rcloud.model.PlaylistSongsResponse
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceStatusBarManager
import com.jaltaria.rcloud.theme.TraceTextView
import com.jaltaria.rcloud.utils.EditTextStyle
import com.jaltaria.rcloud.utils.ElasticAnimator
import com.jaltaria.rcloud.utils.InsetsApplyUtil
import com.jaltaria.rcloud.utils.JaltaRiaToast
import com.jaltaria.rcloud.utils.PlaylistDetailsBackPressManager
import com.jaltaria.rcloud.widget.CustomBottomBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one open page at a time: showPlaylistDetails starts by calling hideDetails, and
 * all view fields are cleared together in cleanupResources. The action passed in decides which
 * card buttons work and whether the cover and list reload from the server.
 */
class PlaylistDetails(
    internal val fragment: Fragment,
    internal val action: PlaylistAction
) {
    /**
     * When this is set, opening first hides the bar cards and waits 200 ms, and dragging the pager
     * drives the cards' scale and alpha.
     */
    internal var customBottomBar: CustomBottomBar? = null

    /**
     * Null whenever no page is open, so most methods return early on it.
     */
    internal var binding: IncludeDetailsBinding? = null
    private var currentView: View? = null
    /**
     * Its id decides how songs load and which playlist id the adapters, batch management and cover
     * colours use.
     */
    private var currentPlaylistItem: RecommendPlaylistItem? = null
    /**
     * Read only for the MAY action, which loads its songs from this JSON instead of the network.
     */
    private var cachedJsonData: String? = null
    internal var songAdapter: UnifyAdapter? = null
    private var searchResultAdapter: UnifyAdapter? = null

    private var viewPager: ViewPager2? = null
    private var cardView: MaterialCardView? = null
    private var viewPagerAdapter: DetailsPagerAdapter? = null
    /**
     * Kept so that a hideDetails during the 200 ms wait can cancel the delayed open before it
     * runs.
     */
    private var pendingOpen: Runnable? = null
    /**
     * Both jobs are cancelled before resubscribing and again in cleanupResources.
     */
    private var songChangedJob: Job? = null
    private var songRemovedJob: Job? = null

    private var isTitle0Visible = false
    private var isSearchMode = false
    /**
     * Recorded when search mode starts, so leaving search re-expands the app bar only if it was
     * expanded before.
     */
    private var wasAppBarExpanded = false

    // 搜索防抖相关
    private var searchHandler: Handler? = null
    /**
     * The most recently scheduled debounced search; each keystroke cancels and replaces it.
     */
    private var searchRunnable: Runnable? = null

    // 原始播放全部文本缓存
    internal var originalPlayAllText: String = ""

    // 缓存 Gson 实例
    private val gson = Gson()

    // 懒加载 QueueManager
    private val queueManager: QueueManager by lazy {
        // Created on first use, which happens in setupSongList once the fragment has a context.
        QueueManager.getInstance(fragment.requireContext())
    }

    /**
     * The list handed to batch management, import and share; the batch callback replaces it with a
     * copy of the edited list.
     */
    internal var currentSongList: List<UnifyItem> = emptyList()

    /**
     * DEFAULT and PENDING only share, RCLOUD can delete and reloads after batch edits, IMPORT
     * imports and reloads, and MAY plays from cached JSON with sharing disabled.
     */
    enum class PlaylistAction {
        DEFAULT,
        RCLOUD,
        PENDING,
        IMPORT,
        MAY
    }

    /**
     * Must be set before showPlaylistDetails to select the delayed-open path.
     */
    fun setCustomBottomBar(customBottomBar: CustomBottomBar) {
        this.customBottomBar = customBottomBar
    }

    fun showPlaylistDetails(
        container: ViewGroup,
        playlistItem: RecommendPlaylistItem,
        jsonData: String? = null
    ) {
        // Starts the slide-out of any page already open; that close finishes later, and
        // finishClose then removes only the old pager because viewPager will already point at the
        // new one.
        hideDetails()

        currentPlaylistItem = playlistItem
        cachedJsonData = jsonData

        binding = IncludeDetailsBinding.inflate(
            LayoutInflater.from(fragment.requireContext()),
            container,
            false
        )

        currentView = binding?.root
        cardView = binding?.cardView

        // These steps run before the pager exists because they need only the binding;
        // updateGpsVisibility is called again at the end of setupSongList once an adapter exists.
        setupPlaylistInfo(playlistItem)
        setupClickListeners()
        subscribeToSongChanged()
        subscribeToSongRemoved()
        updateGpsVisibility()


        // Routes back presses to onBackPressed; hideDetails unregisters it.
        PlaylistDetailsBackPressManager.registerPlaylistDetails(this)

        viewPager = ViewPager2(fragment.requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Child 0 of a ViewPager2 is its internal RecyclerView, so this removes the overscroll
            // glow at the ends of the two pages.
            getChildAt(0)?.overScrollMode = View.OVER_SCROLL_NEVER
        }

        viewPagerAdapter = DetailsPagerAdapter()
        viewPager?.adapter = viewPagerAdapter
        container.addView(viewPager)

        // Starts one screen width to the right, fully off screen; playOpenAnimation slides it to
        // 0.
        viewPager?.translationX = fragment.resources.displayMetrics.widthPixels.toFloat()

        if (customBottomBar != null) {
            // The cards are hidden before the delayed open so the panel slides in over the bar.
            hideBottomBarCards()
            val open = Runnable {
                playOpenAnimation()
                // Registered after playOpenAnimation's jump to page 1, so that initial selection
                // never reaches this callback.
                viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    // While page 0 is partly visible, positionOffset runs from 0 (placeholder
                    // fully shown) to 1 (detail fully shown), and both the bar cards and the card
                    // corners follow it.
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        if (position == 0 && customBottomBar != null) {
                            customBottomBar?.setCardsScaleAndAlphaByOffset(positionOffset)
                        }
                        if (position == 0) {
                            setCardViewCornerRadiusByOffset(positionOffset)
                        }
                    }

                    // Landing on page 0 means the user swiped the detail away, so the panel closes
                    // and slides the pager off as well.
                    override fun onPageSelected(position: Int) {
                        if (position == 0) {
                            hideDetails()
                        }
                    }
                })
            }
            pendingOpen = open
            viewPager?.postDelayed(open, 200L)
        } else {
            // Without a bottom bar the panel opens at once with the same page callback.
            playOpenAnimation()
            viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    if (position == 0 && customBottomBar != null) {
                        customBottomBar?.setCardsScaleAndAlphaByOffset(positionOffset)
                    }
                    if (position == 0) {
                        setCardViewCornerRadiusByOffset(positionOffset)
                    }
                }

                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        hideDetails()
                    }
                }
            })
        }
    }

    /**
     * Unregisters even when nothing is open; with no pager it returns right after that.
     */
    fun hideDetails() {
        PlaylistDetailsBackPressManager.unregisterPlaylistDetails(this)
        val vp = viewPager ?: return
        // Cancels an open that is still waiting, so the slide-in cannot start after the close.
        pendingOpen?.let { vp.removeCallbacks(it) }
        pendingOpen = null

        if (customBottomBar != null) {
            // The cards come back first, and the slide-out starts 50 ms later.
            showBottomBarCards()
            vp.postDelayed({
                playCloseAnimation(vp) {
                    finishClose(vp)
                }
            }, 50L)
        } else {
            playCloseAnimation(vp) {
                finishClose(vp)
            }
        }
    }

    /**
     * Runs after the slide-out; the pager is captured, so a page opened during the animation is
     * recognised by identity and only this old pager is detached, leaving the new page's state
     * intact.
     */
    private fun finishClose(vp: ViewPager2) {
        if (viewPager === vp) {
            cleanupResources()
        } else {
            vp.adapter = null
            (vp.parent as? ViewGroup)?.removeView(vp)
        }
    }

    /**
     * Stays true during the close animation, until finishClose removes the pager from its parent.
     */
    fun isShowing(): Boolean {
        val vp = viewPager
        return vp != null && vp.parent != null
    }

    /**
     * Clips the card to a 30 dp rounded outline, jumps to page 1 without animation, then slides in
     * over 260 ms with deceleration; the end action starts song loading.
     */
    private fun playOpenAnimation() {
        val vp = viewPager ?: return
        (cardView as? TraceMaterialCardView)?.apply {
            // 打开时使用圆角裁剪
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val radius = 30f * view.resources.displayMetrics.density
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
            invalidate()
        }

        // Page 1 is the detail card; page 0 is the transparent placeholder the user swipes toward
        // to close.
        vp.setCurrentItem(1, false)

        vp.animate()
            .translationX(0f)
            .setDuration(260L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { onOpenAnimationComplete() }
            .start()
    }

    /**
     * Mirror of the open slide: 260 ms, accelerating, to one screen width right, then onComplete.
     */
    private fun playCloseAnimation(vp: ViewPager2, onComplete: () -> Unit) {
        val screenWidth = vp.resources.displayMetrics.widthPixels.toFloat()

        vp.animate()
            .translationX(screenWidth)
            .setDuration(260L)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { onComplete() }
            .start()
    }

    /**
     * Two fixed pages whose views are built once, so binding has nothing to do.
     */
    inner class DetailsPagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = 2

        override fun getItemViewType(position: Int): Int = when (position) {
            0 -> 0
            1 -> 1
            else -> 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> {
                    val placeholder = View(parent.context)
                    placeholder.setBackgroundColor(0)
                    placeholder.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    PlaceholderViewHolder(placeholder)
                }
                // Page 1 reuses the card from the inflated binding, or an empty view if no card is
                // set.
                1 -> ContentViewHolder(cardView ?: View(parent.context))
                else -> PlaceholderViewHolder(View(parent.context))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view)
        inner class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    /**
     * The pager's adapter is cleared before the pager leaves its parent; pending search runnables,
     * both event jobs and the manager's search state are cleared too, so nothing from this page
     * runs after close.
     */
    private fun cleanupResources() {
        binding = null
        currentView = null
        currentPlaylistItem = null
        songAdapter = null
        searchResultAdapter = null
        viewPager?.adapter = null
        viewPagerAdapter = null
        viewPager?.let { vp ->
            (vp.parent as? ViewGroup)?.removeView(vp)
        }
        viewPager = null
        cardView = null

        // 清理搜索相关资源
        searchHandler?.removeCallbacksAndMessages(null)
        searchHandler = null
        searchRunnable = null

        songChangedJob?.cancel()
        songChangedJob = null
        songRemovedJob?.cancel()
        songRemovedJob = null

        PlaylistDetailsManager.clearSearch()
    }

    /**
     * Fills both titles, with a fallback name when the item has none; the second title starts
     * transparent and the scroll listener fades it in.
     */
    private fun setupPlaylistInfo(item: RecommendPlaylistItem) {
        val b = binding ?: return
        b.tvPlaylistTitle.text = item.name ?: "未知歌单"
        b.tvPlaylistTitle0.text = item.name ?: "未知歌单"
        b.tvPlaylistTitle0.alpha = 0f

        if (!item.img.isNullOrEmpty()) {
            b.ivCover.loadNetworkImage(item.img!!)
            // Colours are keyed by the playlist id, else its name, else the literal "default".
            PlaylistDetailsManager.applyDetailColorFromCover(
                item.img,
                item.id ?: item.name ?: "default",
                currentView, fragment
            ) { }
        } else {
            // No cover URL: the placeholder resource is shown and no colours are derived.
            b.ivCover.loadResourceImage("zhan_wei")
        }

        setupAppBarScrollListener()
    }

    /**
     * Only restyles the status bar while a page is open and the fragment is attached.
     */
    private fun resetCoverColors() {
        if (binding == null || fragment.activity == null) return
        TraceStatusBarManager.updateStatusBarStyle(fragment.activity!!)
    }

    /**
     * Used when a loaded or edited song list turns out empty.
     */
    fun setDefaultCover() {
        val b = binding ?: return
        b.ivCover.loadResourceImage("zhan_wei")
        resetCoverColors()
    }

    private fun setupAppBarScrollListener() {
        val b = binding ?: return
        // Maps how far the app bar has collapsed to the collapsed title's alpha: up to 10% hidden,
        // from 80% fully shown, linear between. Example: range 400 and offset -180 give ratio
        // 0.45, alpha (0.45 - 0.1) / 0.7 = 0.5, and isTitle0Visible stays false because it needs
        // more than 0.5.
        b.rvAppBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalRange = appBarLayout.totalScrollRange
            val offsetRatio = kotlin.math.abs(verticalOffset).toFloat() / totalRange

            when {
                offsetRatio <= 0.1f -> {
                    b.tvPlaylistTitle0.alpha = 0f
                    isTitle0Visible = false
                }
                offsetRatio >= 0.8f -> {
                    b.tvPlaylistTitle0.alpha = 1f
                    isTitle0Visible = true
                }
                else -> {
                    val alpha = (offsetRatio - 0.1f) / (0.8f - 0.1f)
                    b.tvPlaylistTitle0.alpha = alpha
                    isTitle0Visible = alpha > 0.5f
                }
            }
        })
    }

    /**
     * Scrolls so the playing row sits at the top of the list; nothing happens when there is no
     * adapter, nothing is playing, or the song is not in this list (position -1).
     */
    fun onLocateCurrentClick(b: IncludeDetailsBinding) {
        // 定位到正在播放的歌曲
        songAdapter?.let { adapter ->
            val (playlistId, songId) = adapter.getCurrentPlaying()
            if (playlistId != null && songId != null) {
                val position = adapter.findItemPosition(playlistId, songId)
                if (position != -1) {
                    (b.musicList.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(position, 0)
                }
            }
        }
    }

    private fun setupClickListeners() {
        val b = binding ?: return
        currentView?.findViewById<ImageView>(R.id.iv_search)?.setOnClickListener {
            showSearchMode()
        }
        currentView?.findViewById<ImageView>(R.id.iv_gps)?.setOnClickListener { onLocateCurrentClick(b) }
        b.endClose.setOnClickListener { onCloseClick() }
        currentView?.findViewById<ImageView>(R.id.start_search)?.setOnClickListener {
            performSearch()
        }
        currentView?.findViewById<View>(R.id.play_all)?.setOnClickListener { onPlayAllClick() }

        // The search field is looked up by id on the root view, not through the binding.
        val editText = currentView?.findViewById<EditText>(R.id.edit)

        // 初始化搜索 Handler
        searchHandler = Handler(Looper.getMainLooper())

        // 实时搜索：监听文本变化
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every edit, including the clear in hideSearchMode, reschedules the debounced search
            // with the trimmed text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.trim() ?: ""
                performRealTimeSearch(query)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 键盘搜索按钮监听
        editText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else {
                false
            }
        }

        // Each action setup also sets an empty listener on ivOperate.
        when (action) {
            PlaylistAction.DEFAULT -> setupDefaultActions()
            PlaylistAction.RCLOUD -> setupRCloudActions()
            PlaylistAction.PENDING -> setupPendingActions()
            PlaylistAction.IMPORT -> setupImportActions()
            PlaylistAction.MAY -> setupMayActions()
        }

        // Set after the action setups, so it replaces their empty listener and every action ends
        // up opening batch management.
        b.ivOperate.setOnClickListener { onOperateClick() }
    }

    /** While searching, the close button leaves search mode; otherwise it closes the details. */
    fun onCloseClick() {
        if (isSearchMode) {
            hideSearchMode()
        } else {
            hideDetails()
        }
    }

    /**
     * Plays through the manager's current state and bounces the icon as feedback.
     */
    fun onPlayAllClick() {
        PlaylistDetailsManager.playAllSongs()
        currentView?.findViewById<View>(R.id.iv_icon)?.let { ElasticAnimator.start(it) }
    }

    /** Opens batch management for the shown songs. */
    fun onOperateClick() {
        // Falls back to an empty id when no item is open.
        val playlistId = getCurrentPlaylistId() ?: ""
        // The first lambda reloads the detail from the server for RCLOUD and IMPORT only; the
        // trailing lambda receives a song list and refreshes the cover, the stored list and the
        // adapter from it.
        BatchManagement.show(fragment, currentSongList, action, playlistId, {
            if (action == PlaylistAction.RCLOUD || action == PlaylistAction.IMPORT) {
                getPlaylistDetail()
            }
        }) { songs ->
            if (songs.isNotEmpty()) {
                updateCoverWithSong(songs.first(), playlistId)
            } else {
                setDefaultCover()
            }
            // ArrayList copies the list, so later changes to the passed list do not reach
            // currentSongList.
            currentSongList = ArrayList(songs)
            songAdapter?.updateItems(songs)
        }
    }

    // 实时搜索（300ms 防抖）
    private fun performRealTimeSearch(query: String) {
        // Recreated here because cleanupResources sets it to null.
        if (searchHandler == null) {
            searchHandler = Handler(Looper.getMainLooper())
        }

        // Cancelling the previous run is the debounce: typing "abc" quickly schedules three runs,
        // removes the first two, and searches "abc" once, 300 ms after the last key.
        searchRunnable?.let {
            searchHandler?.removeCallbacks(it)
        }

        // An empty query clears at once with no delay, after any pending search has been
        // cancelled.
        if (query.isEmpty()) {
            PlaylistDetailsManager.clearSearch()
            hideSearchResultList()
            return
        }

        searchRunnable = Runnable {
            val results = PlaylistDetailsManager.search(query)
            // The return value is treated as a result count; zero hides the result list and shows
            // the full list again.
            if (results > 0) {
                showSearchResultList()
            } else {
                hideSearchResultList()
            }
        }

        searchHandler?.postDelayed(searchRunnable!!, 300)
    }

    // 执行搜索（点击搜索按钮或键盘搜索）
    fun performSearch() {
        val editText = currentView?.findViewById<EditText>(R.id.edit)
        val query = editText?.text?.toString()?.trim() ?: ""

        if (query.isEmpty()) {
            PlaylistDetailsManager.clearSearch()
        } else {
            PlaylistDetailsManager.search(query)
        }
        val imm = fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        editText?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    // 显示搜索结果列表并更新播放全部文本
    private fun showSearchResultList() {
        binding?.apply {
            musicList.visibility = View.GONE
            searchResultList.visibility = View.VISIBLE
        }
        // The label shows the manager's current result count, e.g. "播放全部3首" for three matches.
        val resultCount = PlaylistDetailsManager.getCurrentSearchResults().size
        updatePlayAllText(resultCount)
    }

    // 隐藏搜索结果列表并恢复播放全部文本
    private fun hideSearchResultList() {
        binding?.apply {
            musicList.visibility = View.VISIBLE
            searchResultList.visibility = View.GONE
        }
        // Restores the full-list label only if setupSongList has cached one.
        if (originalPlayAllText.isNotEmpty()) {
            currentView?.findViewById<TraceTextView>(R.id.tv_playlistCount)?.apply {
                text = originalPlayAllText
            }
        }
    }

    private fun updatePlayAllText(resultCount: Int) {
        currentView?.findViewById<TraceTextView>(R.id.tv_playlistCount)?.apply {
            text = "播放全部${resultCount}首"
        }
    }

    /**
     * DEFAULT: the state card does nothing and only sharing works.
     */
    private fun setupDefaultActions() {
        val b = binding ?: return
        b.cardState.setOnClickListener { }
        b.cardShare.setOnClickListener { sharePlaylist() }
        b.ivOperate.setOnClickListener { }
    }

    private fun setupRCloudActions() {
        val b = binding ?: return
        // Any playlist whose name differs from this literal gets a delete icon, label and dialog;
        // for that one name the state card does nothing.
        val isDeleteMode = currentPlaylistItem?.name != "我喜欢的音乐"
        if (isDeleteMode) {
            currentView?.findViewById<ImageView>(R.id.iv_state)?.setImageResource(R.drawable.delete)
            currentView?.findViewById<TextView>(R.id.tv_state)?.text = "删除歌单"
        }
        b.cardState.setOnClickListener {
            if (isDeleteMode) {
                showDeletePlaylistDialog()
            }
        }
        b.cardShare.setOnClickListener { sharePlaylist() }
        b.ivOperate.setOnClickListener { }
    }

    private fun setupPendingActions() {
        val b = binding ?: return
        b.cardState.setOnClickListener { }
        b.cardShare.setOnClickListener { sharePlaylist() }
        b.ivOperate.setOnClickListener { }
    }

    private fun setupImportActions() {
        val b = binding ?: return
        // IMPORT relabels the state card and makes it import the shown songs.
        currentView?.findViewById<ImageView>(R.id.iv_state)?.setImageResource(R.drawable.exit_to_app)
        currentView?.findViewById<TextView>(R.id.tv_state)?.text = "导入"
        b.cardState.setOnClickListener { importCurrentPlaylist() }
        b.cardShare.setOnClickListener { sharePlaylist() }
        b.ivOperate.setOnClickListener { }
    }

    private fun setupMayActions() {
        val b = binding ?: return
        // MAY plays everything from the state card, and sharing is disabled and dimmed.
        b.cardState.setOnClickListener { PlaylistDetailsManager.playAllSongs() }
        b.cardShare.isEnabled = false
        b.cardShare.alpha = 0.5f
        b.ivOperate.setOnClickListener { }
    }

    /**
     * Single entry point for a loaded list, used by the JSON, detail and Gson loaders; it needs an
     * open page, because binding is dereferenced with !! below.
     */
    private fun setupSongList(songs: List<UnifyItem>) {
        currentSongList = songs
        // Every loaded song is also added to the queue manager's memory cache.
        queueManager.addToMemoryCache(songs)

        // Only RCLOUD and IMPORT take their cover from the first song; other actions keep the
        // playlist's own image.
        if (action == PlaylistAction.RCLOUD || action == PlaylistAction.IMPORT) {
            if (songs.isNotEmpty()) {
                updateCoverWithSong(songs.first(), getCurrentPlaylistId() ?: "")
            } else {
                setDefaultCover()
            }
        }

        // 应用系统导航栏避让
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom(binding!!.musicList)

        binding?.let { b ->
            // 设置"播放全部"文本和缓存
            val count = songs.size
            b.tvPlaylistCount.text = "播放全部${count}首"
            // Cached so hideSearchResultList can restore the label after a search.
            originalPlayAllText = "播放全部${count}首"

            // Both adapters share the playlist id, name, RCLOUD flag and queue manager; the search
            // adapter starts empty.
            songAdapter = UnifyAdapter(
                items = songs,
                fragment = fragment,
                playlistId = getCurrentPlaylistId() ?: "",
                isRCloud = action == PlaylistAction.RCLOUD,
                playlistName = currentPlaylistItem?.name ?: "",
                queueManager = queueManager
            )

            searchResultAdapter = UnifyAdapter(
                items = emptyList(),
                fragment = fragment,
                playlistId = getCurrentPlaylistId() ?: "",
                isRCloud = action == PlaylistAction.RCLOUD,
                playlistName = currentPlaylistItem?.name ?: "",
                queueManager = queueManager
            )

            // Receives the list and both adapters before either RecyclerView is attached, so later
            // search and play-all calls have their data.
            PlaylistDetailsManager.initialize(
                songs, songAdapter!!, searchResultAdapter!!, fragment, queueManager
            )

            b.musicList.apply {
                layoutManager = LinearLayoutManager(fragment.requireContext())
                adapter = songAdapter
            }

            b.searchResultList.apply {
                layoutManager = LinearLayoutManager(fragment.requireContext())
                adapter = searchResultAdapter
            }

            updateGpsVisibility()
        }
    }

    private fun onOpenAnimationComplete() {
        // Waits another 150 ms after the slide before loading, posted on the root view.
        binding?.root?.postDelayed({ runOpenAnimationComplete() }, 150L)
    }

    private fun runOpenAnimationComplete() {
        // MAY never fetches from the network; it parses the cached JSON only when that is
        // non-empty.
        if (action == PlaylistAction.MAY) {
            cachedJsonData?.takeIf { it.isNotEmpty() }?.let { loadSongsFromJson(it) }
            return
        }

        val playlistId = currentPlaylistItem?.id ?: ""
        // Only ids made entirely of digits, such as "12345", load by id; any other id, including
        // an empty one, goes to the detail request.
        val isNumericId = playlistId.matches(Regex("\\d+"))

        if (isNumericId) {
            getPlaylistSongs()
        } else {
            getPlaylistDetail()
        }
    }

    private fun loadSongsFromJson(jsonString: String) {
        try {
            binding?.loadingLayout?.visibility = View.VISIBLE
            val songs = mutableListOf<UnifyItem>()

            // A leading "[" means an array of songs; anything else is parsed as one song object.
            if (jsonString.trim().startsWith("[")) {
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val songObj = jsonArray.getJSONObject(i)
                    songs.add(createUnifyItemFromJson(songObj))
                }
            } else {
                val singleSongObj = JSONObject(jsonString)
                songs.add(createUnifyItemFromJson(singleSongObj))
            }

            setupSongList(songs)
            binding?.loadingLayout?.visibility = View.GONE
        } catch (e: Exception) {
            binding?.loadingLayout?.visibility = View.GONE
        }
    }

    /**
     * Maps the uppercase JSON keys to a search result with route "cool"; optString returns an
     * empty string for a missing key, so the !! checks do not throw on absent fields.
     */
    private fun createUnifyItemFromJson(songObj: JSONObject): UnifyItem {
        return UnifyItem.MediaItem(
            MusicSearchResult(
                songObj.optString("DC_TARGETID")!!,
                songObj.optString("NAME")!!,
                songObj.optString("ARTIST")!!,
                "",
                0,
                songObj.optString("PIC"),
                route = "cool"
            )
        )
    }

    private fun getPlaylistSongs() {
        // Does nothing without a playlist id; the load runs on the IO dispatcher in the fragment's
        // lifecycle scope.
        val playlistId = getCurrentPlaylistId() ?: return
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            loadPlaylistSongsAsync(playlistId)
        }
    }

    /**
     * 从 PlaylistDetail 直接加载歌曲列表
     */
    fun loadPlaylistSongsFromDetail(detail: PlaylistDetail?) {
        // A null detail is ignored; errors while mapping or while building the list are swallowed
        // and the list is left unchanged.
        if (detail == null) return
        try {
            val songs = detail.songs.map { it.toUnifyItem() }
            setupSongList(songs)
        } catch (e: Exception) {
            // 解析失败，忽略
        }
    }

    fun loadPlaylistSongs(jsonData: String) {
        try {
            val response = gson.fromJson(jsonData, PlaylistSongsResponse::class.java)
            // A response with no songs becomes an empty list, which still builds the adapters and
            // shows the default cover for RCLOUD and IMPORT.
            val songs = response.songs?.map { it.toUnifyItem() } ?: emptyList()
            setupSongList(songs)
        } catch (e: Exception) {
            // 解析失败，忽略
        }
    }

    private fun getPlaylistDetail() {
        val playlistId = getCurrentPlaylistId() ?: return
        // Needs both a playlist id and a non-empty user token; without either nothing is requested
        // and nothing is shown.
        val token = UserManager.getInstance(fragment.requireContext()).getUserToken().takeIf { it.isNotEmpty() } ?: return

        fragment.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The request runs on IO, and the result is applied on the main thread.
                val result = PlaylistManager(fragment.requireContext()).getPlaylistDetail(playlistId, token)
                withContext(Dispatchers.Main) {
                    // A failed result changes nothing.
                    applyPlaylistDetail(result)
                }
            } catch (e: Exception) {
                // Only a thrown exception shows the failure toast.
                withContext(Dispatchers.Main) {
                    JaltaRiaToast.show(
                        fragment.requireContext(), "加载失败",
                        position = JaltaRiaToast.ToastPosition.BOTTOM
                    )
                }
            }
        }
    }

    /**
     * Null when no page is open or the item has no id.
     */
    internal fun getCurrentPlaylistId(): String? = currentPlaylistItem?.id

    private fun showDeletePlaylistDialog() {
        val playlistId = getCurrentPlaylistId()
        val name = currentPlaylistItem?.name ?: "此歌单"
        // Without an id or a non-empty token no dialog opens.
        if (playlistId == null) return
        val token = UserManager.getInstance(fragment.requireContext()).getUserToken()
        if (token.isEmpty()) return
        ToastPanel.openToast(
            fragment.requireContext(),
            "删除歌单",
            "确定要删除歌单 \"$name\" 吗？",
            "删除",
            "取消",
            {
                // The confirm action dismisses the overlay before deleting; cancel has no action.
                TipsOverlayManager.dismiss()
                deletePlaylist(playlistId, token)
            },
            null
        )
    }

    private fun deletePlaylist(playlistId: String, token: String) {
        // Launched on the lifecycle scope's default main dispatcher.
        fragment.lifecycleScope.launch {
            try {
                val result = PlaylistManager(fragment.requireContext()).deletePlaylist(token, playlistId)
                val response = result.getOrNull()
                // Only status 200 counts as success: the deletion event is emitted, the page
                // closes and a toast shows. A failed result or another status does nothing.
                if (response != null && response.status == 200) {
                    PlaylistEventBus.emitPlaylistDeleted(playlistId)
                    hideDetails()
                    JaltaRiaToast.show(
                        fragment.requireContext(), "删除成功",
                        position = JaltaRiaToast.ToastPosition.BOTTOM
                    )
                }
            } catch (e: Exception) {
                // 操作失败
                JaltaRiaToast.show(
                    fragment.requireContext(), "删除失败",
                    position = JaltaRiaToast.ToastPosition.BOTTOM
                )
            }
        }
    }

    fun importCurrentPlaylist() {
        // Falls back to a default name when the item has none; the page closes through the
        // callback.
        PlaylistDetailsManager.importCurrentPlaylist(
            currentPlaylistItem?.name ?: "导入歌单", currentSongList, fragment
        ) { hideDetails() }
    }

    fun sharePlaylist() {
        // The `?: return` inside the argument list leaves sharePlaylist before the manager is
        // called when no item is open.
        PlaylistDetailsManager.sharePlaylist(
            currentPlaylistItem ?: return, action, currentSongList, fragment, fragment.requireContext()
        )
    }

    fun showSearchMode() {
        val b = binding ?: return
        isSearchMode = true
        // The app bar counts as expanded only when its top sits exactly at 0.
        wasAppBarExpanded = (b.rvAppBarLayout.top == 0)
        b.tvPlaylistTitle0.visibility = View.GONE
        b.endClose.setImageResource(R.drawable.close)

        val et = currentView?.findViewById<EditText>(R.id.edit)
        val iv = currentView?.findViewById<ImageView>(R.id.start_search)
        et?.visibility = View.VISIBLE
        iv?.visibility = View.VISIBLE

        et?.let { EditTextStyle.applyWhiteTheme(fragment.requireActivity(), it) }
        // Collapses the header so the field and results have room; hideSearchMode undoes this only
        // when it was expanded.
        if (wasAppBarExpanded) b.rvAppBarLayout.setExpanded(false, true)

        et?.requestFocus()
        // The keyboard request waits 100 ms after focus so the field can take focus first.
        et?.postDelayed({ showSoftKeyboard(et) }, 100L)
    }

    private fun showSoftKeyboard(et: EditText) {
        val imm = fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideSearchMode() {
        val b = binding ?: return
        isSearchMode = false
        b.endClose.setImageResource(R.drawable.arrow)

        val et = currentView?.findViewById<EditText>(R.id.edit)
        val iv = currentView?.findViewById<ImageView>(R.id.start_search)
        // Clearing fires the text watcher with an empty query, which already clears the search and
        // restores the list; the explicit calls below do the same again.
        et?.text?.clear()
        et?.visibility = View.GONE
        iv?.visibility = View.GONE
        b.tvPlaylistTitle0.visibility = View.VISIBLE

        val imm = fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        et?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }

        PlaylistDetailsManager.clearSearch()
        hideSearchResultList()

        // Re-expands only if the header was expanded when search began.
        if (wasAppBarExpanded) b.rvAppBarLayout.setExpanded(true, true)
    }

    // ==================== 事件订阅 ====================

    private fun subscribeToSongChanged() {
        songChangedJob?.cancel()
        // Cancels any earlier subscription first; tied to the fragment's view lifecycle, so
        // collection stops when that view is destroyed.
        songChangedJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            PlaybackEventBus.songChangedEvent.collect(PlaylistDetailsSongChangedCollector(this@PlaylistDetails))
        }
    }

    private fun subscribeToSongRemoved() {
        songRemovedJob?.cancel()
        songRemovedJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            PlaylistEventBus.songRemovedEvent.collect(PlaylistDetailsSongRemovedCollector(this@PlaylistDetails))
        }
    }

    // ==================== 公共方法 ====================

    fun showBottomBarCards(onComplete: (() -> Unit)? = null) {
        // Forwards the optional callback; with no bottom bar neither the cards nor the callback
        // run.
        customBottomBar?.showCardsToHideCenterCard { onComplete?.invoke() }
    }

    fun hideBottomBarCards(onComplete: (() -> Unit)? = null) {
        customBottomBar?.hideCardsToShowCenterCard { onComplete?.invoke() }
    }

    /**
     * Picks a cover URL by item type: cloud items use the "cloud" link, cool items the "cool"
     * link, and plain items choose by route or fall back to their pic field. A MediaItem from
     * createUnifyItemFromJson has route "cool", so its cover comes from its id, not its PIC value.
     */
    fun updateCoverWithSong(song: UnifyItem, playlistId: String) {
        val b = binding ?: return

        val imgUrl = when (song) {
            is UnifyItem.CloudMediaItem -> MiddleOut.coverPicLink(
                song.cloudMusicItem.DC_TARGETID.toString(), 1, "cloud")
            is UnifyItem.CoolmeMediaItem -> MiddleOut.coverPicLink(
                song.coolmeMusicItem.DC_TARGETID.toString(), 0, "cool")
            is UnifyItem.MediaItem -> {
                val result = song.musicSearchResult
                val songId = result.songId ?: ""
                val route = result.route ?: ""
                when (route) {
                    "cloud" -> MiddleOut.coverPicLink(songId, 1, "cloud")
                    "cool" -> MiddleOut.coverPicLink(songId, 0, "cool")
                    else -> result.pic
                }
            }
            else -> null
        }

        // Colours are derived only when a real URL exists; other item types and empty URLs get the
        // placeholder.
        if (!imgUrl.isNullOrEmpty()) {
            b.ivCover.loadImage(imgUrl)
            PlaylistDetailsManager.applyDetailColorFromCover(
                imgUrl, playlistId, currentView, fragment) { }
        } else {
            b.ivCover.loadResourceImage("zhan_wei")
        }
    }

    /**
     * The locate icon shows only when the adapter exists, something is playing, and that song is
     * in this list.
     */
    fun updateGpsVisibility() {
        val gpsIcon = currentView?.findViewById<ImageView>(R.id.iv_gps)
        val adapter = songAdapter ?: run {
            gpsIcon?.visibility = View.GONE
            return
        }

        val (playlistId, songId) = adapter.getCurrentPlaying()

        if (playlistId == null || songId == null) {
            gpsIcon?.visibility = View.GONE
            return
        }

        val position = adapter.findItemPosition(playlistId, songId)
        gpsIcon?.visibility = if (position != -1) View.VISIBLE else View.GONE
    }

    /**
     * Consumes back whenever a pager exists, even one already sliding out.
     */
    fun onBackPressed(): Boolean {
        if (viewPager != null) {
            hideDetails()
            return true
        }
        return false
    }

    @SuppressLint("ObsoleteSdkInt")
    fun setCardViewCornerRadiusByOffset(positionOffset: Float) {
        (cardView as? TraceMaterialCardView)?.apply {
            // Radius grows from 0 to 30 dp as the drag moves from page 1 toward halfway, then
            // stays at 30 dp. Example: positionOffset 0.75 gives (1 - 0.75) × 2 = 0.5, so 15 dp;
            // 0.5 or less gives 30 dp.
            val offset = (1f - positionOffset) * 2f
            val radiusDp = 30f * offset.coerceIn(0f, 1f)
            val radiusPx = dpToPx(radiusDp, fragment.requireContext())
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
                }
            }
            clipToOutline = true
            invalidate()
        }
    }

    /**
     * Scales by screen density, e.g. 30 dp at density 3.0 is 90 px.
     */
    private fun dpToPx(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }
}
