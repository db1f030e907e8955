/*
 * Keeps the signed-in user's profile in one private SharedPreferences file and reads it back as
 * plain values or as a UserInfo. A server response passed to saveUserInfoJson fills most keys and
 * keeps the raw text. saveUserInfo and the single-key update methods overwrite individual keys
 * after that. Every getter reads the file on each access, so callers see writes from any method
 * here without refreshing. getUserInfo builds the full object: it checks the login flag, parses
 * the saved JSON and lays the separately stored keys over it.
 */
package com.jaltaria.rcloud.profile.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.jaltaria.rcloud.profile.UserInfo
import com.jaltaria.rcloud.service.MiddleOut
import org.json.JSONObject

/**
 * 本地用户管理器
 * 统一管理本地用户数据存储和操作
 * 使用SharedPreferences存储数据
 */
class LocalUserManager private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var instance: LocalUserManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside the lock stops two racing threads from building two
         * managers. Only the application context is kept, so a passed Activity is not held for the
         * life of the process.
         */
        fun getInstance(context: Context): LocalUserManager {
            return instance ?: synchronized(this) {
                instance ?: LocalUserManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * Every key below lives in this one file, which is why clearUserInfo can wipe them all with a
     * single call.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)

    // 基本信息
    fun getUserId(): String = prefs.getString("user_id", "") ?: ""
    /**
     * getString returns a nullable type, so the elvis keeps these getters non-null. A missing key
     * reads as an empty string, and the Int getters below read it as 0.
     */
    fun getUserToken(): String = prefs.getString("user_token", "") ?: ""
    val nickname: String get() = prefs.getString("nickname", "") ?: ""
    val role: String get() = prefs.getString("role", "") ?: ""
    val email: String get() = prefs.getString("email", "") ?: ""
    val level: Int get() = prefs.getInt("level", 0)
    
    // 状态信息
    fun isLoggedIn(): Boolean = prefs.getBoolean("is_logged_in", false)
    
    // URL信息
    val avatar: String? get() = prefs.getString("avatar", null)?.let { MiddleOut.requestLink(it) }
    /**
     * The raw stored value is passed through requestLink again on every read. A missing key stays
     * null and requestLink is not called.
     */
    val background: String? get() = prefs.getString("background", null)?.let { MiddleOut.requestLink(it) }
    
    // 签到信息
    val todayCheckedIn: Boolean get() = prefs.getBoolean("today_checked_in", false)
    /**
     * The check-in values are written only by updateTodayCheckedIn and updateCheckinDays;
     * saveUserInfoJson leaves them as they were.
     */
    val checkinDays: Int get() = prefs.getInt("checkin_days", 0)
    
    // 时间信息
    val createdAt: String get() = prefs.getString("created_at", "") ?: ""
    
    // 默认歌单信息
    fun getDefaultFavoritePlaylist(): String = prefs.getString("default_favorite_playlist", "") ?: ""
    fun getDefaultHistoryPlaylist(): String = prefs.getString("default_history_playlist", "") ?: ""
    
    // 统计信息
    val leliPower: Int get() = prefs.getInt("leli_power", 0)
    val listenDuration: Int get() = prefs.getInt("listen_duration", 0)
    
    // 关注信息
    val userFollowCount: Int get() = prefs.getInt("follow_count", 0)
    val userFansCount: Int get() = prefs.getInt("fans_count", 0)
    
    // 用户信息JSON数据
    val userInfoJson: String? get() = prefs.getString("user_info_json", null)
    
    /**
     * 获取完整的用户信息对象
     */
    fun getUserInfo(): UserInfo? {
        // Returns null unless is_logged_in is set. The saved JSON gives the user, and the separate
        // keys, which the update methods write, give the token, nickname and pictures; without a
        // readable JSON the keys give all of it.
        return if (isLoggedIn()) {
            // 优先从JSON数据解析
            getUserInfoFromJson()?.copy(userToken = getUserToken(), nickname = nickname, avatar = avatar, background = background) ?: UserInfo(
                userId = getUserId(),
                userToken = getUserToken(),
                nickname = nickname,
                role = role,
                avatar = avatar,
                background = background
            )
        } else {
            null
        }
    }
    
    /**
     * 从保存的JSON数据获取用户信息
     */
    fun getUserInfoFromJson(): UserInfo? {
        // With no saved JSON there is nothing to parse, so this returns null before anything is
        // logged.
        val jsonString = userInfoJson ?: return null
        
        return try {
            // JSONObject throws on malformed text, and getInt, getString and getJSONObject throw
            // when a key is missing, so any of these cases ends in the catch below.
            val jsonObject = JSONObject(jsonString)
            // Only a top-level status of 200 counts. Any other status gives null, and getUserInfo
            // then builds the user from the separate keys.
            if (jsonObject.getInt("status") == 200) {
                val daten = jsonObject.getJSONObject("daten")
                // optString with a null fallback gives null for a missing key, so requestLink
                // runs only when an avatar or background was sent.
                UserInfo(
                    userId = daten.getString("user_id"),
                    userToken = daten.getString("user_token"),
                    nickname = daten.getString("nickname"),
                    role = daten.getString("role"),
                    avatar = daten.optString("avatar", null)?.let { MiddleOut.requestLink(it) },
                    background = daten.optString("background", null)?.let { MiddleOut.requestLink(it) }
                )
            } else null
        } catch (e: Exception) {
            // Parse errors are logged and turned into null rather than thrown, which lets
            // getUserInfo fall back to the single keys.
            Log.e("LocalUserManager", "解析保存的用户信息JSON失败", e)
            null
        }
    }
    
    /**
     * 保存用户信息JSON数据
     */
    fun saveUserInfoJson(json: String) {
        // Takes the same response shape that getUserInfoFromJson reads: status 200 wrapping a
        // daten object. With any other status nothing is stored and nothing is logged.
        try {
            val jsonObject = JSONObject(json)
            if (jsonObject.getInt("status") == 200) {
                val daten = jsonObject.getJSONObject("daten")
                // The editor holds every put until apply runs at the end. If a required field such
                // as level or default_playlists is missing, the exception skips apply, and none of
                // these values are stored.
                prefs.edit().apply {
                    // 保存所有用户信息字段
                    putString("user_id", daten.getString("user_id"))
                    putString("user_token", daten.getString("user_token"))
                    putString("nickname", daten.getString("nickname"))
                    putString("role", daten.getString("role"))
                    // putString with null removes the key, so a response without an avatar or
                    // background also clears any picture saved earlier.
                    putString("avatar", daten.optString("avatar", null))
                    putString("background", daten.optString("background", null))
                    putString("email", daten.optString("email", ""))
                    putInt("level", daten.getInt("level"))
                    // This is the status field inside daten, not the top-level 200 checked above.
                    putInt("status", daten.getInt("status"))
                    putString("login_type", daten.optString("login_type", ""))
                    putString("created_at", daten.optString("created_at", ""))
                    putString("last_login_at", daten.optString("last_login_at", ""))
                    putBoolean("is_logged_in", true)
                    
                    // 保存默认歌单信息
                    val defaultPlaylists = daten.getJSONObject("default_playlists")
                    // A missing favorite or history id is saved as an empty string, and the
                    // playlist getters then return that string.
                    putString("default_favorite_playlist", defaultPlaylists.optString("favorite", ""))
                    putString("default_history_playlist", defaultPlaylists.optString("history", ""))
                    
                    // 保存统计信息
                    putInt("collected_playlists", daten.optInt("collected_playlists", 0))
                    putInt("like_songs", daten.optInt("like_songs", 0))
                    putInt("created_playlists", daten.optInt("created_playlists", 0))
                    // These counts replace whatever updateListenDuration or updateLeliPower wrote
                    // earlier. An absent count becomes 0 instead of keeping the old value.
                    putInt("listen_duration", daten.optInt("listen_duration", 0))
                    putInt("listened_songs", daten.optInt("listened_songs", 0))
                    putInt("follow_count", daten.optInt("follow_count", 0))
                    putInt("fans_count", daten.optInt("fans_count", 0))
                    putInt("leli_power", daten.optInt("leli_power", 0))
                    
                    // 保存完整的JSON数据
                    putString("user_info_json", json)
                    // The raw response was stored under user_info_json just before this, so
                    // getUserInfoFromJson later parses exactly this text. apply updates memory at
                    // once and writes to disk in the background.
                    apply()
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, so callers get no signal that nothing was saved.
            Log.e("LocalUserManager", "保存用户信息JSON数据失败", e)
        }
    }

    
    /**
     * 保存用户信息
     * @param userId 用户ID
     * @param userToken 用户令牌
     * @param nickname 用户昵称
     * @param role 用户角色
     * @param avatar 用户头像链接
     * @param background 用户背景图链接
     */
    fun saveUserInfo(
        userId: String,
        userToken: String,
        nickname: String,
        role: String,
        avatar: String? = null,
        background: String? = null
    ) {
        // Writes only these six keys and the login flag and leaves user_info_json as it is. If an
        // earlier response is still saved, getUserInfo keeps taking userId and role from it, while
        // the token, nickname and pictures come from here. A null avatar or background removes the
        // stored key.
        prefs.edit().apply {
            putString("user_id", userId)
            putString("user_token", userToken)
            putString("nickname", nickname)
            putString("role", role)
            putString("avatar", avatar)
            putString("background", background)
            putBoolean("is_logged_in", true)
            apply()
        }
    }
    
    /**
     * 更新用户昵称
     */
    fun updateNickname(nickname: String) {
        // Each update writes one key with apply and leaves the saved JSON unchanged. getUserInfo
        // reads nickname, token, avatar and background from these keys, so the new value still
        // shows there.
        prefs.edit().putString("nickname", nickname).apply()
    }
    
    /**
     * 更新用户头像
     */
    fun updateAvatar(avatar: String) {
        prefs.edit().putString("avatar", avatar).apply()
    }
    
    /**
     * 更新用户背景图
     */
    fun updateBackground(background: String) {
        prefs.edit().putString("background", background).apply()
    }
    
    /**
     * 更新用户令牌
     */
    fun updateUserToken(userToken: String) {
        prefs.edit().putString("user_token", userToken).apply()
    }
    
    /**
     * 更新今日签到状态
     */
    fun updateTodayCheckedIn(checkedIn: Boolean) {
        // Apart from this method, only clearUserInfo changes the check-in flag.
        prefs.edit().putBoolean("today_checked_in", checkedIn).apply()
    }
    
    /**
     * 更新签到天数
     */
    fun updateCheckinDays(days: Int) {
        prefs.edit().putInt("checkin_days", days).apply()
    }
    
    /**
     * 更新累计力量
     */
    fun updateLeliPower(power: Int) {
        // A later saveUserInfoJson overwrites this with the server's count, or with 0 if the count
        // is missing.
        prefs.edit().putInt("leli_power", power).apply()
    }
    
    /**
     * 更新收听时长
     */
    fun updateListenDuration(duration: Int) {
        prefs.edit().putInt("listen_duration", duration).apply()
    }
    
    /**
     * 清除所有用户信息
     */
    fun clearUserInfo() {
        // Removes every key, including the login flag, playlist ids and check-in values. After
        // this, isLoggedIn is false and getUserInfo returns null until the next save.
        prefs.edit().clear().apply()
    }
    
    /**
     * 检查用户令牌是否有效
     */
    fun isTokenValid(): Boolean {
        // Only checks that some token is stored; an empty string and a missing key both give
        // false. Expiry and server acceptance are not checked.
        val userToken = prefs.getString("user_token", "")
        return !userToken.isNullOrEmpty()
    }
}
