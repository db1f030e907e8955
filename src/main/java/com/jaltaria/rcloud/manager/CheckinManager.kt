/*
 * Four suspend functions query and record daily check-ins by posting a form to the address built
 * by MiddleOut.requestLink("api/checkin"). The form's action field selects the operation. Each
 * function moves to Dispatchers.IO, runs the call synchronously and decodes the JSON body with
 * Gson into its own response type. Every outcome comes back wrapped in a Result. The single client
 * and Gson instance held by the object are the only state the functions share, and the code
 * imposes no order on the calls.
 */
package com.jaltaria.rcloud.manager

import android.util.Log
import com.google.gson.Gson
import com.jaltaria.rcloud.model.CheckTodayResponse
import com.jaltaria.rcloud.model.CheckinResponse
import com.jaltaria.rcloud.model.GetCheckinResponse
import com.jaltaria.rcloud.model.TotalCheckinResponse
import com.jaltaria.rcloud.service.MiddleOut
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 签到管理类
 * 处理签到相关的API请求
 */
object CheckinManager {
    /**
     * All four functions share this one client, so their requests reuse its connection pool
     * instead of building a client per call.
     */
    private val okHttpClient = OkHttpClient()
    private val gson = Gson()

    /**
     * 检查今日是否已签到
     * @param token 用户token
     * @return 今日签到状态响应
     */
    suspend fun checkToday(token: String): Result<CheckTodayResponse> = withContext(Dispatchers.IO) {
        // Any exception thrown inside the block, such as a network IOException or a Gson parse
        // error on malformed JSON, is returned as Result.failure instead of being thrown to the
        // caller.
        try {
            val requestBody = FormBody.Builder()
                .add("action", "check_today")
                .add("token", token)
                .build()

            // The token is masked here, so the log never shows its real value.
            Log.d("CheckinManager", "请求参数: action=check_today, token=***")

            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/checkin"))
                .post(requestBody)
                .build()

            // execute() blocks the thread until the response arrives, which is why the whole body
            // runs under withContext(Dispatchers.IO).
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // Unlike the token, the full response text is written to the log unmasked.
            Log.d("CheckinManager", "响应内容: $responseBody")

            // A non-2xx status or a missing body becomes an IOException carrying the status code
            // and the body text. For example, a 500 reply yields a message beginning "请求失败: 500".
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, CheckTodayResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}, 响应内容: $responseBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 执行签到
     * @param token 用户token
     * @return 签到响应
     */
    suspend fun checkin(token: String): Result<CheckinResponse> = withContext(Dispatchers.IO) {
        // This repeats the pattern of checkToday, with the action field set to checkin.
        try {
            val requestBody = FormBody.Builder()
                .add("action", "checkin")
                .add("token", token)
                .build()

            Log.d("CheckinManager", "请求参数: action=checkin, token=***")

            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/checkin"))
                .post(requestBody)
                .build()

            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            Log.d("CheckinManager", "响应内容: $responseBody")

            // Only a successful status with a readable body reaches Gson, and the JSON is decoded
            // into CheckinResponse.
            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, CheckinResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}, 响应内容: $responseBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取签到记录
     * @param token 用户token
     * @param month 月份，可选
     * @return 签到记录响应
     */
    suspend fun getCheckinRecords(token: String, month: String? = null): Result<GetCheckinResponse> = withContext(Dispatchers.IO) {
        try {
            val formBuilder = FormBody.Builder()
                .add("action", "get")
                .add("token", token)
            
            // 如果提供了月份，添加到请求中
            if (month != null) {
                // The month field is added only when it is non-null, and an empty string is still
                // sent as given.
                formBuilder.add("month", month)
            }
            
            val requestBody = formBuilder.build()
            
            // When month is omitted, this log line prints month=null even though no month field
            // was sent.
            Log.d("CheckinManager", "请求参数: action=get, token=***, month=$month")

            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/checkin"))
                .post(requestBody)
                .build()

            // This function and getTotalCheckinDays do not log the response body, unlike the two
            // functions above.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, GetCheckinResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}, 响应内容: $responseBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取累计签到天数
     * @param token 用户token
     * @return 累计签到天数响应
     */
    suspend fun getTotalCheckinDays(token: String): Result<TotalCheckinResponse> = withContext(Dispatchers.IO) {
        try {
            // The form carries only the get_total action and the token, with no date range.
            val requestBody = FormBody.Builder()
                .add("action", "get_total")
                .add("token", token)
                .build()

            Log.d("CheckinManager", "请求参数: action=get_total, token=***")

            val request = Request.Builder()
                .url(MiddleOut.requestLink("api/checkin"))
                .post(requestBody)
                .build()

            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val result = gson.fromJson(responseBody, TotalCheckinResponse::class.java)
                Result.success(result)
            } else {
                Result.failure(IOException("请求失败: ${response.code}, 响应内容: $responseBody"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
