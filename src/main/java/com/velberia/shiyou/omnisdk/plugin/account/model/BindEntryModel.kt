/*
 * Sends a request that binds a third-party account to a user id and turns the reply into an
 * SGResult<LoginResult>. The merged parameters go through HttpProxy.addDefault and are sent by
 * POST with a user-agent interceptor, through an ApiService built from the HttpClient. The reply
 * body is parsed with Gson using BindResultType. A non-success response, a missing body, a parse
 * error or an exception inside the request yields null instead of a thrown error.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.manager.populated
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import okhttp3.Interceptor

class BindEntryModel : BaseModel() {

    suspend fun bindWithThirdPartyAccount(
        uid: String,
        thirdPartyAccountInfoMap: Map<String, Any>
    ): SGResult<LoginResult>? {
        // The uid goes in first and thirdPartyAccountInfoMap is copied over it, so a "uid" key in
        // that map replaces the argument. The URL below reads auth_type from this merged map.
        val params = mutableMapOf<String, Any>(
            "uid" to uid
        ).apply {
            putAll(thirdPartyAccountInfoMap)
        }
        // The bind URL is filled in with the account type being bound
        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.account.bindThirdPartyAccount.populated(params["auth_type"].toString()))
            .params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        // Exceptions thrown while creating the service or posting are caught here and become null.
        return kotlin.runCatching {
            // The service is created from the client's own interceptors, so the user-agent
            // interceptor added above applies to this request.
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            // A non-success response returns null without its body being read.
            if (client.isResponseSuccess(response)) {
                val json = client.responseString(response)
                if (json != null) {
                    try {
                        // BindResultType supplies the full generic type, since a plain class token
                        // would lose the LoginResult argument to erasure.
                        Gson().fromJson<SGResult<LoginResult>>(
                            json,
                            BindResultType().type
                        )
                    } catch (e: JsonParseException) {
                        // Parse errors print their stack trace only when DEBUG_MODE is true and
                        // then become a null result.
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    } catch (e: Exception) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    }
                } else null
            } else null
        }.onFailure { it.takeIf { DEBUG_MODE }?.printStackTrace() }.getOrNull()
    }

}
