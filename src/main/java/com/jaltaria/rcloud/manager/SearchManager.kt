/*
 * Keeps a user's search-keyword history in step with a remote keyword endpoint and shows it as
 * tags in a FlowLayout. One shared instance, built on the application context, sends form POSTs
 * through OkHttp for get, add and clear actions. loadSearchHistory parses the Gson response and
 * stores the keywords in searchHistoryList on the main thread. renderHistoryFlow then draws tags
 * from that list, so it shows nothing new until a load has finished. The historyExpanded flag
 * lasts between renders and is flipped by the two control tags.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.gson.Gson
import com.jaltaria.rcloud.profile.local.UserManager
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.theme.FlowLayout
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SearchManager private constructor(private val context: Context) {

    /**
     * Decides whether a render shows 5 keywords or up to 30, and is kept for later renders on this
     * shared instance.
     */
    private var historyExpanded = false
    private val httpClient = OkHttpClient()
    private val gson = Gson()

    // 本地缓存的搜索历史
    internal var searchHistoryList: List<String> = emptyList()
    /**
     * Read-only view of the same list that loadSearchHistory replaces.
     */
    val searchHistory: List<String> get() = searchHistoryList

    /**
     * 清空搜索历史
     */
    fun clearSearchHistory(onSuccess: (() -> Unit)? = null) {
        val url = MiddleOut.requestLink("api/keyword")
        val manager = UserManager.getInstance(context)
        val userId = manager.getUserId()
        val userToken = manager.getUserToken()
        // With no user id, no request is sent and onSuccess is never called.
        if (userId.isEmpty()) return

        val requestBody = FormBody.Builder()
            .add("action", "clear")
            .add("user_id", userId)
            .add("user_token", userToken)
            .add("keyword_type", "1")
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // OkHttp runs this callback on its own worker thread, so onSuccess runs there too and must
        // not touch views directly. It is called for any HTTP response, whatever its status, and
        // not at all on an IOException.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                response.close()
                onSuccess?.invoke()
            }
        })
    }

    /**
     * 加载搜索历史（异步）
     */
    fun loadSearchHistory(lifecycleScope: LifecycleCoroutineScope, onHistoryLoaded: (List<String>) -> Unit) {
        val url = MiddleOut.requestLink("api/keyword")
        val userId = UserManager.getInstance(context).getUserId()
        if (userId.isEmpty()) return

        val requestBody = FormBody.Builder()
            .add("action", "get")
            .add("user_id", userId)
            .add("keyword_type", "1")
            .add("limit", "50")
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                // An empty or missing body leaves the cached history unchanged.
                if (responseBody.isNullOrEmpty()) { response.close(); return }
                try {
                    @Suppress("UNCHECKED_CAST")
                    val responseMap = gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                    // Expects a body shaped like {"daten":[{"keywords":[...]}]}. Only the first
                    // element of daten is read, and entries in keywords that are not strings are
                    // dropped.
                    val daten = responseMap["daten"] as? List<*>
                    if (!daten.isNullOrEmpty()) {
                        val userData = daten[0] as? Map<*, *>
                        val keywordsRaw = userData?.get("keywords")
                        val keywords = (keywordsRaw as? List<*>)?.mapNotNull { if (it is String) it else null } ?: emptyList()
                        // 在主线程更新本地变量并通知 UI
                        lifecycleScope.launch(Dispatchers.Main) {
                            searchHistoryList = keywords
                            onHistoryLoaded.invoke(keywords)
                        }
                    }
                } catch (e: Exception) { }
                // The response is closed after the body has been read, whether or not parsing
                // succeeded.
                response.close()
            }
        })
    }

    /**
     * 渲染搜索历史到标签容器
     * @param flowLayout 标签容器
     * @param deleteLayout 删除按钮容器（无历史时隐藏）
     * @param onKeywordClick 点击某个关键词时的回调，传入关键词字符串
     */
    fun renderHistoryFlow(
        flowLayout: FlowLayout,
        deleteLayout: View,
        onKeywordClick: (String) -> Unit
    ) {
        // Clearing comes before the empty check, so an empty history leaves no old tags behind.
        flowLayout.clearTopics()
        if (searchHistoryList.isEmpty()) {
            deleteLayout.visibility = View.GONE
            return
        }

        // 获取当前存储的搜索列表
        val keywordsList = searchHistoryList
        // 反序遍历，去除首尾空白并过滤空关键词
        val reversedList = keywordsList.asReversed().mapNotNull {
            // Whitespace-only keywords are removed after trimming, so they never become tags.
            it.trim().takeIf { it.isNotEmpty() }
        }

        // Example: with 8 keywords and the list collapsed, the 5 entries from the end of
        // searchHistoryList are shown, followed by "展开全部". Expanded, all 8 are shown with "收起".
        // With 40 keywords expanded, only 30 are shown.
        val itemsToShow = if (!historyExpanded && reversedList.size > 5) {
            reversedList.take(5)
        } else {
            reversedList.take(30)
        }

        val displayItems = buildList {
            addAll(itemsToShow)
            // The control tag depends on the filtered count, so 4 real keywords plus blank entries
            // get no toggle.
            if (reversedList.size > 5) {
                add(if (historyExpanded) "收起" else "展开全部")
            }
        }

        // 倒序添加到 FlowLayout
        for (i in displayItems.size - 1 downTo 0) {
            // Adding from the end means the control tag is added first and the first item of
            // reversedList is added last.
            flowLayout.addTopic(displayItems[i])
        }

        // These labels are matched again by string in the listener below, so a saved keyword equal
        // to either label toggles the view instead of being searched.
        flowLayout.setSpecialTopics(listOf("展开全部", "收起"))
        deleteLayout.visibility = View.VISIBLE

        // Each render installs a fresh listener. A toggle calls renderHistoryFlow again with the
        // same views and callback, using the flipped flag.
        flowLayout.setOnTopicActionListener(object : FlowLayout.OnTopicActionListener {
            override fun onTopicAction(tag: String, isDeleted: Boolean) {
                if (isDeleted) return
                if (tag == "展开全部" || tag == "收起") {
                    historyExpanded = !historyExpanded
                    renderHistoryFlow(flowLayout, deleteLayout, onKeywordClick)
                } else {
                    // 将点击的关键词回调给外部
                    onKeywordClick.invoke(tag)
                }
            }
        })
    }

    /**
     * 保存搜索关键词到服务器
     * @param keyword 关键词
     */
    fun saveSearchKeyword(keyword: String, onSuccess: (() -> Unit)? = null) {
        val url = MiddleOut.requestLink("api/keyword")
        val manager = UserManager.getInstance(context)
        val userId = manager.getUserId()
        val userToken = manager.getUserToken()
        if (userId.isEmpty()) return

        val requestBody = FormBody.Builder()
            .add("action", "add")
            .add("user_id", userId)
            .add("user_token", userToken)
            .add("keyword_type", "1")
            .add("keywords", keyword)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                response.close()
                onSuccess?.invoke()
            }
        })
    }

    /**
     * 配置 FlowLayout 的外观和功能
     */
    fun setupFlowLayout(flowLayout: FlowLayout) {
        // Deletion and the built-in expand are turned off, because expansion is handled by
        // renderHistoryFlow's own control tags.
        flowLayout.setDeleteEnabled(false)
        flowLayout.setBuiltInExpandEnabled(false)
        flowLayout.setColorKeys("background_level2", "text_level1", null, null, "colorPrimary")
        flowLayout.setTextSizeDp(12f)
        flowLayout.setPaddingDp(10f)
        flowLayout.setCornerRadiusDp(25f)
    }

    companion object {
        @Volatile
        private var INSTANCE: SearchManager? = null

        fun getInstance(context: Context): SearchManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SearchManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
