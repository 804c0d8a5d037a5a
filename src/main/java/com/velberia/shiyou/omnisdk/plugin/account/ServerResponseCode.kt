/*
 * Maps status codes from the account server to (code, message) pairs for error reporting. getError
 * uses only the code of the incoming pair. Known codes get a new pair, and all except 1004 get
 * their message from getErrorString. Unknown codes return the input unchanged. Each property is a
 * getter, so its message is looked up again on every access instead of being cached.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.basic.getErrorString
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil

/**
 * 服务端返回的状态码
 */
object ServerResponseCode {

    /**
     * 请求参数不完整
     */
    private val PARAMS_ERROR: Pair<Int, String> get() = Pair(1001, errorMessage(1001))

    /**
     * 认证失败
     */
    private val AUTH_FAILED: Pair<Int, String> get() = Pair(1002, errorMessage(1002))

    /**
     * 查询设备绑定次数超限
     */
    private val BIND_OVER_TIMES: Pair<Int, String> get() = Pair(1003, errorMessage(1003))

    /**
     * 设备未绑定【账号】
     */
    private val deviceNotBound: Pair<Int, String> get() = Pair(1004, "Not Bound")

    /**
     * 指定渠道未托管
     */
    private val CHANNEL_NO_HOSTING: Pair<Int, String> get() = Pair(1006, errorMessage(1006))


    /**
     * 设备已绑定另外一个账号
     */
    private val deviceAlreadyBoundError: Pair<Int, String> get() = Pair(1007, errorMessage(1007))


    /**
     * KAuth未知异常
     */
    private val KAUTH_UNKNOWN_ERROR: Pair<Int, String> get() = Pair(2038, errorMessage(2038))

    /**
     * 非国内平台时，状态码 -4 视为AccessToken错误
     */
    val accessTokenError: Pair<Int, String> get() = Pair(-4, errorMessage(4))

    /**
     * KOPService未知异常
     */
    private val KOPSDK_UNKNOWN_ERROR: Pair<Int, String> get() = Pair(3004, errorMessage(3004))

    /**
     * 获取错误信息
     */
    fun getError(error: Pair<Int, String>): Pair<Int, String> {
        // The caller's message is thrown away for known codes: (1002, "x") becomes (1002,
        // errorMessage(1002)), while (9999, "x") comes back unchanged.
        return when (error.first) {
            1001 -> PARAMS_ERROR
            1002 -> AUTH_FAILED
            1003 -> BIND_OVER_TIMES
            1004 -> deviceNotBound
            1006 -> CHANNEL_NO_HOSTING
            1007 -> deviceAlreadyBoundError
            2038 -> KAUTH_UNKNOWN_ERROR
            -4 -> {
                // On the CN platform the input pair is kept. Elsewhere it becomes
                // accessTokenError, which keeps code -4 but takes its message from code 4.
                if (ConfigUtil.isCnPlatform) error else accessTokenError
            }
            3004 -> KOPSDK_UNKNOWN_ERROR
            else -> error
        }
    }

    private fun errorMessage(code: Int): String {
        return getErrorString(code, "omni_sg_account_server_error")
    }

}
