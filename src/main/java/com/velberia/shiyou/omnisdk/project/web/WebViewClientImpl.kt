/*
 * Provides a WebView client that injects cookies for a URL when a page starts and again before
 * each navigation decision. It sends sms: links to an external activity and steps back from Safe
 * Browsing hits. It also detaches and destroys its WebView when the system kills the renderer, and
 * stops HTTP error callbacks from throwing. The Context launches intents, and the WebView is
 * compared against in renderer callbacks.
 */
package com.velberia.shiyou.omnisdk.project.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

import com.velberia.shiyou.omnisdk.basic.PlatformUtils
import com.velberia.shiyou.omnisdk.basic.showLongToast
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.project.utils.CookieUtils

/**
 * The webView given here must be the instance this client is set on, because onRenderProcessGone
 * only tears down a view equal to it.
 */
public open class WebViewClientImpl(val context: Context, val webView: WebView) : WebViewClientCompat() {

    private val tag = "WebViewClientImpl# "

    override fun onSafeBrowsingHit(
        view: WebView,
        request: WebResourceRequest,
        threatType: Int,
        callback: SafeBrowsingResponseCompat
    ) {
        super.onSafeBrowsingHit(view, request, threatType, callback)

        // The WebView must support the SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY
        // feature in order to interact with the SafeBrowsingResponseCompat API.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY)) {
            // backToSafety(true) leaves the flagged page and asks for the hit to be reported; with
            // an older WebView only the super behavior applies and no toast appears.
            callback.backToSafety(true)
            showLongToast("Unsafe web page blocked.", view)
        }
    }
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        // Below API 26 returning false keeps the system's default handling of a gone renderer.
        if (!PlatformUtils.is26OrHigher()) {
            return false
        }

        if (!detail!!.didCrash()) {
            // Renderer was killed because the system ran out of memory.
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $tag", "System killed the WebView rendering process " +
                        "to reclaim memory. Recreating...")
            }

            // A view other than the held webView is left in place, yet true is still returned.
            if (webView == view) { // find the crashed WebView
                (webView.parent as ViewGroup).removeView(webView)
                view?.destroy()
            }

            return true // The app continues executing.
        }

        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $tag", "The WebView rendering process crashed!")
        }

        // The rendering process crashed.
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "onPageStarted(...) called, " +
                    "url = ${url}")
        }

        if (url == null) {
            return
        }
        // Injecting here as well as in shouldOverrideUrlLoading covers loads that never reach that
        // override, such as a direct loadUrl.
        CookieUtils.injectCookies(url)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Any exception from the base handler is swallowed so an HTTP error never escapes this
        // callback; stack traces print only in debug builds.
        try {
            super.onReceivedHttpError(view, request, errorResponse)
        } catch (ee: java.lang.IllegalArgumentException) {
            if (DEBUG_MODE) {
                ee.printStackTrace()
            }
        } catch (e: Throwable) {
            if (DEBUG_MODE) {
                e.printStackTrace()
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "shouldOverrideUrlLoading(...) called, " +
                    "url = ${request.url}")
        }

        CookieUtils.injectCookies(request.url.toString())

        // Returning true stops the WebView from loading the sms: URI itself; all other URIs go to
        // the base implementation.
        if (handleUri(request.url)) {
            return true
        }

        return super.shouldOverrideUrlLoading(view, request)
    }

    private fun handleUri(uri: Uri): Boolean {
        // The scheme match ignores case, and a URI with no scheme compares unequal and falls
        // through to false.
        if (uri.scheme.equals("sms", true)) {
            startSafeActivity(context, Intent().apply {
                action = Intent.ACTION_SENDTO
                data = uri
            })
            return true
        }

        return false
    }

}
