/*
 * Repeats the same request while the response is not successful.
 */
package com.velberia.shiyou.omnisdk.basic.network.interceptor

import com.velberia.shiyou.omnisdk.basic.network.checkAndProceed
import okhttp3.Interceptor
import okhttp3.Response

// 请求不成功时重试, 最多 maxRetry 次; 失败的响应在重试前由 checkAndProceed 关闭
class RetryInterceptor(private val maxRetry: Int = 3) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = checkAndProceed(chain, request)
        var retry = 0
        // isSuccessful means a 2xx code; with maxRetry 3, the request runs up to 4 times, and the
        // last response is returned even if it failed.
        while (!response.isSuccessful && retry < maxRetry) {
            retry++
            response = checkAndProceed(chain, request)
        }
        return response
    }
}
