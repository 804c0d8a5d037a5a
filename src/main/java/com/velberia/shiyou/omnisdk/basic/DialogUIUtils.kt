/*
 * Wraps the framework AlertDialog builder in one call for one-button dialogs.
 */
package com.velberia.shiyou.omnisdk.basic

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object DialogUIUtils {

    // 系统 AlertDialog(宿主 Activity 不一定是 AppCompat 主题), 只有一个确定按钮
    fun showDialog(
        context: Context,
        title: String,
        message: String,
        cancelable: Boolean = true,
        positive: (DialogInterface?, Int) -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { dialog, which -> positive(dialog, which) }
            .show()
    }
}
