/*
 * Asks the server to delete an account or to cancel a deletion, each keyed by uid, cp_uid and
 * auth_token. Both methods follow the same path: they build the three string parameters, pass them
 * through HttpProxy.addDefault, attach a user-agent interceptor, POST through an ApiService and
 * parse the reply with Gson into SGResult<Any>. They differ only in the UrlManager URL and the
 * TypeToken subclass they use. A non-success response, a missing body, a parse error or an
 * exception inside the request yields null.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import okhttp3.Interceptor

class DeleteAccountEntryModel : BaseModel() {

    /**
     * The data field is typed as Any, so callers get whatever Gson builds for it, such as maps for
     * JSON objects and lists for arrays.
     */
    suspend fun deleteAccount(uid: String, cpUid: String, token: String): SGResult<Any>? {
        // cpUid is sent as cp_uid and token as auth_token.
        val params = with(mutableMapOf<String, String>()) {
            put("uid", uid)
            put("cp_uid", cpUid)
            put("auth_token", token)
            this
        }
        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.account.deleteAccount)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        // Anything thrown while creating the service or posting is caught and turned into null,
        // and its stack trace prints only when DEBUG_MODE is true.
        return runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            // Only a successful response has its body read; any other response gives null.
            if (client.isResponseSuccess(response)) {
                val json = client.responseString(response)
                if (json != null) {
                    try {
                        // DeleteAccountResultType keeps SGResult's generic argument, which Gson
                        // needs to parse the body.
                        Gson().fromJson<SGResult<Any>>(
                            json,
                            DeleteAccountResultType().type
                        )
                    } catch (e: JsonParseException) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    } catch (e: Exception) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    }
                } else null
            } else null
        }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
    }

    /**
     * Sends the same request as deleteAccount, but to the cancelDeleteAccount URL, and parses the
     * reply with CancelDeleteAccountResultType.
     */
    suspend fun cancelDeleteAccount(uid: String, cpUid: String, token: String): SGResult<Any>? {
        // Uses apply rather than with, so the map itself is the result and needs no trailing this.
        val params = mutableMapOf<String, String>().apply {
            put("uid", uid)
            put("cp_uid", cpUid)
            put("auth_token", token)
        }
        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.account.cancelDeleteAccount)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        return runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            if (client.isResponseSuccess(response)) {
                val json = client.responseString(response)
                if (json != null) {
                    try {
                        // Both TypeToken subclasses describe SGResult<Any>, so this reply is
                        // parsed into the same shape as the one from deleteAccount.
                        Gson().fromJson<SGResult<Any>>(
                            json,
                            CancelDeleteAccountResultType().type
                        )
                    } catch (e: JsonParseException) {
                        // Malformed JSON and any other parse failure both end as null, with the
                        // stack trace printed only in debug mode.
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    } catch (e: Exception) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    }
                } else null
            } else null
        }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
    }

}
