package com.velberia.shiyou.omnisdk.project.ui

import android.webkit.WebView

import com.velberia.shiyou.omnisdk.project.web.WebChromeClientImpl

class ActivityWebChromeClient(private val browserActivity: BrowserActivity) : WebChromeClientImpl(browserActivity) {


    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        browserActivity.progressBar.run {
            if (newProgress == 100) {
                progress = 0
            } else {
                progress = newProgress
            }
        }
    }
}
