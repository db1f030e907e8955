/*
 * Sends listening-duration requests to a single endpoint, "api/duration" from
 * MiddleOut.requestLink, and tells them apart by the "op" form field: add, get or
 * get_weekly_top10. Each suspend function moves to Dispatchers.IO, posts a form body through the
 * shared OkHttpClient, and parses a readable body with the shared Gson into its own response
 * model. Every outcome comes back as a Result, so network and parsing errors do not reach the
 * caller as thrown exceptions. No call order is needed, because initialize does nothing and the
 * client is created lazily.
 */
package com.jaltaria.rcloud.manager

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jaltaria.rcloud.model.BaseDurationResponse
import com.jaltaria.rcloud.model.GetDurationResponse
import com.jaltaria.rcloud.model.GetWeeklyTop10Response
import com.jaltaria.rcloud.service.MiddleOut
import com.jaltaria.rcloud.utils.EnigmaMage
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 听歌时长管理器
 */
@Suppress("unused")
object DurationManager {
    private const val TAG = "DurationManager"
    /**
     * The lazy delegate builds the client, with 15-second connect, read and write limits, on the
     * first request and then reuses it for all later calls.
     */
    private val okHttpClient by lazy { createHttpClient() }
    private val gson = Gson()

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The body is empty, and no request relies on this having been called.
     */
    fun initialize(context: Context) {
    }

    suspend fun addDuration(
        token: String,
        songId: String,
        route: String,
        totalDuration: Long,
        thisTime: Long
    ): Result<BaseDurationResponse> = withContext(Dispatchers.IO) {
        try {
            // 构造加密数据
            val data = JsonObject().apply {
                addProperty("sid", songId)
                addProperty("src", route)
                addProperty("td", totalDuration)
                addProperty("tt", thisTime)
            }
            // The compact JSON text is passed to encrypt, and whatever it returns is sent
            // unchanged as the "data" field.
            val encryptedData = EnigmaMage.encrypt(data.toString())

            // 使用标准表单提交
            val requestBody = FormBody.Builder()
                .add("op", "add")
                .add("tk", token)
                .add("data", encryptedData)
                .build()

            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/duration"))
                .post(requestBody)
                .build()

            // execute blocks the thread until the response arrives, which is why the whole body
            // runs on Dispatchers.IO.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // A 2xx status with no body still counts as a failure. Only this method puts the body
            // text into the error message.
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, BaseDurationResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}, 响应内容: $responseBody"))
            }
        } catch (e: Exception) {
            // Network errors, JSON syntax errors and anything thrown by encrypt all end up here as
            // a failed Result.
            Result.failure(e)
        }
    }

    suspend fun getDuration(token: String): Result<GetDurationResponse> = withContext(Dispatchers.IO) {
        try {
            // This request carries only op and tk, with no encrypted data.
            val requestBody = FormBody.Builder()
                .add("op", "get")
                .add("tk", token)
                .build()

            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/duration"))
                .post(requestBody)
                .build()

            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, GetDurationResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 获取周榜前十曲目
    suspend fun getWeeklyTop10(token: String? = null): Result<GetWeeklyTop10Response> = withContext(Dispatchers.IO) {
        try {
            val bodyBuilder = FormBody.Builder()
                .add("op", "get_weekly_top10")
            
            // When no token is given, tk is left out of the body entirely, so the request holds
            // only op.
            if (token != null) {
                bodyBuilder.add("tk", token)
            }
            val requestBody = bodyBuilder.build()
            
            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/duration"))
                .post(requestBody)
                .build()

            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, GetWeeklyTop10Response::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}"))
            }
        } catch (e: Exception) {
             Result.failure(e)
        }
    }
}
