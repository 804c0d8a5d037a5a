/*
 * Exposes methods to JavaScript in a BrowserActivity's WebView, under the name held in
 * JS_INTERFACE_NAME. Page scripts can read network, device, channel and CP parameters, copy text,
 * drive navigation, open intents and call into a native library through OmniWebJni. Methods that
 * touch the activity read it through mActivity, so they do nothing or return a default once it is
 * gone or finishing. Bridge methods arrive on a WebView worker thread, so orientation and share
 * work is posted to the main thread with MainScope. The deprecated IJSDeprecated entry points
 * forward to their current counterparts.
 */
package com.velberia.shiyou.omnisdk.project.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import com.velberia.shiyou.omnisdk.basic.NetworkUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.getDeviceId
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.project.interfaces.IJS
import com.velberia.shiyou.omnisdk.project.interfaces.IJSDeprecated
import com.velberia.shiyou.omnisdk.project.ui.BrowserActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference

class JSImpl(activity: BrowserActivity) : IJS, IJSDeprecated {

    companion object {
        private const val tag = "JSImpl# "

        // javascript call this one name
        const val JS_INTERFACE_NAME = "syAndroid"


        /**
         * Shared by every instance through the companion object; callNativeMethod overwrites it
         * with each call's library name before invoking OmniWebJni, so the last caller's value is
         * what remains.
         */
        @JvmField
        var JNI_SO_NAME = ""
    }

    /**
     * A weak reference lets the activity be collected even while this object is still registered
     * with the WebView.
     */
    private val mActivityReference: WeakReference<BrowserActivity> = WeakReference(activity)
    /**
     * Re-evaluated on every access: yields null when the activity has been collected or
     * isFinishing is true, so callers use ?. and fall back to defaults.
     */
    private val mActivity: BrowserActivity?
        get() = if (mActivityReference.get() != null && !mActivityReference.get()!!.isFinishing) {
            mActivityReference.get()
        } else {
            null
        }


    @JavascriptInterface
    override fun getConnectedNetworkType(): Int {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "getActiveNetworkType() called")
        // Returns 0 when no live activity is available.
        return mActivity?.let { NetworkUtils.getConnectedNetworkType(it.applicationContext) } ?: 0
    }


    @JavascriptInterface
    override fun getDeviceInfo(): String {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "getDeviceInfo() called")
        // Needs no activity; the device id from preferences is serialized as a one-key JSON object
        // such as {"deviceId": "<id>"}.
        return mapOf("deviceId" to SharePreferenceUtils.getDeviceId()).toJson()
    }


    @JavascriptInterface
    override fun getChannelParams(): String {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "getChannelParams() called")
        return mapOf("OmniAppId" to SDKInfo.omniAppId, "OmniChannelId" to SDKInfo.omniChannelId).toJson()
    }


    @JavascriptInterface
    override fun getCpParams(): String {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "getCpParams() called")
        // Returns an empty string rather than null when the activity is gone, so the JavaScript
        // side always receives a String.
        return mActivity?.getCpParams() ?: ""
    }


    @JavascriptInterface
    override fun toCopy(content: String): Boolean {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "toCopy() called, content : $content")
        // Because let is inline, the return true below exits toCopy itself; false after the catch
        // is reached only when setting the clip throws, and the outer ?: false covers a missing
        // activity.
        return mActivity?.let {
            try {
                val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("omni-copy", content)
                clipboard.setPrimaryClip(clip)
                return true
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
            }
            false
        } ?: false
    }


    @JavascriptInterface
    override fun goBack() {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "goBack() called")
        mActivity?.goBack()
    }


    @JavascriptInterface
    override fun goForward() {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "goForward() called")
        mActivity?.goForward()
    }


    @JavascriptInterface
    override fun refresh() {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "refresh() called")
        mActivity?.refresh()
    }


    @JavascriptInterface
    override fun closeWeb() {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "closeWeb() called")
        mActivity?.closeWeb()
    }


    @JavascriptInterface
    override fun setOrientation(orientation: Int) {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "setOrientation(...) called, orientation : $orientation")
        // The activity is re-read when the coroutine runs on the main thread, so it may have gone
        // by then and the call is skipped.
        MainScope().launch { mActivity?.setOrientation(orientation) }
    }


    @JavascriptInterface
    override fun share(shareParams: String): Boolean {
        MainScope().launch {
            if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "share(...) called, shareParams : $shareParams")
            mActivity?.share(shareParams)
        }
        // Returns true as soon as the share is queued, before it runs and whether or not the
        // activity still exists.
        return true
    }




    @JavascriptInterface
    override fun callNativeMethod(libraryName: String, methodName: String, methodSignature: String, methodParam: String): String {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag,
            "callNativeMethod(...) called, [ $libraryName , $methodName , $methodSignature , $methodParam ]"
        )
        // Stays empty when the call fails: both Exception and Error are caught, so any failure
        // reaches JavaScript only as an empty string.
        var result = ""
        // Written before the call, and because the field is static, every instance sees this
        // library name afterwards.
        JNI_SO_NAME = libraryName
        try {
            result = OmniWebJni.call(methodName, methodSignature, methodParam)
        } catch (e: java.lang.Exception) {
            if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "exception : " + e.localizedMessage)
            if (DEBUG_MODE) e.printStackTrace()
        } catch (e: java.lang.Error) {
            if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "error : " + e.localizedMessage)
            if (DEBUG_MODE) e.printStackTrace()
        }
        return result
    }



    @JavascriptInterface
    override fun startActivity(strJson: String) {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "startActivity(...) called, strJson : $strJson")
        mActivity?.let { activity ->
            try {
                // Expects JSON like {"intent": "<uri>"}; a missing key or an unparsable URI throws
                // and is logged in debug builds only.
                val data = JSONObject(strJson)
                val intentStr = data.getString("intent")
                val intent = Intent.parseUri(intentStr, 0)
                // The parsed component and selector are cleared, so the intent resolves only
                // through its action, data and categories, with BROWSABLE added to the categories.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                activity.startSafeActivity(intent)
            } catch (ex: Throwable) {
                if (DEBUG_MODE) Log.i("OmniSDK=> " + tag, "startActivity failed: " + ex.message)
            }
        }
    }

//    -------- deprecated --------

    @JavascriptInterface
    override fun webClose() {
        // Each deprecated name forwards to its current method, so logging and fallbacks come from
        // there.
        closeWeb()
    }

    @JavascriptInterface
    override fun getSGAppInfo(): String {
        return getChannelParams()
    }


    @JavascriptInterface
    override fun getCpCustomParams(): String {
        return getCpParams()
    }

}
