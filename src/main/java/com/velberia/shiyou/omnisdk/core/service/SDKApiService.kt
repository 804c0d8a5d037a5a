/*
 * Wraps the SDK's backend endpoints (the account, pay and function URLs held by UrlManager) in
 * suspend calls that return the JSON response mapped to a type the caller chooses, or null. Every
 * method takes the same path. It reads the endpoint URL at call time and builds a fresh HttpClient
 * from params merged by HttpProxy.addDefault and the caller's interceptors plus a
 * UserAgentInterceptor. It then obtains a Retrofit ApiService, sends a GET, POST or multipart
 * upload, and parses the body with Gson. The object keeps no state and needs no call order. Every
 * failure ends in null.
 */
package com.velberia.shiyou.omnisdk.core.service

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.manager.populated

import java.io.File

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The singleton has no fields. Every method is inline with a reified T, so its body is copied into
 * each caller and TypeToken<T> sees the concrete type there. This lets generic targets such as a
 * list of models deserialize with their element type intact. A null result looks the same whether
 * the request threw, the response was not a success, the body string was null or the JSON did not
 * map to T.
 */
internal object SDKApiService {
    /**
     * Fetch the device bound state
     */
    suspend inline fun <reified T> getDeviceBoundState(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // The URL is read from UrlManager on every call and never cached here, so a change to
        // sdkUrl applies to the next request.
        val url = UrlManager.getInstance().sdkUrl.account.deviceBoundState

        // A new HttpClient is built for each call. The builder gets the map returned by
        // HttpProxy.addDefault, not the caller's map, so the request may carry entries the caller
        // never supplied. The interceptor list is the caller's list followed by a
        // UserAgentInterceptor. The + operator creates a new list, so the caller's list is left
        // unchanged and the user-agent interceptor is always the last element.
        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        // runCatching turns any exception thrown while building the client, sending the request or
        // reading the response into a failed Result. onFailure only logs it, and getOrNull then
        // yields null, so errors raised inside this block never reach the caller. Code before this
        // block, such as the UrlManager lookup and the builder chain, is not covered.
        return runCatching {
            // buildClient receives the interceptors the builder collected, and its result is
            // handed to buildRetrofit before the ApiService proxy is created. All three steps run
            // again on every call.
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // Emptiness is judged on apiClient.params, after HttpProxy.addDefault, not on the
            // caller's map. An empty caller map therefore picks the query-less get overload only
            // if no defaults were added.
            val response = when {
                apiClient.params.isEmpty() -> apiService.get(apiClient.url)
                else -> apiService.get(apiClient.url, apiClient.params)
            }

            when {
                // A response rejected by isResponseSuccess yields null without its body being
                // read. The caller cannot tell this apart from a transport failure.
                apiClient.isResponseSuccess(response) -> {
                    // responseString can return null, and that case ends in null rather than an
                    // empty T.
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            // The anonymous TypeToken subclass records the reified T, so Gson gets
                            // the full generic type instead of an erased class. Gson leaves fields
                            // that are absent from the JSON at their defaults, so a non-null
                            // result may still have unset members.
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            // Malformed JSON, or JSON whose shape does not match T, raises
                            // JsonParseException here. It is printed only in debug mode and mapped
                            // to null.
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            // Any other exception raised while mapping, such as a failure
                            // constructing T, is handled the same way. Parse problems therefore
                            // never propagate to runCatching's onFailure.
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            // Only failures outside the parse block reach this point, such as I/O errors from the
            // ApiService call or exceptions from buildClient, buildRetrofit or responseString. In
            // release builds they are dropped silently.
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Guest login
     */
    suspend inline fun <reified T> guestLogin(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Uses the same build-send-parse flow as getDeviceBoundState, against
        // sdkUrl.account.guestLogin.
        val url = UrlManager.getInstance().sdkUrl.account.guestLogin

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // Unlike the GET calls, this always uses post and hands over the merged params without
            // checking whether they are empty. There is no retry, so a null result leaves it to
            // the caller to decide whether to call again.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Fetch the user data
     */
    suspend inline fun <reified T> getUserInfo(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // This is one of the three GET calls that take params, along with getDeviceBoundState and
        // getDataSwitch. The overload used depends on the params left after addDefault.
        val url = UrlManager.getInstance().sdkUrl.account.userInfo

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // With a non-empty merged map, get(url, params) is chosen. With an empty one, the
            // plain get(url) is used.
            val response = when {
                apiClient.params.isEmpty() -> apiService.get(apiClient.url)
                else -> apiService.get(apiClient.url, apiClient.params)
            }

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Register an account via email
     */
    suspend inline fun <reified T> emailAccountRegister(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Uses sdkUrl.account.emailAccountReg. Whatever the caller puts in params is forwarded
        // alongside the HttpProxy defaults, with no validation here.
        val url = UrlManager.getInstance().sdkUrl.account.emailAccountReg

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The registration request is a post. A null result carries no reason, so any server
            // message is available only when the response succeeds and parses into T.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Account login via email
     */
    suspend inline fun <reified T> emailAccountLogin(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.emailAccountLogin. Extra headers or signing have to come
        // from the interceptors argument, which runs before the UserAgentInterceptor in the list.
        val url = UrlManager.getInstance().sdkUrl.account.emailAccountLogin

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // This single post is the only network round trip. The method does not store the
            // parsed result anywhere, so the caller owns any session data it contains.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Account login via channel
     */
    suspend inline fun <reified T> channelAccountLogin(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.channelAccountLogin. Like the other account calls, the
        // URL is read from UrlManager when the call starts.
        val url = UrlManager.getInstance().sdkUrl.account.channelAccountLogin

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The merged params are posted unchanged. Nothing is filtered or renamed between
            // HttpProxy.addDefault and the request.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Get verification code
     */
    suspend inline fun <reified T> getVerificationCode(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.getVerificationCode. Repeated calls each build a new
        // client and send a new request, with no throttling at this level.
        val url = UrlManager.getInstance().sdkUrl.account.getVerificationCode

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The post result is parsed into T exactly as for the other calls. A non-success
            // status gives null even if the body explains why.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Check verification code
     */
    suspend inline fun <reified T> checkVerificationCode(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.checkVerificationCode with the caller's params plus
        // defaults.
        val url = UrlManager.getInstance().sdkUrl.account.checkVerificationCode

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // Whether the code was accepted can be read only from the parsed T. A null means the
            // exchange itself did not produce a usable response.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Reset password
     */
    suspend inline fun <reified T> resetPassword(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.resetPassword. The builder receives the params map and
        // interceptor list, and the values are read back from apiClient below.
        val url = UrlManager.getInstance().sdkUrl.account.resetPassword

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // A failure in any step, from building Retrofit to reading the body, collapses to
            // null.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Bind an email account
     */
    suspend inline fun <reified T> bindEmailAccount(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.bindEmailAccount. The interceptors default to an empty
        // list, in which case only the UserAgentInterceptor is added.
        val url = UrlManager.getInstance().sdkUrl.account.bindEmailAccount

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The bind result is whatever the server returns, mapped to T. Nothing local changes
            // here on success.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Bind a third-party account
     */
    suspend inline fun <reified T> bindThirdPartyAccount(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // This is the only endpoint whose URL depends on params. The template from
        // sdkUrl.account.bindThirdPartyAccount is passed to populated together with
        // params["auth_type"] read from the caller's original map, not the merged one. A missing
        // key gives a null lookup, and Kotlin's toString on null yields the text "null". The
        // auth_type entry also stays in the params sent with the request.
        val url = populated(UrlManager.getInstance().sdkUrl.account.bindThirdPartyAccount, params["auth_type"].toString())

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // After the URL is resolved, the request proceeds as a plain post with the merged
            // params.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Logout the user
     */
    suspend inline fun <reified T> logout(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.logout. The method only reports the server response and
        // clears no local state itself.
        val url = UrlManager.getInstance().sdkUrl.account.logout

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // A null here means the logout request failed or was not parsed. It does not mean the
            // user stayed logged in.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Create the order
     */
    suspend inline fun <reified T> createOrder(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // This is the first of the pay calls, and it reads sdkUrl.pay.order instead of the account
        // group. Every pay call follows the same POST flow.
        val url = UrlManager.getInstance().sdkUrl.pay.order

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The order parameters go through HttpProxy.addDefault like every other call. If the
            // response does not parse into T, the caller gets null, even when the server may have
            // created the order.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Notify channel order payed
     */
    suspend inline fun <reified T> notifyChannelPayed(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.pay.channelPayNotify. A null result gives no sign of whether the
        // server recorded the payment.
        val url = UrlManager.getInstance().sdkUrl.pay.channelPayNotify

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // Posting is done once, with no retry, so any repeat after a null result is up to the
            // caller.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Fetch the channel parameters
     */
    suspend inline fun <reified T> getChannelConfigParams(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // This reads from sdkUrl.function but still uses post, unlike the GET-based getDataSwitch
        // in the same group.
        val url = UrlManager.getInstance().sdkUrl.function.channelParams

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The merged params are posted, and the configuration comes back as T. An empty or
            // unmatched body gives null or a partly filled object, as Gson allows.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Notify the backend to save the channel order Id
     */
    suspend inline fun <reified T> saveChannelOrderId(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.pay.saveChannelOrderId with the caller's params plus defaults.
        val url = UrlManager.getInstance().sdkUrl.pay.saveChannelOrderId

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The response is parsed into T even when the caller only needs to know whether the
            // request succeeded. A null still means failure.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Upload the crash error log
     */
    suspend inline fun <reified T> uploadCrash(
        localFiles: List<String>, // local file paths for uploading
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // This is the only multipart call. Besides params and interceptors, it takes a list of
        // local file paths that become form parts.
        val url = UrlManager.getInstance().sdkUrl.function.crash

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            // Parts are built inside runCatching, so a bad path or an I/O error while the body is
            // written ends in null instead of throwing. An empty localFiles list still sends the
            // request, with no file parts.
            val parts = mutableListOf<MultipartBody.Part>()
            for (path in localFiles) {
                // Each string is used as a file path as given.
                val file = File(path)
                // The file content is streamed with the generic binary media type. The string is a
                // valid media type, so toMediaTypeOrNull does not return null here.
                val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                // Every file goes under the same form field name "files", with its own file name.
                // Two paths with the same base name therefore produce parts with the same file
                // name.
                val part = MultipartBody.Part.createFormData("files", file.name, requestFile)
                parts.add(part)
            }

            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // uploadFile receives the URL, the file parts and the merged params together. Success
            // is judged by isResponseSuccess, as for the other calls.
            val response = apiService.uploadFile(apiClient.url, parts, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Fetch the switch type data
     */
    suspend inline fun <reified T> getDataSwitch(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a GET to sdkUrl.function.dataSwitch, choosing between the query and no-query
        // overloads as getDeviceBoundState does.
        val url = UrlManager.getInstance().sdkUrl.function.dataSwitch

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // For example, if the caller passes an empty map and addDefault adds nothing, the
            // request becomes get(url) with no query parameters.
            val response = when {
                apiClient.params.isEmpty() -> apiService.get(apiClient.url)
                else -> apiService.get(apiClient.url, apiClient.params)
            }

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Fetch the privacy policy content
     */
    suspend inline fun <reified T> getPrivacyContent(
        context: Context,
        url: String
    ): T? {
        // The URL comes from the caller instead of UrlManager. The builder is given a context and
        // no params or interceptors, so neither HttpProxy.addDefault nor UserAgentInterceptor is
        // applied here.
        val apiClient = HttpClient()
            .newBuilder()
            .context(context)
            .url(url)
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // Because params are never set on this builder, apiClient.params holds only what
            // HttpClient itself supplies, and that decides the overload.
            val response = when {
                apiClient.params.isEmpty() -> apiService.get(apiClient.url)
                else -> apiService.get(apiClient.url, apiClient.params)
            }

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            // The response must be JSON that maps to T. A non-JSON body raises an
                            // exception that is caught and mapped to null.
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Delete the account
     */
    suspend inline fun <reified T> deleteAccount(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.deleteAccount. The outcome is available only through the
        // parsed T.
        val url = UrlManager.getInstance().sdkUrl.account.deleteAccount

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // A null result does not tell the caller whether the server accepted the deletion.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }

    /**
     * Cancel the pending deletion of the account
     */
    suspend inline fun <reified T> cancelDeleteAccount(
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Sends a POST to sdkUrl.account.cancelDeleteAccount, using the same flow as
        // deleteAccount.
        val url = UrlManager.getInstance().sdkUrl.account.cancelDeleteAccount

        val apiClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()

        return runCatching {
            val apiService = apiClient.buildRetrofit(apiClient.buildClient(apiClient.interceptors)).create(ApiService::class.java)
            // The cancel request carries the caller's params plus defaults.
            val response = apiService.post(apiClient.url, apiClient.params)

            when {
                apiClient.isResponseSuccess(response) -> {
                    val json = apiClient.responseString(response)
                    if (json != null) {
                        try {
                            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: JsonParseException) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        } catch (e: Exception) {
                            if (DEBUG_MODE) e.printStackTrace()
                            null
                        }
                    } else null
                }
                else -> null
            }
        }.onFailure {
            // As in every method here, any failure outside parsing is printed only in debug mode,
            // and getOrNull returns null.
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()
    }
}
