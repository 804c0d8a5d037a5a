/*
 * Reports connectivity from the deprecated activeNetworkInfo, which needs the ACCESS_NETWORK_STATE
 * permission.
 */
package com.velberia.shiyou.omnisdk.basic

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * These are the values returned by getConnectedNetworkType; callers compare against them, not
     * raw numbers.
     */
    const val NETWORK_NONE = 0
    const val NETWORK_WIFI = 1
    const val NETWORK_MOBILE = 2
    const val NETWORK_OTHER = 3

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    // 当前连接的网络类型: 0 无网络, 1 WiFi, 2 移动网络, 3 其他
    @Suppress("DEPRECATION")
    fun getConnectedNetworkType(context: Context): Int {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return when {
            // A network that exists but is not connected counts as none.
            info == null || !info.isConnected -> NETWORK_NONE
            info.type == ConnectivityManager.TYPE_WIFI -> NETWORK_WIFI
            // Ethernet or VPN, for example, falls through to NETWORK_OTHER (3).
            info.type == ConnectivityManager.TYPE_MOBILE -> NETWORK_MOBILE
            else -> NETWORK_OTHER
        }
    }
}
