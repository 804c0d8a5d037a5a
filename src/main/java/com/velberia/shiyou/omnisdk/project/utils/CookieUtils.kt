/*
 * Writes the signed-in account's identifiers as cookies into the WebView CookieManager, but only
 * for URLs whose host matches a fixed domain list. injectCookies checks the URL and expires the
 * old values on every listed domain. It then sets fresh values on the URL's host and flushes the
 * store on a background coroutine. Nothing is written when the URL is blank or its host falls
 * outside the list.
 */
package com.velberia.shiyou.omnisdk.project.utils

import android.net.Uri
import android.webkit.CookieManager
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.TimeUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.toMap
import com.velberia.shiyou.omnisdk.project.manager.AccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CookieUtils {
    private const val TAG = "CookieUtils# "
    /**
     * An expiry long in the past, so setting a cookie with it makes the store drop that cookie.
     */
    private const val EXPIRES_TIME = "Mon, 17 Oct 1970 10:47:11 UTC;"

    private val domains = listOf(
        "gamestudio.example",
        "gamestudio-kr.example",
        "gamestudiogames.example",
        "gamestudios-kr.example",
        "gamestudios.example"
    )

    /**
     * Three hours ahead: 60 * 60 * 1000 * 3 = 10,800,000 ms added to the current time, then
     * formatted by TimeUtils.timeToUTC.
     */
    private fun getCookieExpireTime() =
        TimeUtils.timeToUTC(System.currentTimeMillis() + (60 * 60 * 1000) * 3)

    fun injectCookies(url: String) {
        if (url.isBlank()) {
            LogUtils.e(TAG) {
                "Url is empty"
            }
            return
        }

        val host = getHost(url)

        if (!isInWhiteList(host)) {
            LogUtils.w(TAG) {
                "Url is not in the white list"
            }
            return
        }

        try {
            LogUtils.d(TAG) {
                "inject start, host = $host"
            }
            val cookieManager = CookieManager.getInstance()

            // 注入前先把可以注入的域名下的原始 Cookie 统一清理
            clearCookies(cookieManager)

            // 设置新的 Cookie
            for (cookieValue in getCookies(host, getCookieExpireTime())) {
                LogUtils.d(TAG) {
                    "cookieName = ${cookieValue.substringBefore('=')}"
                }
                cookieManager.setCookie(host, cookieValue)
            }

            //保证 cookie 信息能同步写入
            CoroutineScope(Dispatchers.IO).launch {
                cookieManager.flush()
            }

        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    private fun getCookies(host: String, expireTime: String): List<String> {
        // Without user info this returns an empty list, so injectCookies only clears the old
        // cookies.
        val uInfo = AccountManager.getInstance().getUserInfo()?.toMap() ?: return emptyList()

        // The token cookie's name differs from its map key: sgToken takes its value from the
        // "token" entry.
        return listOf(
            "cpUid=${uInfo["cpUid"]}; Domain=$host; Expires=$expireTime",
            "uid=${uInfo["uid"]}; Domain=$host; Expires=$expireTime",
            "sgToken=${uInfo["token"]}; Domain=$host; Expires=$expireTime",
        )
    }

    private fun clearCookies(cookieManager: CookieManager) {
        for (domain in domains) {
            // 清空旧的 Cookie
            cookieManager.setCookie(
                domain,
                "cpUid=; Domain=$domain; Expires=$EXPIRES_TIME"
            )
            cookieManager.setCookie(
                domain,
                "uid=; Domain=$domain; Expires=$EXPIRES_TIME"
            )
            cookieManager.setCookie(
                domain,
                "sgToken=; Domain=$domain; Expires=$EXPIRES_TIME"
            )

            //保证 cookie 信息能同步写入
            CoroutineScope(Dispatchers.IO).launch {
                cookieManager.flush()
            }
        }
    }

    /**
     * A URL without a host yields an empty string, which matches no listed domain.
     */
    private fun getHost(url: String) = if (url.isBlank()) "" else Uri.parse(url).host.orEmpty()

    /**
     * A host matches a domain exactly or as a subdomain, ignoring case; the required leading dot
     * makes "x.domain" match while "xdomain" does not.
     */
    private fun isInWhiteList(host: String): Boolean {
        for (domain in domains) {
            // Only the domain itself or its subdomains are trusted
            if (host.equals(domain, true) || host.endsWith(".$domain", true)) {
                return true
            }
        }
        return false
    }
}
