/*
 * Gives callers one object for the user profile. Reads, saves and single-field edits pass straight
 * to LocalUserManager, and avatar, background and profile requests pass straight to
 * NetworkUserManager with their arguments in the same order. It holds no data of its own, so each
 * property reads the stored preferences again on every access. Both inner managers are fetched
 * once, when this singleton is first built.
 */
package com.jaltaria.rcloud.profile.local

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.jaltaria.rcloud.profile.UserInfo
import com.jaltaria.rcloud.profile.cloud.NetworkUserManager
import java.io.File

/**
 * 统一用户管理器
 * 提供统一的接口来管理用户相关操作
 * 组合LocalUserManager和NetworkUserManager，为上层提供完整的用户管理功能
 */
class UserManager private constructor(private val context: Context) {
    
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: UserManager? = null

        /**
         * Uses the same double-checked locking as LocalUserManager. Only the application context
         * is stored, so the static field does not keep an Activity alive.
         */
        fun getInstance(context: Context): UserManager {
            return instance ?: synchronized(this) {
                instance ?: UserManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * The context here is already the application context, so both inner singletons receive it
     * even if this call is what creates them.
     */
    private val localUserManager = LocalUserManager.getInstance(context)
    private val networkUserManager = NetworkUserManager.getInstance(context)
    
    // ========== 代理LocalUserManager的方法 ==========
    
    // 基本信息属性
    fun getUserId(): String = localUserManager.getUserId()
    fun getUserToken(): String = localUserManager.getUserToken()
    val nickname: String get() = localUserManager.nickname
    val role: String get() = localUserManager.role
    val email: String get() = localUserManager.email
    
    // 状态信息属性
    fun isLoggedIn(): Boolean = localUserManager.isLoggedIn()
    
    // URL信息属性
    val avatar: String? get() = localUserManager.avatar
    /**
     * These values have already been passed through requestLink by LocalUserManager.
     */
    val background: String? get() = localUserManager.background
    
    // 默认歌单属性
    fun getDefaultFavoritePlaylist(): String = localUserManager.getDefaultFavoritePlaylist()
    fun getDefaultHistoryPlaylist(): String = localUserManager.getDefaultHistoryPlaylist()
    
    // 用户信息对象和JSON
    val userInfo: UserInfo? get() = localUserManager.getUserInfo()
    val userInfoJson: String? get() = localUserManager.userInfoJson
    /**
     * This is the bare parse, without the stored-key overrides that userInfo applies, so after
     * updateNickname the two properties can report different nicknames.
     */
    val userInfoFromJson: UserInfo? get() = localUserManager.getUserInfoFromJson()
    
    // 基本信息修改方法
    fun updateNickname(nickname: String) = localUserManager.updateNickname(nickname)
    fun updateAvatar(avatar: String) = localUserManager.updateAvatar(avatar)
    fun updateBackground(background: String) = localUserManager.updateBackground(background)
    /**
     * Each of these changes one stored key only and sends nothing to the server.
     */
    fun updateUserToken(userToken: String) = localUserManager.updateUserToken(userToken)
    
    // 保存方法
    fun saveUserInfo(
        userId: String,
        userToken: String,
        nickname: String,
        role: String,
        avatar: String? = null,
        background: String? = null
    ) = localUserManager.saveUserInfo(userId, userToken, nickname, role, avatar, background)
    
    // 清除和验证方法
    fun clearUserInfo() = localUserManager.clearUserInfo()
    fun isTokenValid(): Boolean = localUserManager.isTokenValid()
    
    // ========== 代理NetworkUserManager的方法 ==========
    
    fun uploadAvatar(
        file: File,
        userId: String? = null,
        owner: LifecycleOwner? = null,
        callback: ((Long, Long) -> Unit)? = null,
        listener: ((Result<String>) -> Unit)? = null
    ) = networkUserManager.uploadAvatar(file, userId, owner, callback, listener)
    
    /**
     * Takes the same parameters as uploadAvatar. The progress callback and result listener are
     * handed on unchanged, so NetworkUserManager decides when they run.
     */
    fun uploadBackground(
        file: File, 
        userId: String? = null,
        owner: LifecycleOwner? = null,
        callback: ((Long, Long) -> Unit)? = null,
        listener: ((Result<String>) -> Unit)? = null
    ) = networkUserManager.uploadBackground(file, userId, owner, callback, listener)
    
    /**
     * Returns whatever NetworkUserManager returns. This class does not store the fetched data
     * itself.
     */
    fun fetchUserInfoFromServer(
        userId: String? = null,
        owner: LifecycleOwner? = null,
        listener: ((Result<String>) -> Unit)? = null
    ) = networkUserManager.fetchUserInfoFromServer(userId, owner, listener)
}
