/*
 * Posts an email login to the account endpoint and turns the JSON reply into an
 * SGResult<LoginResult>, returning null on any failure. The password is sent as its md5 hash,
 * default parameters are merged in by HttpProxy, and a user-agent interceptor is attached. A
 * non-success response, missing body, parse error or thrown exception all yield null, with stack
 * traces printed only in debug mode.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.md5
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import okhttp3.Interceptor

class EmailLoginModel : BaseModel() {

    suspend fun login(email: String, password: String): SGResult<LoginResult>? {
        val params = mapOf(
            "email" to email,
            "password" to (password.md5() ?: "")
        )
        // The built client stores url, params and interceptors, and the same object later supplies
        // them to Retrofit and to the post call.
        val client = HttpClient().newBuilder()
            .url(UrlManager.getInstance().sdkUrl.account.emailAccountLogin)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        // runCatching catches anything thrown while building Retrofit or during the network call,
        // so the caller gets null instead of an exception.
        return runCatching<SGResult<LoginResult>?> {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            if (!client.isResponseSuccess(response)) {
                null
            } else {
                val resp = client.responseString(response)
                if (resp == null) {
                    null
                } else {
                    try {
                        // The TypeToken keeps the generic LoginResult type at runtime, so Gson
                        // fills the inner data as LoginResult rather than a plain map.
                        Gson().fromJson<SGResult<LoginResult>>(
                            resp,
                            object : TypeToken<SGResult<LoginResult>>() {}.type
                        )
                    } catch (jse: JsonParseException) {
                        if (DEBUG_MODE) jse.printStackTrace()
                        null
                    } catch (e: Exception) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    }
                }
            }
        }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
    }

}
