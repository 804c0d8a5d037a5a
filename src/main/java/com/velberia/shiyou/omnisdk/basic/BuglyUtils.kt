/*
 * Routes crash-report, user-data and log calls to the CrashReport and BuglyLog classes by name
 * through ReflectUtils, so the SDK runs without those classes present. Each public method gets a
 * handle from invokeBugly or invokeBuglyLog, then passes a method name and arguments to method. A
 * null handle skips the call. Nothing reaches Bugly until isBugly is set true, except putSDKInfo,
 * and every failure is swallowed and printed only in DEBUG_MODE.
 */
package com.velberia.shiyou.omnisdk.basic

import android.app.Application
import android.content.Context
import android.webkit.WebView
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.exception.DataEventException

/**
 *Bugly工具类，反射获取方法，完成上报崩溃等行为，如果用户没有接入Bugly的，不会影响到其它功能
 */
object BuglyUtils {

    /**
     * 标识是否集成了Bugly
     */
    var isBugly: Boolean = false

    /**
     * 进行Bugly异常捕获的初始化
     */
    fun initCrashReport(application: Application) {
        // runCatching catches any Throwable from the lookup or the call, such as a missing class
        // or a mismatched signature, so the caller never sees it; every wrapper below repeats this
        // pattern.
        runCatching {
            invokeBugly()?.method("initCrashReport", application)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    /**
     * 向Bugly上报自定义数据埋点（崩溃形式）
     */
    fun addDataEvent(logString: String) {
        runCatching {
            // The text travels inside a new DataEventException, so Bugly receives an exception
            // object rather than a plain string.
            invokeBugly()?.method(
                "postCatchedException",
                DataEventException(logString)
            )
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    //设置Bugly监控WebView异常
    fun setJavascriptMonitor(webView: WebView, autoInject: Boolean) {
        runCatching {
            invokeBugly()?.method("setJavascriptMonitor", webView, autoInject)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    //设置Bugly监听的用户标识
    fun setUserId(id: String) {
        runCatching {
            invokeBugly()?.method("setUserId", id)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    fun setUserSceneTag(context: Context, tag: Int) {
        runCatching {
            invokeBugly()?.method("setUserSceneTag", context, tag)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    // 不检查isBugly，始终尝试写入
    fun putSDKInfo(context: Context, key: String, value: String) {
        runCatching {
            invokeBugly(true)?.method("putUserData", context, key, value)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    fun logD(tag: String, log: String) {
        runCatching {
            invokeBuglyLog()?.method("d", tag, log)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    fun logE(tag: String, log: String){
        runCatching {
            invokeBuglyLog()?.method("e", tag, log)
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    //仅供自测使用
    internal fun testJavaCrash() {
        runCatching {
            invokeBugly()?.method("testJavaCrash")
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }
    }

    /**
     * Returns null while isBugly is false unless ignoreCheckBugly is true; otherwise looks up
     * CrashReport by name and calls newInstance, turning any Exception from either step into null.
     */
    private fun invokeBugly(ignoreCheckBugly: Boolean = false): ReflectUtils? {
        if (!isBugly && !ignoreCheckBugly) return null
        return try {
            ReflectUtils.reflect("com.tencent.bugly.crashreport.CrashReport")?.newInstance()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same lookup for BuglyLog but with no bypass flag, so logD and logE do nothing while isBugly
     * is false.
     */
    private fun invokeBuglyLog(): ReflectUtils? {
        if (!isBugly) return null
        return try {
            ReflectUtils.reflect("com.tencent.bugly.crashreport.BuglyLog")?.newInstance()
        } catch (e: Exception) {
            null
        }
    }
}
