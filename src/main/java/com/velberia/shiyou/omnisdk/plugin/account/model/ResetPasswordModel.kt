/*
 * Runs an email-based password reset over HTTP with three suspend calls: send a verification code,
 * check a code, and post a new password for a uid. Each call gets its URL from UrlManager, merges
 * its own params with HttpProxy.addDefault, adds a UserAgentInterceptor, and posts through a
 * Retrofit ApiService. A successful body is parsed with Gson into an SGResult. An unsuccessful
 * response, a null body, a parse error or any thrown Throwable all end in a null result, and stack
 * traces print only when DEBUG_MODE is set.
 */
package com.velberia.shiyou.omnisdk.plugin.account.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.md5
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.UserInfo
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import okhttp3.Interceptor

/**
 * Holds no fields, and each call builds a fresh HttpClient, so the three methods share no state
 * and may be called in any order.
 */
class ResetPasswordModel : BaseModel() {
    // 发送验证码
    suspend fun sendCode(email: String): SGResult<Any?>? {
        val params = mapOf<String, Any>(
            "email" to email
        )
        val url = UrlManager.getInstance().sdkUrl.account.getVerificationCode
        // The interceptor list holds only the UserAgentInterceptor, and buildClient at the post
        // step receives that same list through client.interceptors.
        val client = HttpClient().newBuilder().url(url).params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        try {
            val response = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
                .post(client.url, client.params)
            if (client.isResponseSuccess(response)) {
                // A null body skips parsing and falls through to the null return below.
                client.responseString(response)?.let {
                    try {
                        // The TypeToken subclass keeps the full generic type, which a plain class
                        // literal would lose to erasure.
                        return Gson().fromJson(it, SendCodeType().type)
                    } catch (ex: JsonParseException) {
                        // JsonParseException is caught before the general Exception, but both
                        // branches only log and then fall through to return null.
                        if (DEBUG_MODE) ex.printStackTrace()
                    } catch (ex: Exception) {
                        if (DEBUG_MODE) ex.printStackTrace()
                    }
                }
            }
            // Reached on a non-success response, a null body or a caught parse error.
            return null
        } catch (tr: Throwable) {
            // Any failure building the client, sending the request or reading the response lands
            // here.
            if (DEBUG_MODE) tr.printStackTrace()
        }
        return null
    }

    private class SendCodeType : TypeToken<SGResult<Any?>?>()

    // 验证验证码
    suspend fun checkCode(email: String, code: String): SGResult<UserInfo?>? {
        val params = mapOf(
            "email" to email,
            "code" to code
        )
        val url = UrlManager.getInstance().sdkUrl.account.checkVerificationCode
        val client = HttpClient().newBuilder().url(url).params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        try {
            val response = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
                .post(client.url, client.params)
            if (client.isResponseSuccess(response)) {
                client.responseString(response)?.let {
                    try {
                        // Parsed as SGResult<UserInfo?>, so a successful check can carry the
                        // user's data.
                        return Gson().fromJson(it, CheckCodeType().type)
                    } catch (jsonEx: JsonParseException) {
                        if (DEBUG_MODE) jsonEx.printStackTrace()
                    } catch (ex: Exception) {
                        if (DEBUG_MODE) ex.printStackTrace()
                    }
                }
            }
            return null
        } catch (tr: Throwable) {
            if (DEBUG_MODE) tr.printStackTrace()
        }
        return null
    }

    private class CheckCodeType : TypeToken<SGResult<UserInfo?>?>()

    // 重置密码
    suspend fun resetPassword(uid: String, password: String): SGResult<Any?>? {
        val params = mapOf(
            "uid" to uid,
            "new_pw" to (md5(password) ?: "")
        )
        val url = UrlManager.getInstance().sdkUrl.account.resetPassword
        val client = HttpClient().newBuilder().url(url).params(HttpProxy.addDefault(params))
            .addInterceptors(emptyList<Interceptor>() + UserAgentInterceptor())
            .build()
        try {
            val response = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
                .post(client.url, client.params)
            if (client.isResponseSuccess(response)) {
                client.responseString(response)?.let {
                    try {
                        return Gson().fromJson(it, ResetPasswordType().type)
                    } catch (jsonEx: JsonParseException) {
                        if (DEBUG_MODE) jsonEx.printStackTrace()
                    } catch (ex: Exception) {
                        if (DEBUG_MODE) ex.printStackTrace()
                    }
                }
            }
            return null
        } catch (tr: Throwable) {
            if (DEBUG_MODE) tr.printStackTrace()
        }
        return null
    }

    private class ResetPasswordType: TypeToken<SGResult<Any?>?>()
}
