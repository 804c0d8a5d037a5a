/*
 * Small project-level helpers: a main-process check used before initialising, a privacy-agreement
 * gate around a startup block, the first-installed SDK version kept in shared preferences under
 * one key, and parsing of share JSON into a platform string and a ShareParam.
 */
package com.velberia.shiyou.omnisdk.project

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.google.gson.Gson
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.core.getOmniPrivacyContent
import com.velberia.shiyou.omnisdk.core.isShowedPrivacyAgreement
import com.velberia.shiyou.omnisdk.project.ui.PrivacyDialogView
import org.json.JSONObject

private const val KEY_FIRST_INSTALLED = "omni_first_installed_sdk_version"

/**
 * 只在应用主进程初始化：进程名与包名相同，或查不到进程名时
 */
fun Context?.canInit(): Boolean {
    if (this == null) return false
    val pid = Process.myPid()
    // When the activity service, the process list or this pid's entry is unavailable, the function
    // returns true; a secondary process named like pkg:remote differs from the package name pkg
    // and returns false.
    val processName = (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
        ?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: return true
    return processName == packageName
}

/**
 * 有隐私协议内容且用户尚未同意时先弹出隐私协议，同意后执行 block；否则直接执行 block
 */
fun Activity.showPrivacyAgreement(block: () -> Unit) {
    if (SharePreferenceUtils.getOmniPrivacyContent(this).isNotEmpty()
        && !SharePreferenceUtils.isShowedPrivacyAgreement(this)
    ) {
        // block is handed to the dialog and not run here, so whether it runs is up to the dialog.
        PrivacyDialogView(this, block).show()
    } else {
        block()
    }
}

/**
 * 首次安装时的 SDK 版本
 */
fun SharePreferenceUtils.getFirstInstalled(): String = getString(KEY_FIRST_INSTALLED, "")

fun SharePreferenceUtils.setFirstInstalled(value: String) = putString(KEY_FIRST_INSTALLED, value)

/**
 * 分享参数 JSON：platform 为逗号分隔的平台名，其余字段即 ShareParam；解析失败时平台为空
 */
@JvmName("toPlatformAndShareParamOf")
fun toPlatformAndShareParam(json: String): Pair<String, ShareParam> = try {
    // The same JSON is read twice, by org.json for the platform field and by Gson for the
    // ShareParam fields; a missing platform gives an empty string, and a null from Gson is
    // replaced by a default ShareParam.
    JSONObject(json).optString("platform") to (Gson().fromJson(json, ShareParam::class.java) ?: ShareParam())
} catch (e: Exception) {
    if (DEBUG_MODE) e.printStackTrace()
    "" to ShareParam()
}

fun String.toPlatformAndShareParam(): Pair<String, ShareParam> = toPlatformAndShareParam(this)
