/*
 * Logs in again with a channel auth token. It posts the token and a numeric channel type to the
 * channel login endpoint and parses the JSON reply into an SGResult of LoginResult. On success it
 * stores the user through UserDb, caches it on AccountApi and posts a LOGIN event on OmniBus. The
 * channel's setUserInfo method is then invoked by reflection with the new uid, or with an empty
 * uid if the server rejected the login.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.ReflectUtils
import com.velberia.shiyou.omnisdk.basic.toSafeInt
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountProjectSuccess
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb
import com.velberia.shiyou.omnisdk.plugin.account.utils.buildChannelUserWithLoginResult

internal suspend fun AccountApi.channelSwitch(token: String) {
    // The channel id is converted with UNSPECIFIED_ACCOUNT_TYPE (0) as the default. This map is
    // later passed to buildChannelUserWithLoginResult, so its entries feed the stored user.
    val type = SDKInfo.omniChannelId.toSafeInt(UNSPECIFIED_ACCOUNT_TYPE)
    val loginParams = linkedMapOf<String, Any>().apply {
        put("auth_token", token)
        put("app_type", type)
    }

    val url = UrlManager.instance.sdkUrl.account.channelAccountLogin
    val client = HttpClient().newBuilder()
        .url(url)
        .params(HttpProxy.addDefault(loginParams))
        .addInterceptors(listOf(UserAgentInterceptor()))
        .build()
    // Parse failures and request errors both end up as a null result
    val result: SGResult<LoginResult>? = runCatching {
        val service = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = service.post(client.url, client.params)
        // A non-successful HTTP response yields null instead of throwing, so it also ends at the
        // early return below.
        if (!client.isResponseSuccess(response)) {
            null
        } else {
            val body = client.responseString(response)
            if (body == null) {
                null
            } else {
                try {
                    Gson().fromJson<SGResult<LoginResult>>(
                        body,
                        object : TypeToken<SGResult<LoginResult>>() {}.type
                    )
                } catch (e: JsonParseException) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        }
    }.onFailure {
        if (DEBUG_MODE) it.printStackTrace()
    }.getOrNull()
    // With no parsed result the function stops here and setUserInfo is never called, unlike the
    // rejected-login case.
    if (result == null) return

    var uid = ""

    // Only code 0 with a non-null payload counts as success. For example, code 0 with a null
    // result takes the error-logging branch.
    if (result.result != null && result.code == 0) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "Prepare send user to omni project")

        val channelUser = buildChannelUserWithLoginResult(type, loginParams, result.result!!)
        // 清除当前的用户登录态
        UserDb().clearLoggedInState()
        // 更新该用户
        val user = UserDb().saveOrUpdate(channelUser)
        // 记录渠道用户
        cacheLoggedInUser = user

        // 将渠道用户传入给游戏项目
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "OmniBus.postAccountProjectSuccess")
        OmniBus.postAccountProjectSuccess(AccountResult.Type.LOGIN, user)

        uid = result.result?.accessToken?.uid ?: ""
    } else {
        if (DEBUG_MODE) Log.e(
            "OmniSDK=> $tag",
            "Failed to AccountEventType.ChannelSwitch, " +
                    "code = ${result.code}, " +
                    "reason = ${result.reason}"
        )
    }

    ChannelManager.instance.channel?.isMethodSupported("setUserInfo")
    // This runs for both accepted and rejected logins, and a rejected login passes the empty uid.
    ReflectUtils.reflect(ChannelManager.instance.channel).method("setUserInfo", uid)
}
