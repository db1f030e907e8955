/*
 * Drives a music search screen. Typed text fetches keyword suggestions over HTTP. A chosen
 * suggestion, a history chip or an explicit search action posts a music search, and its JSON
 * answer is mapped into UnifyItem rows. One RecyclerView shows keywordAdapter until a search
 * parses successfully, then unifyAdapter. The selected source type is read from SharedPreferences
 * before the views are set up and written back on each switch; a switch reruns the search only the
 * next time the search layout opens with a non-empty keyword. Network callbacks move their UI work
 * to lifecycleScope on Dispatchers.Main and first check that _binding still exists.
 */
package com.jaltaria.rcloud.fragment.search

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.jaltaria.rcloud.adapter.KeywordAdapter
import com.jaltaria.rcloud.adapter.UnifyAdapter
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.databinding.FragmentSearchBinding
import com.jaltaria.rcloud.event.PlaybackEventBus
import com.jaltaria.rcloud.manager.QueueManager
import com.jaltaria.rcloud.manager.SearchManager
import com.jaltaria.rcloud.manager.UnifyManager
import com.jaltaria.rcloud.model.CloudSearchResult
import com.jaltaria.rcloud.model.CoolmeSearchResult
import com.jaltaria.rcloud.model.KugouKeywordResponse
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.overlay.TipsOverlayManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.FlowLayout
import com.jaltaria.rcloud.toolkit.qrtik.DimensionalActivity
import com.jaltaria.rcloud.ui.FragmentTransitionAnimator
import com.jaltaria.rcloud.utils.EditTextStyle
import com.jaltaria.rcloud.utils.HapticFeedbackHelper
import com.jaltaria.rcloud.utils.InsetsApplyUtil

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SearchFragment : Fragment() {

    /** 搜索类型 */
    enum class SearchType(val action: String, val displayName: String) {
        /**
         * action is sent as the form field "action" and stored in preferences; loadSearchType maps
         * the stored strings back by literal value, so changing an action string makes saved
         * choices fall back to COOLME.
         */
        COOLME("cool", "酷我"),
        CLOUD("cloud", "网易云")
    }

    companion object {
        /**
         * Both keys are shared by loadSearchType and saveSearchType; changing either loses the
         * stored choice.
         */
        private const val PREFS_NAME = "search_prefs"
        private const val KEY_SEARCH_TYPE = "search_type"
    }

    private var _binding: FragmentSearchBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException, so async callbacks test _binding instead.
     */
    private val binding get() = _binding!!
    
    /**
     * One client serves both the suggestion and the search requests of this fragment instance.
     */
    private val httpClient = OkHttpClient()
    private val gson = Gson()

    private lateinit var keywordAdapter: KeywordAdapter

    private lateinit var unifyAdapter: UnifyAdapter

    // 搜索历史管理器
    private val searchManager by lazy {
        // Lazy, so requireContext runs on first use in setupViews, after attach; touching it
        // before attach throws IllegalStateException.
        SearchManager.getInstance(requireContext())
    }
    
    // 队列管理器
    private val queueManager by lazy {
        QueueManager.getInstance(requireContext())
    }
    
    /**
     * Trimmed edit-box text, kept in step by the TextWatcher; it decides whether a suggestion
     * reply is still current and whether a type switch reruns the search.
     */
    private var currentKeyword = ""
    /**
     * Holds only the most recent suggestion call; requestMusicSearch cancels it.
     */
    private var keywordCall: Call? = null
    /**
     * True from the start of a music search until its success or failure reaches the main thread;
     * suggestion replies arriving in that window are dropped.
     */
    private var isPerformingMusicSearch = false
    private var hasPlayedAnimation = false
    private var isShowingKeywords = true
    /**
     * Set by switchSearchType and cleared when toggleSearchLayout(true) reruns the search.
     */
    private var hasSearchTypeChanged = false  // 标记搜索类型是否改变
    
    // 当前搜索类型（默认为Cool）
    private var currentSearchType = SearchType.COOLME

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 先加载保存的搜索类型
        loadSearchType()
        
        setupViews()
        loadSearchHistory()

        subscribeToSongChanged()
    }

    private fun subscribeToSongChanged() {
        // Collected in the view lifecycle scope, so collection ends with the view; unifyAdapter is
        // lateinit and is already set because setupViews runs first in onViewCreated.
        viewLifecycleOwner.lifecycleScope.launch {

            // 监听歌曲切换事件
            PlaybackEventBus.songChangedEvent.collect {
                // 收到歌曲切换事件时，刷新 Adapter 高亮显示
                UnifyManager.updateAdapterHighlight(unifyAdapter, requireContext())
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        
        // 清理引用，防止内存泄漏
        _binding = null
    }

    /** 加载搜索类型 */
    private fun loadSearchType() {

        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedType = prefs.getString(KEY_SEARCH_TYPE, null)
        
        // A missing key keeps the COOLME default, and an unknown string also maps to COOLME; for
        // example a stored "cloud" gives CLOUD.
        if (savedType != null) {
            currentSearchType = when (savedType) {
                "cool" -> SearchType.COOLME
                "cloud" -> SearchType.CLOUD
                else -> SearchType.COOLME // 默认使用酷我
            }
        }
    }


    private fun setupViews() {
        // 1. 应用状态栏边距逻辑
        binding.searchContainer.let {
            InsetsApplyUtil.applyStatusBarInsetsToPaddingTop(it)
        }

        // 设置EditText主题适配
        EditTextStyle.applyTheme(requireActivity(),binding.edit)

        binding.openScan.setOnClickListener {
            HapticFeedbackHelper.performKeyboardTap(it)
            val intent = android.content.Intent(requireContext(), DimensionalActivity::class.java)
            startActivity(intent)
        }
        
        // 初始化关键词适配器（显示关键词列表）
        keywordAdapter = KeywordAdapter(emptyList()) { keyword ->
            binding.edit.setText(keyword)
            // Puts the cursor after the text, e.g. index 3 for "abc".
            binding.edit.setSelection(keyword.length)
            hideInputMethod()
            // setText above already fired the TextWatcher, which enqueued a suggestion request;
            // requestMusicSearch cancels that call at once.
            requestMusicSearch(keyword) // 触发搜索
        }
        
        // 初始化音乐结果适配器（显示搜索结果）
        unifyAdapter = UnifyAdapter(
            items = emptyList(),
            fragment = this,
            playlistId = "",
            queueManager = queueManager,
            onItemClick = ::ignoreUnifyItem
        )
        
        // Both adapters share this list and layout manager; only the adapter is swapped later.
        binding.rvContent.layoutManager = LinearLayoutManager(context)
        
        // 设置RecyclerView底部内边距，避免布局阻挡搜索结果
        val bottomMarginDp = 80f // 底部内边距80dp
        // Converts 80dp to pixels and truncates, e.g. density 2.75 gives 220 px and density 2.0
        // gives 160 px.
        val bottomMarginPx = (bottomMarginDp * resources.displayMetrics.density).toInt()
        binding.rvContent.setPadding(0, 0, 0, bottomMarginPx)
        // Lets rows scroll into the bottom padding instead of being clipped above it.
        binding.rvContent.clipToPadding = false
        InsetsApplyUtil.applySystemBarInsetsToPaddingBottom( binding.rvContent)

        // 默认显示关键词
        binding.rvContent.adapter = keywordAdapter

        // 其他UI事件监听器
        binding.openSearchLayout.setOnClickListener { onOpenSearchClick(it) }
        binding.shutSearchLayout.setOnClickListener { onShutSearchClick(it) }
        binding.coolmeType.setOnClickListener { onCoolmeTypeClick(it) }
        binding.cloudType.setOnClickListener { onCloudTypeClick(it) }
        binding.startSearch.setOnClickListener { onStartSearchClick(it) }
        
        // 清除按钮
        binding.ivClearEdit.setOnClickListener { onClearEditClick(it) }
        
        // 取消按钮
        binding.cancelKeyword.setOnClickListener { onCancelKeywordClick(it) }
        
        // 主清除按钮
        binding.ivClearMain.setOnClickListener { onClearMainClick(it) }
        
        // 编辑框内容变化监听
        binding.edit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every edit, including setText calls from the clear buttons, suggestions and
            // history chips.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimmed, so whitespace-only input counts as empty: suggestions are cleared and
                // the clear icons hidden.
                val text = s?.toString()?.trim() ?: ""
                currentKeyword = text
                updateClearIcons(text.isNotEmpty())
                if (text.isNotEmpty()) {
                    // 确保searchLayout显示（用于显示关键词）
                    if (binding.searchLayout.visibility != android.view.View.VISIBLE) {
                        toggleSearchLayout(true)
                    }
                    // 获取关键词建议
                    requestKeywordSuggestions(text)
                } else {
                    // 空文本时清空关键词建议，不隐藏searchLayout（如果已打开）
                    keywordAdapter.updateKeywords(emptyList())
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        // Both the IME search action and a hardware Enter key press run performSearch.
        binding.edit.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }

        // 初始化搜索类型UI
        updateClearIcons(false)
        // Called here rather than in loadSearchType so the type cards show the restored selection
        // once the views exist.
        updateSearchTypeUI()
        
        // 初始化FlowLayout历史记录
        val flowLayout = binding.chipGroupHistory
        // History chips live in chipGroupHistory; renderHistoryFlow later fills them and wires
        // their taps.
        searchManager.setupFlowLayout(flowLayout)
        
        // 清空搜索历史按钮
        binding.deleteSearchLog.setOnClickListener {
            onDeleteHistoryClick(it)
        }
    }
    
    private fun onCoolmeTypeClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        switchSearchType(SearchType.COOLME)
    }

    private fun onCloudTypeClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        switchSearchType(SearchType.CLOUD)
    }

    private fun onStartSearchClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        performSearch()
    }

    private fun onClearEditClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        // Clearing fires the TextWatcher with empty text, which hides these icons and empties the
        // suggestion list; the two handlers below do the same.
        binding.edit.setText("")
    }

    private fun onCancelKeywordClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        binding.edit.setText("")
    }

    private fun onClearMainClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        binding.edit.setText("")
    }

    private fun onEditorAction(v: android.widget.TextView, actionId: Int, event: android.view.KeyEvent?): Boolean {
        // Returns true only for the IME search action or an Enter key-down, consuming it; an Enter
        // key-up or any other action returns false and falls through to default handling. The
        // event is null for pure IME actions, hence the safe call.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || 
            (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
            performSearch()
            return true
        }
        return false
    }

    private fun onDeleteHistoryClick(view: android.view.View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        val context = requireContext()
        // Clearing happens only through onConfirm; dismissing the panel leaves history untouched.
        ToastPanel.openToast(
            context,
            "删除提示",
            "确定要清空所有搜索历史记录吗？\n此操作后不可逆",
            confirmText = "清空",
            onConfirm = { onClearHistoryConfirmed() }
        )
    }

    private fun onClearHistoryConfirmed() {
        // History reloads in the callback, while the overlay is dismissed right away without
        // waiting for the clear to finish.
        searchManager.clearSearchHistory {
            onHistoryClearRequested()
        }
        TipsOverlayManager.dismiss()
    }

    private fun onHistoryClearRequested() {
        // Launched on Dispatchers.Main so the view updates run on the main thread whichever thread
        // invokes the callback.
        lifecycleScope.launch(Dispatchers.Main) {
            loadSearchHistory()
            android.widget.Toast.makeText(context, "搜索历史已清空", android.widget.Toast.LENGTH_SHORT).show()
            binding.deleteLayout.visibility = View.GONE
            binding.chipGroupHistory.clearTopics()
        }
    }

    /**
     * 隐藏输入法
     */
    private fun hideInputMethod() {
        // Any exception, such as IllegalStateException from requireContext after detach, is
        // swallowed and the keyboard simply stays as it is.
        try {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = activity?.currentFocus
            // Prefers the token of whatever view has focus and falls back to the edit box's window
            // token.
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            } else {
                imm.hideSoftInputFromWindow(binding.edit.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        } catch (_: Exception) {
        }
    }

    private fun showInputMethod() {
        try {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.edit, InputMethodManager.SHOW_IMPLICIT)
        } catch (_: Exception) {
        }
    }
    
    /**
     * 加载搜索历史（使用SearchManager）
     */
    private fun loadSearchHistory() {
        // The fragment's lifecycleScope is handed over, so loading ends with the fragment.
        searchManager.loadSearchHistory(lifecycleScope) { history ->
           onHistoryLoaded(history)
        }
    }

    private fun onHistoryLoaded(history: List<String>) {
        // Rebuilds the chips from searchManager; a chip tap behaves like a suggestion tap: fill
        // the box, hide the keyboard, search.
        renderHistoryFlow(binding.chipGroupHistory, binding.deleteLayout)
    }
    
    private fun renderHistoryFlow(flowLayout: FlowLayout, deleteLayout: View) {
        searchManager.renderHistoryFlow(flowLayout, deleteLayout) { text ->
            binding.edit.setText(text)
            binding.edit.setSelection(text.length)
            hideInputMethod()
            requestMusicSearch(text)
        }
    }
    

    /**
     * 执行搜索操作（根据当前editText的值进行搜索）
     */
    private fun performSearch() {
        // Reads the box rather than currentKeyword; whitespace-only input returns early with no
        // request.
        val text = binding.edit.text?.toString()?.trim() ?: ""
        if (text.isEmpty()) {
            return
        }
        // 清空搜索建议
        keywordAdapter.updateKeywords(emptyList())
        hideInputMethod()
        requestMusicSearch(text)
    }
    
    private fun requestKeywordSuggestions(keyword: String) {
        // The keyword is percent-encoded, so "a b" is sent as "a%20b".
        val url = "http://msearchcdn.kugou.com/new/app/i/search.php?cmd=302&keyword=${Uri.encode(keyword)}&with_res_tag=1"

        val request = Request.Builder()
            .url(url)
            .get() // 使用 GET 方法
            .build()

        // Older calls keep running; their replies are discarded by the currentKeyword check below.
        keywordCall = httpClient.newCall(request)
        keywordCall!!.enqueue(object : Callback {
            // Failures, including cancellation by requestMusicSearch, leave the current
            // suggestions unchanged.
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // 直接获取 String 响应体
                val responseStr = response.body?.string()

                if (!responseStr.isNullOrEmpty()) {
                    try {
                        // 【关键】移除非法的注释标签，否则 Gson 无法解析
                        val cleanJsonString = responseStr
                            .replace("<!--KG_TAG_RES_START-->", "")
                            .replace("<!--KG_TAG_RES_END-->", "")

                        // 使用 Gson 解析为定义的数据类
                        val kugouResponse = gson.fromJson(
                            cleanJsonString,
                            KugouKeywordResponse::class.java
                        )

                        // 提取关键词列表
                        val newKeywords = kugouResponse.data?.mapNotNull { it.keyword } ?: emptyList()

                        lifecycleScope.launch(Dispatchers.Main) {
                            if (_binding == null) return@launch
                            // Drops stale replies: typing "ab" then "abc" means the "ab" reply
                            // finds currentKeyword "abc" and is ignored; replies during a music
                            // search are ignored too.
                            if (currentKeyword == keyword && !isPerformingMusicSearch) {
                                keywordAdapter.updateKeywords(newKeywords)
                                // Switches the list back from search results to suggestions when
                                // new suggestions arrive.
                                if (binding.rvContent.adapter != keywordAdapter) {
                                    binding.rvContent.adapter = keywordAdapter
                                    isShowingKeywords = true
                                }
                            }
                        }

                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    /**
     * 请求音乐搜索
     */
    private fun requestMusicSearch(keyword: String) {
        // Set before the request starts so suggestion replies that land meanwhile are dropped.
        isPerformingMusicSearch = true
        // A suggestion request still on its way would answer after the results and replace them.
        keywordCall?.cancel()
        setLoading(true)

        val encryptedUrl = MiddleOut.requestLink("polymeric/music_search")
        
        // The form carries the type's action, the keyword, music_page "0" and limit "100".
        val formBuilder = FormBody.Builder().add("action", currentSearchType.action)
        
        if (currentSearchType == SearchType.COOLME) {
            formBuilder.add("keyword", keyword)
            formBuilder.add("music_page", "0")
            formBuilder.add("limit", "100")
        } else {
            formBuilder.add("keyword", keyword)
            formBuilder.add("limit", "100")
            formBuilder.add("music_page", "0")
        }
        
        val formBody = formBuilder.build()

        val request = Request.Builder().url(encryptedUrl).post(formBody).build()

        // Exactly one of onFailure or onResponse runs; both reset the flag and hide the overlay.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lifecycleScope.launch(Dispatchers.Main) {
                    // Reset before the binding check, so the flag clears even if the view is gone.
                    isPerformingMusicSearch = false
                    if (_binding == null) return@launch
                    setLoading(false)
                    android.widget.Toast.makeText(context, "搜索失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read off the main thread; the string is then handed to the main-thread
                // coroutine.
                val responseString = response.body?.string()

                lifecycleScope.launch(Dispatchers.Main) {
                    isPerformingMusicSearch = false
                    if (_binding == null) return@launch
                    setLoading(false)
                    // An empty or null body hides the overlay and does nothing else: no toast and
                    // no adapter change.
                    if (!responseString.isNullOrEmpty()) {
                        try {
                            // The parse model is chosen by currentSearchType as it stands when the
                            // response arrives.
                            val unifyList = when (currentSearchType) {
                                SearchType.CLOUD -> {
                                    val cloudResult = gson.fromJson(responseString, CloudSearchResult::class.java)
                                    cloudResult.daten.abslist.map { cloudItem ->
                                        UnifyItem.CloudMediaItem(cloudItem, "search_list")
                                    }
                                }

                                SearchType.COOLME -> {
                                    val coolmeResult = gson.fromJson(responseString, CoolmeSearchResult::class.java)
                                    // A null abslist yields an empty result list rather than an
                                    // error.
                                    coolmeResult.daten.abslist?.map { coolmeItem ->
                                        UnifyItem.CoolmeMediaItem(coolmeItem, "search_list")
                                    } ?: emptyList()
                                }
                            }

                            // The adapter is swapped only after parsing succeeds; on a parse error
                            // the suggestions stay on screen and a toast is shown.
                            binding.rvContent.adapter = unifyAdapter

                            isShowingKeywords = false
                            unifyAdapter.updateItems(unifyList)
                            // Results also go to queueManager's memory cache, the same
                            // QueueManager instance passed to unifyAdapter.
                            queueManager.addToMemoryCache(unifyList)
                            
                            // 保存搜索关键词到历史记录（使用SearchManager）
                            searchManager.saveSearchKeyword(keyword) {
                                loadSearchHistory()
                            }
                            
                        } catch (e: Exception) {
                            android.widget.Toast.makeText(context, "数据解析失败", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
    
    /**
     * 保存搜索类型到SharedPreferences
     */
    private fun saveSearchType(type: SearchType) {

        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stores the action string that loadSearchType reads; apply writes in the background.
        prefs.edit().putString(KEY_SEARCH_TYPE, type.action).apply()
    }
    
    /**
     * 空回调，不处理UnifyItem
     */
    private fun ignoreUnifyItem(item: UnifyItem) {
        // do nothing
    }

    private fun setLoading(isLoading: Boolean) {
        // Shown by requestMusicSearch and hidden by both of its callbacks.
        binding.loadingOverlay.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun onOpenSearchClick(view: View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        toggleSearchLayout(true)
    }

    private fun onShutSearchClick(view: View) {
        HapticFeedbackHelper.performKeyboardTap(view)
        toggleSearchLayout(false)
    }

    private fun updateClearIcons(visible: Boolean) {
        // The two clear buttons and the cancel control share one visibility driven by whether the
        // trimmed text is non-empty.
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.ivClearEdit.visibility = visibility
        binding.ivClearMain.visibility = visibility
        binding.cancelKeyword.visibility = visibility
    }
    
    /**
     * 更新搜索类型UI显示（选中状态，不执行搜索）
     */
    private fun updateSearchTypeUI() {
        // 根据当前搜索类型更新样式和点击状态
        when (currentSearchType) {
            // Exactly one card keeps the "colorPrimary" tint key; the other has its key cleared
            // and its stroke set to the platform darker_gray.
            SearchType.COOLME -> {
                binding.coolmeType.setTraceCardStrokeTintKey("colorPrimary")
                binding.cloudType.setTraceCardStrokeTintKey(null)
                binding.cloudType.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), android.R.color.darker_gray)))
            }

            SearchType.CLOUD -> {
                binding.cloudType.setTraceCardStrokeTintKey("colorPrimary")
                binding.coolmeType.setTraceCardStrokeTintKey(null)
                binding.coolmeType.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), android.R.color.darker_gray)))
            }
        }
    }

    private fun switchSearchType(newType: SearchType) {
        // Re-selecting the current type writes nothing and does not set the rerun flag.
        if (currentSearchType == newType) {
            return
        }
        
        currentSearchType = newType
        // The search is not rerun here; toggleSearchLayout(true) reruns it later if a keyword is
        // present.
        hasSearchTypeChanged = true  // 标记搜索类型已改变
        
        saveSearchType(newType)

        updateSearchTypeUI()
    }

    /**
     * 处理搜索布局入场动画
     * 使用公共动画工具类
     */
    private fun animateSearchLayoutIn() {
        FragmentTransitionAnimator.animateViewFromBottom(binding.searchLayout, duration = 250)
    }

    /**
     * 切换搜索布局的显示/隐藏状态
     * @param show true=显示搜索界面并弹出键盘，false=隐藏搜索界面并收起键盘
     */
    private fun toggleSearchLayout(show: Boolean) {
        if (show) {

            // 1. 先设为可见，让子类更新高度测量
            binding.searchLayout.visibility = View.VISIBLE

            // 2. 等待布局完成，然后才为它添加动画
            binding.searchLayout.post {
                animateSearchLayoutIn()
            }
            // 显示搜索层，弹出键盘，并在搜索类型改变时执行搜索
            binding.edit.requestFocus()
            showInputMethod()
            
            // 如果有搜索类型改变且有搜索关键词，执行搜索
            if (hasSearchTypeChanged && currentKeyword.isNotEmpty()) {
                performSearch()
                hasSearchTypeChanged = false  // 重置标记
            }
        } else {
            // 隐藏搜索层，收起键盘
            hideInputMethod()
            // Hiding does not clear the text, suggestions or results.
            binding.searchLayout.visibility = View.GONE

        }
    }

    /** 关闭搜索界面 */
    private fun onCloseSearchViewRequested() {
        // The layout is hidden only after the slide-out animation in closeSearchView ends.
        toggleSearchLayout(false) // 已包含 hideInputMethod
    }

    fun applyEnterAnimation() {
        // Does nothing when the view is not created.
        view?.let { FragmentTransitionAnimator.applyEnterAnimation(it, duration = 300) }
    }

    fun closeSearchView() {
        // Reads binding directly, so it must be called only while the view exists; the layout goes
        // GONE once the animation finishes.
        FragmentTransitionAnimator.animateViewToBottom(binding.searchLayout, duration = 250) {
                onCloseSearchViewRequested()
        }
    }


    fun isSearchViewOpen(): Boolean {
        // Reports the visibility flag, so it is true during the close animation until it
        // completes.
        return binding.searchLayout.visibility == View.VISIBLE
    }
}
