/*
 * Fetches recommended playlists from the player/listmaster endpoint at a random offset, maps the
 * JSON data array to RecommendPlaylistItem objects and delivers them on the main thread. The
 * blocking execute call means the caller must already run on a background dispatcher. Each path
 * that gets a response ends with fragment.onApiCompleted(isRefresh), but onDataLoaded runs only
 * when a data array exists. Exceptions from the network call or JSON parsing are not caught here,
 * so onApiCompleted is then skipped.
 */
package com.jaltaria.rcloud.fragment.home

import android.util.Log
import com.jaltaria.rcloud.service.MiddleOut
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadRecommendPlaylistInternal(
    type: String,
    fragment: HomeFragment,
    onDataLoaded: (List<RecommendPlaylistItem>) -> Unit,
    isRefresh: Boolean
) {
    // nextInt(400) returns 0 to 399 before the +1 is added.
    val randomStart = Random().nextInt(400) + 1 // 生成1-400的随机起始位置
    val count = when (type) {
        "1" -> 20 // 类型1每次20个
        else -> 12 // 其他默认每次12个
    }

    // Type "2" sends id 2189, and every other type sends the literal text "null".
    val formBody = FormBody.Builder()
        .add("type", type)
        .add("start", randomStart.toString())
        .add("count", count.toString())
        .add("id", if (type == "2") "2189" else "null")
        .build()

    val request = Request.Builder()
        .url(MiddleOut.requestLink("player/listmaster"))
        .post(formBody)
        .build()

    val response = fragment.okHttpClient.newCall(request).execute()
    val jsonResponse = response.body?.string()

    if (response.isSuccessful && !jsonResponse.isNullOrEmpty()) {
        val jsonObject = JSONObject(jsonResponse)
        val dataArray = jsonObject.optJSONArray("data")

        if (dataArray != null) {
            val newItems = mutableListOf<RecommendPlaylistItem>()
            for (i in 0 until dataArray.length()) {
                // getJSONObject throws if an element is not an object; optString turns missing
                // keys into empty strings, so the fields are never null here.
                val item = dataArray.getJSONObject(i)
                newItems.add(
                    RecommendPlaylistItem(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        img = item.optString("img"),
                        listencnt = item.optString("listencnt")
                    )
                )
            }

            // Switches to Main because both callbacks touch UI; the data is delivered before
            // completion is signalled.
            withContext(Dispatchers.Main) {
                onDataLoaded(newItems)
                fragment.onApiCompleted(isRefresh)
            }
        } else {
            withContext(Dispatchers.Main) {
                fragment.onApiCompleted(isRefresh)
            }
        }
    } else {
        Log.e("HomeFragment", "推荐歌单请求失败: ${response.code}")
        withContext(Dispatchers.Main) {
            fragment.onApiCompleted(isRefresh)
        }
    }
}
