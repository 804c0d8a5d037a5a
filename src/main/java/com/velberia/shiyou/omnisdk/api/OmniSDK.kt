/*
 * Holds one AccountNotifier and turns account events from OmniBus into its callbacks, while game
 * requests go straight through to SdkProject with no state kept here. Every handler calls the
 * notifier with a safe call, so results that arrive before setAccountNotifier are dropped. The
 * game should therefore set the notifier before login. Pay events reach their handlers too but end
 * in a log line only.
 */
package com.velberia.shiyou.omnisdk.api

import android.app.Activity
import android.util.Log
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.api.callback.AccountNotifier
import com.velberia.shiyou.omnisdk.api.callback.ExitCallback
import com.velberia.shiyou.omnisdk.api.entity.InitParams
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.getCpsOriginal
import com.velberia.shiyou.omnisdk.project.SdkProject

/**
 * 游戏调用的接口：请求交给 SdkProject，账号结果经 OmniBus 的 api_* 事件转给 AccountNotifier。
 * OmniApplication.onCreate 在登记事件表后把它注册到 OmniBus。
 */
class OmniSDK private constructor() {

    /**
     * Combined with the "OmniSDK=> " prefix, it gives the log tag "OmniSDK=> OmniSDK# ".
     */
    private val TAG = "OmniSDK# "
    /**
     * A later setAccountNotifier replaces the earlier notifier; only one is ever called.
     */
    private var accountNotifier: AccountNotifier? = null

    companion object {
        /**
         * Created eagerly with the companion; getInstance always returns this object, the one
         * OmniApplication registers on OmniBus.
         */
        private val instance = OmniSDK()

        @JvmStatic
        fun getInstance() = instance
    }

    fun initialize(initParams: InitParams) {
        // Only debug and environment are copied into the core InitParams, so a field added to the
        // public class does nothing until it is copied here.
        SdkProject.instance.initialize(com.velberia.shiyou.omnisdk.core.entity.InitParams().also {
            it.debug = initParams.debug
            it.environment = initParams.environment
        })
    }

    fun setAccountNotifier(notifier: AccountNotifier) {
        accountNotifier = notifier
    }

    fun getUserInfo(): String = SdkProject.instance.getUserInfo()

    fun getChannelId(): String = SDKInfo.omniChannelId

    fun getChannelName(): String = SDKInfo.omniChannelName

    fun getCpsName(activity: Activity): String = SharePreferenceUtils.getCpsOriginal(activity)

    fun login(activity: Activity, params: Map<String, String>) = SdkProject.instance.login(activity, params)

    fun bindAccount(activity: Activity, params: Map<String, String>) = SdkProject.instance.bindAccount(activity, params)

    fun logout(activity: Activity) = SdkProject.instance.logout(activity)

    fun onExit(activity: Activity, callback: ExitCallback, gameCustom: Boolean) =
        SdkProject.instance.onExit(activity, callback::onExit, gameCustom)

    /**
     * A switch puts a new user in place, so the game hears it as a login.
     */
    @OmniSubscribe(eventType = "api_account_success")
    fun onAccountSuccess(type: AccountResult.Type) {
        // The message template is only built when DEBUG_MODE is true.
        if (DEBUG_MODE) Log.d("OmniSDK=> $TAG", "onAccountSuccess($type)")
        when (type) {
            AccountResult.Type.LOGIN, AccountResult.Type.SWITCH -> accountNotifier?.onLoginSuccess()
            AccountResult.Type.BIND -> accountNotifier?.onBindSuccess()
            AccountResult.Type.LOGOUT -> accountNotifier?.onLogoutSuccess()
        }
    }

    @OmniSubscribe(eventType = "api_account_failure")
    fun onAccountFailure(type: AccountResult.Type, sdkResult: Pair<Int, String>, channelResult: Pair<Int, String>) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $TAG", "onAccountFailure($type, $sdkResult, $channelResult)")
        // Maps by enum name, so every AccountResult.Type name must also exist in
        // AccountNotifier.Type, or valueOf throws IllegalArgumentException.
        accountNotifier?.onFailure(AccountNotifier.Type.valueOf(type.name), sdkResult, channelResult)
    }

    @OmniSubscribe(eventType = "api_kicked_out_success")
    fun onKickedOutSuccess(forceLogout: Boolean) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $TAG", "onKickedOutSuccess($forceLogout)")
        accountNotifier?.onKickedOut(forceLogout)
    }

    /**
     * The game gets no pay notifier through this API, so pay results are only logged here.
     */
    @OmniSubscribe(eventType = "api_pay_success")
    fun onPaySuccess(result: PayResult) {
        // Unlike the account handlers, this uses Log.i without a DEBUG_MODE check, so pay results
        // are logged in release builds too.
        Log.i("OmniSDK=> $TAG", "onPaySuccess: ${result.sdkCodeMsg}")
    }

    @OmniSubscribe(eventType = "api_pay_failure")
    fun onPayFailure(result: PayResult) {
        Log.i("OmniSDK=> $TAG", "onPayFailure: ${result.sdkCodeMsg} ${result.channelCodeMsg}")
    }

    @OmniSubscribe(eventType = "api_pay_cancel")
    fun onPayCancel(productId: String) {
        Log.i("OmniSDK=> $TAG", "onPayCancel: $productId")
    }
}
