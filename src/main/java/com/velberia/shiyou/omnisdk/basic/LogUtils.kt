/*
 * Wraps android.util.Log with a fixed tag prefix; DEBUG_MODE is read on each call, so switching it
 * takes effect at once.
 */
package com.velberia.shiyou.omnisdk.basic

import android.util.Log
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE

// 日志工具: 仅在 DEBUG_MODE 下输出
object LogUtils {

    private const val PREFIX = "OmniSDK=> "

    /**
     * Uses the tag "LogUtils", giving "OmniSDK=> LogUtils".
     */
    fun v(msg: String) = v("LogUtils", msg)

    fun v(tag: String, msg: String) { if (DEBUG_MODE) Log.v(PREFIX + tag, msg) }

    fun d(tag: String, msg: String) { if (DEBUG_MODE) Log.d(PREFIX + tag, msg) }

    fun i(tag: String, msg: String) { if (DEBUG_MODE) Log.i(PREFIX + tag, msg) }

    fun w(tag: String, msg: String) { if (DEBUG_MODE) Log.w(PREFIX + tag, msg) }

    fun e(tag: String, msg: String) { if (DEBUG_MODE) Log.e(PREFIX + tag, msg) }

    // 懒加载形式: 非调试模式下不构建消息
    fun d(tag: String, msg: () -> String) { if (DEBUG_MODE) d(tag, msg()) }

    /**
     * The lambda runs only in debug mode, so building the message costs nothing otherwise.
     */
    fun w(tag: String, msg: () -> String) { if (DEBUG_MODE) w(tag, msg()) }

    fun e(tag: String, msg: () -> String) { if (DEBUG_MODE) e(tag, msg()) }

    /**
     * Stack traces go to standard error, not to the prefixed tag.
     */
    fun printStackTrace(t: Throwable) { if (DEBUG_MODE) t.printStackTrace() }

    /**
     * The log* names are aliases for d, i, w and e.
     */
    fun logDebug(tag: String, msg: String) = d(tag, msg)

    fun logInfo(tag: String, msg: String) = i(tag, msg)

    fun logWarn(tag: String, msg: String) = w(tag, msg)

    fun logError(tag: String, msg: String) = e(tag, msg)
}
