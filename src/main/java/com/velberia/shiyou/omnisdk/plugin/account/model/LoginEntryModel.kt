/*
 * Sends three kinds of account login to the SDK server and turns each reply into an
 * SGResult<LoginResult>, or null. Every method builds an HttpClient with an endpoint from
 * UrlManager, parameters merged through HttpProxy.addDefault and a UserAgentInterceptor, then
 * creates a Retrofit ApiService from it and sends the call. A reply is parsed with Gson only if
 * isResponseSuccess accepts it and responseString yields a body. Any failure ends in null, with
 * stack traces printed only when DEBUG_MODE is set.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.getDeviceId
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor

/**
 * Holds no state of its own; each call builds its own HttpClient and Gson instance.
 */
class LoginEntryModel : BaseModel() {

    /**
     * Reads the stored device identifier through SharePreferenceUtils; the guest login sends it as
     * its only parameter of its own.
     */
    private fun getDeviceId(): String {
        return SharePreferenceUtils.getDeviceId()
    }

    /**
     * 游客自动登录
     */
    suspend fun loginGuest(): SGResult<LoginResult>? {
        // The server receives it under the key android_id, together with whatever defaults
        // HttpProxy.addDefault adds.
        val params = mapOf("android_id" to getDeviceId())
        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.account.guestLogin)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(listOf(UserAgentInterceptor()))
            .build()

        // runCatching turns any exception from building the service or making the call into a
        // failure, which onFailure logs and getOrNull maps to null.
        return runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            if (client.isResponseSuccess(response)) {
                // If the body string is null, parsing is skipped and the method returns null.
                client.responseString(response)?.let { rt ->
                    try {
                        // The anonymous TypeToken subclass keeps the full generic type
                        // SGResult<LoginResult> at runtime, so Gson builds the nested LoginResult
                        // as that class instead of a generic map.
                        Gson().fromJson<SGResult<LoginResult>>(
                            rt,
                            object : TypeToken<SGResult<LoginResult>>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        // Both catch branches behave alike: malformed JSON or any other parse
                        // error gives null instead of propagating.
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
                }
            } else {
                // Rejected responses are never parsed, so a caller cannot tell a server rejection
                // from a network error.
                null
            }
        }.onFailure {
            if (DEBUG_MODE) {
                it.printStackTrace()
            }
        }.getOrNull()
    }

    /**
     * 渠道第三方登录
     */
    suspend fun loginWithChannelUser(channelUserLoginMap: Map<String, Any>): SGResult<LoginResult>? {
        // The caller's map is sent as given after defaults are added, so its keys must match what
        // the channel login endpoint expects.
        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.account.channelAccountLogin)
            .params(HttpProxy.addDefault(channelUserLoginMap))
            .addInterceptors(listOf(UserAgentInterceptor()))
            .build()

        return runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            if (client.isResponseSuccess(response)) {
                client.responseString(response)?.let { rt ->
                    try {
                        Gson().fromJson<SGResult<LoginResult>>(
                            rt,
                            object : TypeToken<SGResult<LoginResult>>() {}.type
                        )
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
                }
            } else {
                null
            }
        }.onFailure {
            if (DEBUG_MODE) {
                it.printStackTrace()
            }
        }.getOrNull()
    }

    //token登录
    suspend fun loginWithToken(tokenId: String, uid: Long): SGResult<LoginResult>? {
        // uid stays a Long in the map; how it is written into the request depends on HttpClient's
        // parameter handling.
        val map = mapOf("access_token" to tokenId, "uid" to uid)
        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.account.userInfo)
            .params(HttpProxy.addDefault(map))
            .addInterceptors(listOf(UserAgentInterceptor()))
            .build()

        // Unlike the other two methods, this one calls the user info endpoint with GET instead of
        // POST.
        return runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            // GET without a query map when there are no parameters
            val response = if (client.params.isEmpty()) {
                service.get(client.url)
            } else {
                service.get(client.url, client.params)
            }
            if (client.isResponseSuccess(response)) {
                client.responseString(response)?.let { rt ->
                    try {
                        Gson().fromJson<SGResult<LoginResult>>(
                            rt,
                            object : TypeToken<SGResult<LoginResult>>() {}.type
                        )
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
                }
            } else {
                null
            }
        }.onFailure {
            // Outside debug builds the failure is silent, and the only sign of it is the null
            // result.
            if (DEBUG_MODE) {
                it.printStackTrace()
            }
        }.getOrNull()
    }
}
