/*
 * Extends WebChromeClient for a host activity with two features: showing a page's fullscreen
 * custom view, such as fullscreen video, over the window's decor view, and serving HTML file
 * inputs through a system chooser activity. Showing a custom view saves the decor's system UI
 * visibility and switches the requested orientation to sensor. Hiding it restores both, using the
 * orientation read from the configuration at construction. A file request keeps WebView's callback
 * until the host forwards its onActivityResult here, and only request code 2001 is answered.
 */
package com.velberia.shiyou.omnisdk.project.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.startSafeActivityForResult

open class WebChromeClientImpl(private val activity: Activity) : WebChromeClient() {

    private val tag = "WebChromeClientImpl# "

    /**
     * Pending callback from WebView; each one is answered exactly once, with Uris or with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooseRequestCode = 2001


    private var originalSystemUiVisibility = 0
    /**
     * Captured at construction and applied back in onHideCustomView.
     */
    private var orientation: Int = activity.resources.configuration.orientation
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null


    override fun onHideCustomView() {
        super.onHideCustomView()
        (activity.window.decorView as FrameLayout).removeView(customView)
        customView = null
        activity.window.decorView.systemUiVisibility = originalSystemUiVisibility
        activity.requestedOrientation = orientation
        // Tells WebView the view is gone, then drops the callback so a second hide does not notify
        // it again.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }


    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        // A second show while one view is displayed hides the current view and does not display
        // the new one.
        if (customView != null) {
            onHideCustomView()
            return
        }
        customView = view
        // Saved before it is changed so onHideCustomView can restore it.
        originalSystemUiVisibility = activity.window.decorView.systemUiVisibility
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        customViewCallback = callback
        (activity.window.decorView as FrameLayout).addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Applied only while the custom view covers the window; onHideCustomView puts back
        // originalSystemUiVisibility.
        activity.window.decorView.systemUiVisibility = 3846
    }


    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "onShowFileChooser(...) called")
        // Any earlier request still pending is answered with null first, which cancels it in the
        // page.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = null
        this.filePathCallback = filePathCallback
        fileChooserParams?.let {

            try {
                activity.startSafeActivityForResult(it.createIntent(), fileChooseRequestCode)
                if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "picking file...")
                // Returning true tells WebView the callback will be answered later from
                // onActivityResult.
                return true
            } catch (e: Exception) {
                if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "e = " + e.localizedMessage)
                if (DEBUG_MODE) e.printStackTrace()
                // On launch failure the callback is dropped, and the base implementation decides
                // the result; it returns false, so WebView treats the request as unhandled.
                this.filePathCallback = null
            }

        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }


    /**
     * The host activity must forward its own onActivityResult here, because nothing else delivers
     * the chooser result.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag,
            "onActivityResult(...) called, requestCode = $requestCode , resultCode = $resultCode"
        )
        if (requestCode == fileChooseRequestCode) {
            // parseResult yields the chosen Uris, or null for a cancelled result, and the callback
            // is then cleared so it is answered only once.
            this.filePathCallback?.onReceiveValue(FileChooserParams.parseResult(resultCode, data))
            this.filePathCallback = null
        }

    }



}
