/*
 * Fetches the daily recommendation list with a shared OkHttp client and returns the JSON string
 * that MusicJsonParser builds from the response body; the call blocks the calling thread.
 */
package com.jaltaria.rcloud.recommend

import okhttp3.OkHttpClient
import okhttp3.Request

object RecommendApi {
    private val client = OkHttpClient()

    // 请求每日推荐列表，parm 作为 tab 参数传入
    fun fetchRecommendData(parm: String = "1"): String {
        // The caller's parm is appended as the tab query value, so the default "1" ends the URL
        // part with tab=1.
        val url = "http://wapi.kuwo.cn/openapi/v1/recommend/daily/main?prod=kwplayer_ar_11.1.2.0&f=web&num=40&vipType=0&notrace=0&source=kwplayer_ar_11.1.2.0_18.apk&type=rcm_discover&platform=android&kweexVersion=1.3.1&apiv=3&uid=YOUR_UID&tab=" + parm + "&loginSid=YOUR_LOGIN_SID&q36=YOUR_Q36&vip_member=0"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = client.newCall(request).execute()
        // A missing body becomes an empty string, which is still handed to parseMusicDataList
        // rather than returned early.
        val resp = response.body?.string() ?: ""
        val json = MusicJsonParser.INSTANCE.extractFieldsToJson(
            MusicJsonParser.INSTANCE.parseMusicDataList(resp)
        )
        return json
    }
}
