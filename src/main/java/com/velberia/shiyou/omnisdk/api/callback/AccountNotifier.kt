/*
 * Game-side receiver of account outcomes; OmniSDK reports SWITCH success through onLoginSuccess
 * and maps failure types onto Type by name.
 */
package com.velberia.shiyou.omnisdk.api.callback

/**
 * 账号结果回调（登录、绑定、登出、被踢下线）
 */
interface AccountNotifier {

    enum class Type { LOGIN, LOGOUT, SWITCH, BIND }

    fun onLoginSuccess()

    fun onBindSuccess()

    fun onLogoutSuccess()

    fun onFailure(type: Type, sdkFailureResult: Pair<Int, String>, channelFailureResult: Pair<Int, String>)

    /**
     * @param forceLogout true 表示被其他登录顶下线，需要强制退出
     */
    fun onKickedOut(forceLogout: Boolean)
}
