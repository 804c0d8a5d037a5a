/*
 * Methods a WebView page can call once an implementation is added as a JavaScript interface; on
 * current Android versions only methods carrying the annotation are exposed to JavaScript. They
 * cover device and parameter queries, page navigation and orientation, sharing, calling a native
 * library method and starting an activity from JSON.
 */
package com.velberia.shiyou.omnisdk.project.interfaces

import android.webkit.JavascriptInterface

/**
 * 网页通过 JS 调用的原生方法
 */
interface IJS {

    @JavascriptInterface
    fun getConnectedNetworkType(): Int

    @JavascriptInterface
    fun getDeviceInfo(): String

    @JavascriptInterface
    fun getChannelParams(): String

    @JavascriptInterface
    fun getCpParams(): String

    @JavascriptInterface
    fun toCopy(content: String): Boolean

    @JavascriptInterface
    fun goBack()

    @JavascriptInterface
    fun goForward()

    @JavascriptInterface
    fun refresh()

    @JavascriptInterface
    fun closeWeb()

    @JavascriptInterface
    fun setOrientation(orientation: Int)

    @JavascriptInterface
    fun share(shareParams: String): Boolean

    @JavascriptInterface
    fun callNativeMethod(libraryName: String, methodName: String, methodSignature: String, methodParam: String): String

    @JavascriptInterface
    fun startActivity(strJson: String)
}
