/*
 * Tracks the device's connectivity through Android's ConnectivityManager and publishes it as two
 * state flows: one for connected or disconnected, one for transport type. init must run first. It
 * stores the manager, registers a callback for networks with internet capability, then fills both
 * flows from the active network. Until then, the capability queries find no manager and report
 * NONE, false or UNKNOWN. The callback rewrites the flows as networks appear, vanish or change,
 * while the query methods read the active network's capabilities afresh on each call. release
 * unregisters the callback and drops the manager.
 */
package com.jaltaria.rcloud.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 网络状态工具类
 */
object NetworkUtils {
    private const val TAG = "NetworkUtils"

    /**
     * Null before init and after release; every reader uses safe calls, so a missing manager leads
     * to null capabilities rather than a crash.
     */
    private var connectivityManager: ConnectivityManager? = null

    // 网络状态监听回调
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // 网络状态流
    private val _networkState = MutableStateFlow<NetworkState>(NetworkState.UNKNOWN)
    /**
     * Stays UNKNOWN until init or a callback writes it; collectors get this read-only view.
     */
    val networkState: StateFlow<NetworkState> = _networkState.asStateFlow()

    /**
     * 网络状态枚举
     */
    enum class NetworkState {
        CONNECTED, // 已连接
        DISCONNECTED, // 已断开
        UNKNOWN, // 未知
    }

    /**
     * 网络类型枚举
     */
    enum class NetworkType {
        NONE, // 无网络
        WIFI, // WiFi
        MOBILE, // 移动网络
        ETHERNET, // 以太网
        VPN, // VPN
        OTHER, // 其他类型
    }

    /**
     * 网络速度等级
     */
    enum class NetworkSpeedClass {
        VERY_SLOW, // 很慢
        SLOW, // 慢
        MEDIUM, // 中等
        FAST, // 快
        VERY_FAST, // 很快
        UNKNOWN, // 未知
    }

    /**
     * 初始化网络监听
     */
    fun init(context: Context) {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is registered before the snapshot below, and both write the same flows, so
        // whichever writes last decides the values.
        registerNetworkCallback()
        updateCurrentNetworkStatus()
    }

