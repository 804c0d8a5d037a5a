package com.velberia.shiyou.omnisdk.core.service

import com.velberia.shiyou.omnisdk.core.omniUserAgent
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the system's user agent with the SDK's mark appended (see omniUserAgent).
 */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", ((System.getProperty("http.agent") ?: "") + omniUserAgent).trim())
            .build()
    )
}
