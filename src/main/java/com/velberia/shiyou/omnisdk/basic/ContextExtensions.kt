/*
 * Null-tolerant Context helpers: toasts skip null contexts, while activity launches and Intent
 * extra reads catch failures and log them or fall back to defaults.
 */
package com.velberia.shiyou.omnisdk.basic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

fun Context?.checkNotNull(): Boolean = this != null

fun showLongToast(msg: String, context: Context?) {
    context?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
}

fun showLongToast(msg: String, view: View?) = showLongToast(msg, view?.context)

fun String.showShortToast(context: Context?) {
    context?.let { Toast.makeText(it, this, Toast.LENGTH_SHORT).show() }
}

// 启动失败(如 ActivityNotFoundException、SecurityException)只记录日志
fun Context.startSafeActivity(intent: Intent) {
    try {
        // A non-Activity context has no task to start in, so NEW_TASK is added; this changes the
        // caller's Intent.
        if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        LogUtils.printStackTrace(e)
    }
}

/**
 * Both forms compile to startSafeActivity(Context, Intent) on the JVM, so this one needs its own
 * JvmName.
 */
@JvmName("startSafeActivityOf") fun startSafeActivity(context: Context, intent: Intent) = context.startSafeActivity(intent)

fun Activity.startSafeActivityForResult(intent: Intent, requestCode: Int) {
    try {
        startActivityForResult(intent, requestCode)
    } catch (e: Exception) {
        LogUtils.printStackTrace(e)
    }
}

// 读取 extra 时的反序列化异常(如 BadParcelableException)返回默认值
fun Intent.getSafeBundleExtra(key: String): Bundle? = runCatching { getBundleExtra(key) }.getOrNull()

fun Intent.getSafeIntExtra(key: String, def: Int): Int = runCatching { getIntExtra(key, def) }.getOrDefault(def)

/**
 * A missing key, a null value and a failed read all give "".
 */
fun Intent.getSafeStringExtra(key: String): String = runCatching { getStringExtra(key) }.getOrNull() ?: ""