    /**
     * 注册网络状态监听回调
     */
    private fun registerNetworkCallback() {
        // Only networks that offer the INTERNET capability trigger the callbacks below.
        val networkRequest =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

        networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Marks CONNECTED without checking validation, whereas isConnected also needs
                    // VALIDATED, so the flow can read CONNECTED while isConnected returns false.
                    _networkState.value = NetworkState.CONNECTED
                    updateNetworkType()
                    Logger.d("NetworkUtils", "网络已连接: ${network.networkHandle}")
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    // During onLost the active network can still be the lost one, so it does not count.
                    val active = connectivityManager?.activeNetwork
                    // Example: Wi-Fi is lost while cellular is the active network, so active
                    // differs and the state stays CONNECTED; if active is null or is the lost
                    // network, it becomes DISCONNECTED.
                    _networkState.value =
                        if (active != null && active != network) NetworkState.CONNECTED else NetworkState.DISCONNECTED
                    // Asks for the active network, since another network may still be up.
                    updateNetworkType()
                    Logger.d("NetworkUtils", "网络已断开: ${network.networkHandle}")
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    // Capability changes refresh only the type flow, never the connected state.
                    updateNetworkType()
                }
            }

        // networkCallback was assigned just above, so the assertion holds; with no manager nothing
        // is registered.
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    /**
     * 更新当前网络状态
     */
    private fun updateCurrentNetworkStatus() {
        val isConnected = isConnected()
        // The seed uses the stricter validated check, unlike onAvailable.
        _networkState.value = if (isConnected) NetworkState.CONNECTED else NetworkState.DISCONNECTED
        updateNetworkType()
    }

    /**
     * 更新网络类型
     */
    private fun updateNetworkType() {
        // The type follows the system's active network, not the network passed to the callback
        // that triggered the update.
        _networkType.value = getCurrentNetworkType()
    }

    /**
     * 网络类型流
     */
    private val _networkType = MutableStateFlow<NetworkType>(NetworkType.NONE)
    val networkType: StateFlow<NetworkType> = _networkType.asStateFlow()

    /**
     * 获取当前网络类型
     */
    fun getCurrentNetworkType(): NetworkType {
        val network = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(network)

        // Check order settles overlaps: a network carrying both VPN and Wi-Fi transports reports
        // WIFI, because Wi-Fi is tested first.
        return when {
            capabilities == null -> NetworkType.NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
            else -> NetworkType.OTHER
        }
    }

    /**
     * 检查网络是否已连接
     */
    fun isConnected(): Boolean {
        val network = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(network)

        // Both INTERNET and VALIDATED are required, so a network the system has not yet validated
        // counts as disconnected.
        return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * 检查是否为WiFi网络
     */
    fun isWifiConnected(): Boolean {
        return getCurrentNetworkType() == NetworkType.WIFI
    }

    /**
     * 检查是否为移动网络
     */
    fun isMobileConnected(): Boolean {
        return getCurrentNetworkType() == NetworkType.MOBILE
    }

    /**
     * 检查是否为计费网络
     */
    fun isMeteredNetwork(): Boolean {
        val network = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(network)

        // With no capabilities the result is false, so having no network reads as not metered.
        return capabilities != null &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * 获取网络速度等级估算
     */
    fun getNetworkSpeedClass(): NetworkSpeedClass {
        val network = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(network)

        // The class is inferred only from transport and metering flags, with no measurement.
        // Unmetered Wi-Fi gives VERY_FAST, metered Wi-Fi with internet gives FAST, VPN or other
        // transports give UNKNOWN, and VERY_SLOW is never returned.
        return when {
            capabilities == null -> NetworkSpeedClass.UNKNOWN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    NetworkSpeedClass.VERY_FAST // 不计费的WiFi
                } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    NetworkSpeedClass.FAST // 正常WiFi连接
                } else {
                    NetworkSpeedClass.MEDIUM
                }
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                when {
                    // A cellular network flagged temporarily unmetered ranks FAST; otherwise
                    // internet capability alone gives MEDIUM.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED) -> NetworkSpeedClass.FAST

                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkSpeedClass.MEDIUM
                    else -> NetworkSpeedClass.SLOW
                }
            }
            // Reached only when neither Wi-Fi nor cellular transport is present.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                NetworkSpeedClass.VERY_FAST // 以太网通常很快
            }
            else -> NetworkSpeedClass.UNKNOWN
        }
    }

    /**
     * 获取当前网络类型名称
     */
    fun getNetworkName(): String {
        val networkType = getCurrentNetworkType()

        // The when is exhaustive over the enum, so adding a NetworkType without a branch stops
        // compilation.
        return when (networkType) {
            NetworkType.WIFI -> {
                "WiFi"
            }
            NetworkType.MOBILE -> "移动网络"
            NetworkType.ETHERNET -> "以太网"
            NetworkType.VPN -> "VPN"
            NetworkType.OTHER -> "其他网络"
            NetworkType.NONE -> "无网络"
        }
    }

    /**
     * 网络可用性检测（通过连接服务器的80端口）
     */
    suspend fun isNetworkAvailable(
        timeout: Int = 3000,
        hostname: String = "www.baidu.com",
    ): Boolean {
        // DNS failure, refusal or timeout all end in false after logging.
        return try {
            withContext(Dispatchers.IO) {
                // use closes the socket even when connect throws.
                Socket().use { socket ->
                    val socketAddress =
                        InetSocketAddress(
                            InetAddress.getByName(hostname),
                            80,
                        )
                    socket.connect(socketAddress, timeout)
                }
                true
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not turned into a false
            // result.
            throw e
        } catch (e: Exception) {
            Logger.e("NetworkUtils", "网络可用性检测失败: ${e.message}")
            false
        }
    }

    /**
     * 获取网络状态详细描述
     */
    fun getNetworkStatusDescription(): String {
        // The state comes from the flow as last written, while the type text, speed and metering
        // are read from the active network at call time.
        val state = _networkState.value
        val type = _networkType.value
        val speedClass = getNetworkSpeedClass()
        val isMetered = isMeteredNetwork()

        val stateStr = getStateName(state)
        val typeStr = getNetworkName()
        val speedStr = getSpeedClassName(speedClass)
        val meteredStr = if (isMetered) "是" else "否"

        return "网络状态: $stateStr, 网络类型: $typeStr, 速度等级: $speedStr, 计费网络: $meteredStr"
    }

    /**
     * 获取网络状态枚举的字符串名称
     */
    private fun getStateName(state: NetworkState): String {
        return when (state) {
            NetworkState.CONNECTED -> "已连接"
            NetworkState.DISCONNECTED -> "已断开"
            NetworkState.UNKNOWN -> "未知"
        }
    }

    /**
     * 获取网络速度等级枚举的字符串名称
     */
    private fun getSpeedClassName(nsc: NetworkSpeedClass): String {
        return when (nsc) {
            NetworkSpeedClass.VERY_SLOW -> "很慢"
            NetworkSpeedClass.SLOW -> "慢"
            NetworkSpeedClass.MEDIUM -> "中等"
            NetworkSpeedClass.FAST -> "快"
            NetworkSpeedClass.VERY_FAST -> "很快"
            NetworkSpeedClass.UNKNOWN -> "未知"
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Unregisters only if a callback was registered; the flows keep their last values
        // afterwards.
        networkCallback?.let {
            connectivityManager?.unregisterNetworkCallback(it)
        }
        networkCallback = null
        connectivityManager = null
    }
}
