/*
 * Older JavaScript method names kept callable from web pages; each needs the annotation to be
 * reachable from JavaScript.
 */
package com.velberia.shiyou.omnisdk.project.interfaces

import android.webkit.JavascriptInterface

/**
 * 旧版网页使用的 JS 方法名
 */
interface IJSDeprecated {

    @JavascriptInterface
    fun webClose()

    @JavascriptInterface
    fun getSGAppInfo(): String

    @JavascriptInterface
    fun getCpCustomParams(): String
}
