/*
 * Opens a URL carried in an Intent, either in a custom tab or in BrowserActivity, depending on the
 * settings parsed from that Intent.
 */
package com.velberia.shiyou.omnisdk.project.utils

import android.content.Context
import android.content.Intent
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.checkNotNull
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.project.BrowserConfigData
import com.velberia.shiyou.omnisdk.project.ui.BrowserActivity
import com.velberia.shiyou.omnisdk.project.ui.CustomTabsBrowser

object BrowserUtils {
    private const val TAG = "BrowserUtils# "

    fun startBrowser(context: Context, intent: Intent) {

        if (!context.checkNotNull()) return

        // BrowserConfigData.parse splits the Intent into its URL and an options object whose
        // defaultBrowser flag picks the route.
        val (url, params) = BrowserConfigData.parse(intent)

        LogUtils.d(TAG) {
            "startBrowser [ url = $url , $params ]"
        }
        if (url.isBlank()) return
        if (params.defaultBrowser) CustomTabsBrowser(context, intent).open()
        else {
            // The same Intent is retargeted, so its extras reach BrowserActivity.
            intent.setClass(context, BrowserActivity::class.java)
            context.startSafeActivity(intent)
        }
    }
}
