/*
 * Posts a logout request for the given user to the account logout endpoint and parses the reply
 * into an SGResult. The request carries the default parameters from HttpProxy plus the user's
 * token, and goes through a User-Agent interceptor. A fresh client, Retrofit instance and
 * ApiService are built for each call. Every failure path yields null, and stack traces are printed
 * only when DEBUG_MODE is set.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import okhttp3.Interceptor

class LogoutModel: BaseModel() {
    suspend fun logout(user: User): SGResult<Any>? = HttpClient().newBuilder()
        .url(UrlManager.instance.sdkUrl.account.logout)
        .params(
            HttpProxy.addDefault(
                user.tokenId.let { tokenId ->
                    // A blank token is not sent at all
                    if (tokenId.isBlank()) emptyMap<String, Any>()
                    else mapOf<String, Any>("access_token" to tokenId)
                }
            )
        )
        .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
        .build()
        .let {
            try {
                // The OkHttp client is built from the interceptors collected by the builder, so
                // the User-Agent interceptor added above applies to this post.
                val response = it.buildRetrofit(it.buildClient(it.interceptors))
                    .create(ApiService::class.java)
                    .run {
                        this.post(it.url, it.params)
                    }
                // A null return cannot tell apart a failed response, a null body and a parse
                // error.
                if (it.isResponseSuccess(response)) {
                    val value = it.responseString(response)
                    if (value != null) {
                        try {
                            // LogoutResultType keeps the full generic type SGResult<Any>, which
                            // Gson would otherwise lose to erasure.
                            Gson().fromJson<SGResult<Any>>(value, LogoutResultType().type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) {
                                e.printStackTrace()
                            }
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) {
                                e.printStackTrace()
                            }
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (e: Throwable) {
                // Failures while building the service or posting also end in null rather than an
                // exception.
                if (DEBUG_MODE) {
                    e.printStackTrace()
                }
                null
            }
        }
}
