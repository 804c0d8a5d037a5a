package com.velberia.shiyou.omnisdk.project.ui

import android.content.Context
import android.webkit.WebView

import com.velberia.shiyou.omnisdk.project.web.WebViewClientImpl

// 内置浏览器的WebView，使用自己的WebViewClient
class ActivityWebViewClient(context: Context, webview: WebView) : WebViewClientImpl(context, webview)
