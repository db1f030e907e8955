package com.jaltaria.rcloud.notify

import android.util.Log
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jaltaria.rcloud.service.MiddleOut
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 通知管理类
 * 处理 api/notify 的请求：检查新通知、获取个人/全局通知列表、标记已读、创建通知。
 *
 * Every call posts a form whose "action" field selects the operation and returns a Result: a
 * reply whose envelope status is not 200 becomes a failure carrying the server message, and
 * network or parse errors become failures instead of being thrown.
 */
object NotifyManager {
    private const val TAG = "NotifyManager"

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The server's fields are snake_case (has_new, total_unread, notify_id, is_read, …); the model
     * classes use the camelCase names.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * 检查是否有新通知（个人 + 全局）
     */
    suspend fun hasNewAll(token: String): Result<HasNewAllResponse> =
        request(listOf("action" to "has_new_all", "token" to token)) { envelope ->
            parseDaten(envelope, HasNewAllResponse::class.java)
        }

    /**
     * 获取个人通知列表
     * @param limit 最多返回的条数
     */
    suspend fun getList(token: String, limit: Int = 20): Result<NotifyListResponse> =
        request(listOf("action" to "list", "token" to token, "limit" to limit.toString())) { envelope ->
            parseDaten(envelope, NotifyListResponse::class.java)
        }

    /**
     * 获取全局通知列表（含当前用户的已读状态）
     */
    suspend fun getGlobalList(token: String, limit: Int = 20): Result<NotifyListResponse> =
        request(listOf("action" to "global_list", "token" to token, "limit" to limit.toString())) { envelope ->
            parseDaten(envelope, NotifyListResponse::class.java)
        }

    /**
     * 将个人通知全部标记为已读，成功时返回服务器消息
     */
    suspend fun markRead(token: String): Result<String> =
        request(listOf("action" to "mark_read", "token" to token)) { envelope -> messageOf(envelope) }

    /**
     * 将全局通知标记为已读，成功时返回服务器消息
     */
    suspend fun markGlobalRead(token: String): Result<String> =
        request(listOf("action" to "mark_global_read", "token" to token)) { envelope -> messageOf(envelope) }

    /**
     * 给指定用户创建个人通知，成功时返回通知 ID
     */
    suspend fun createPersonal(
        token: String,
        userId: String,
        title: String,
        content: String,
        type: String
    ): Result<String> = request(
        listOf(
            "action" to "create_personal",
            "token" to token,
            "user_id" to userId,
            "title" to title,
            "content" to content,
            "type" to type
        )
    ) { envelope -> notifyIdOf(envelope) }

    /**
     * 创建全局通知（不需要 token），成功时返回通知 ID
     * @param push 是否同时推送，1 推送 0 不推送
     */
    suspend fun createGlobal(
        title: String,
        content: String,
        type: String,
        push: Int
    ): Result<String> = request(
        listOf(
            "action" to "create_global",
            "title" to title,
            "content" to content,
            "type" to type,
            "push" to push.toString()
        )
    ) { envelope -> notifyIdOf(envelope) }

    private fun <T> parseDaten(envelope: JsonObject, type: Class<T>): T {
        val daten = envelope.get("daten")
        if (daten == null || daten.isJsonNull) throw IOException("响应数据为空")
        return gson.fromJson(daten, type)
    }

    private fun messageOf(envelope: JsonObject): String =
        envelope.get("message")?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun notifyIdOf(envelope: JsonObject): String {
        val daten = envelope.get("daten")
        val id = if (daten != null && daten.isJsonObject) daten.asJsonObject.get("notify_id") else null
        if (id == null || id.isJsonNull) throw IOException("通知ID为空")
        return id.asString
    }

    /**
     * Posts params to api/notify and, for a reply with status 200, returns what extract takes from
     * the envelope {status, message, Zeit, daten}. Any other status fails with the server message.
     */
    private suspend fun <T> request(
        params: List<Pair<String, String>>,
        extract: (JsonObject) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val formBuilder = FormBody.Builder()
            params.forEach { (key, value) -> formBuilder.add(key, value) }

            // The token is left out of the log.
            Log.d(TAG, "请求参数: action=${params.firstOrNull { it.first == "action" }?.second}")

            val request = Request.Builder()
                .url(MiddleOut.requestLink(MiddleOut.NOTIFY))
                .post(formBuilder.build())
                .build()

            val responseBody = okHttpClient.newCall(request).execute().use { response ->
                val text = response.body?.string()
                Log.d(TAG, "响应内容: $text")
                if (!response.isSuccessful || text.isNullOrEmpty()) {
                    throw IOException("请求失败: ${response.code}, 响应内容: $text")
                }
                text
            }

            val envelope = JsonParser.parseString(responseBody).asJsonObject
            val status = envelope.get("status")?.takeIf { !it.isJsonNull }?.asInt ?: -1
            if (status != 200) {
                throw IOException(messageOf(envelope).ifEmpty { "请求失败: status=$status" })
            }
            Result.success(extract(envelope))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
