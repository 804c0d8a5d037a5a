/*
 * Runs the account login flows (third-party or channel accounts, guests, and silent token
 * re-login) and turns each server result into a User. A third-party login or switch first picks an
 * IAccount handler and starts its login. The handler later reports through the onChannel*
 * overrides, which launch a coroutine that calls model.loginWithChannelUser. Guest and silent
 * logins call the model directly. Every outcome goes through checkSGResult and then one of three
 * callback helpers. Those helpers send it to accountApiCallback if there is one, or else post it
 * to LiveData. accountType, silentUser and thirdPartyAccountHandler are stored by the starting
 * call and read again when the result arrives, so each start call must come before its result.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.ReflectUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.interfaces.IAccount
import com.velberia.shiyou.omnisdk.core.interfaces.IActivityLifeCycle
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.plugin.account.AccountApiCallback
import com.velberia.shiyou.omnisdk.plugin.account.OmniLoginType
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.ServerResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.isChannelAccountType
import com.velberia.shiyou.omnisdk.plugin.account.model.LoginEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.buildChannelUserWithLoginResult
import com.velberia.shiyou.omnisdk.plugin.account.utils.buildGuestUserWithLoginResult
import com.velberia.shiyou.omnisdk.plugin.account.utils.buildSilentUserWithUserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only one delivery path is active at a time. When accountApiCallback is given, the lateinit
 * LiveData fields are never set up, so reading error or loginResult then throws
 * UninitializedPropertyAccessException.
 */
class LoginEntryViewModel(
    private val model: LoginEntryModel,
    coroutineScope: CoroutineScope,
    private val accountApiCallback: AccountApiCallback<User>? = null,
) : BaseViewModel(coroutineScope) {
    // LiveData for login result and error, used if the callback is not provided
    private lateinit var _loginResult: MutableLiveData<User>
    private lateinit var _error: MutableLiveData<Pair<Int, String>>
    // Login type of the current third-party login, sent as app_type with the channel user data
    private var accountType: Int = 0
    /**
     * Holds the handler chosen by the latest login or switch call, so that onActivityResult can
     * forward to it later.
     */
    private var thirdPartyAccountHandler: IAccount? = null
    /**
     * Set before the silent-login coroutine starts, and read again to build the final user from
     * the server reply.
     */
    private lateinit var silentUser: User

    init {
        if (accountApiCallback == null) {
            _error = MutableLiveData()
            _loginResult = MutableLiveData()
        }
    }

    val error: LiveData<Pair<Int, String>>
        get() = _error
    val loginResult: LiveData<User>
        get() = _loginResult

    fun loginWithThirdPartyAccount(
        activity: Activity,
        type: Int,
        accountModuleName: String,
        channelAccountType: String? = null,
    ) {
        this.accountType = type
        // Channel account types use the single channel instance. Other types look up the plugin
        // registered under accountModuleName and take the second element of its pair, which gives
        // null when no plugin has that name.
        this.thirdPartyAccountHandler = if (type.isChannelAccountType()) {
            ChannelManager.instance.channel
        } else {
            PluginManager.instance.accountPlugins[accountModuleName]?.second as IAccount?
        }
        // For example, type 3 with channelAccountType "x" gives
        // {"accountType":"3","channelAccountType":"x"}. With a null channelAccountType, only
        // accountType is sent.
        val extras =
            channelAccountType?.let {
                mapOf(
                    "accountType"
                            to type.toString(),
                    "channelAccountType" to it
                )
            } ?: mapOf("accountType" to type.toString())

        // When no handler was found, the error is reported as unknownError. Otherwise the outcome
        // comes back later through the onChannel* overrides.
        thirdPartyAccountHandler?.login(activity, extras)
            ?: callbackError(OmniResponseCode.unknownError)
    }

    fun switchWithThirdPartyAccount(activity: Activity, type: Int, accountModuleName: String) {
        this.accountType = type
        // The channel path is taken only when the type is a channel type and the channel supports
        // switching. Otherwise the plugin's own switch support decides, and with neither, a full
        // login is done instead.
        if (type.isChannelAccountType() && ConfigUtil.channelSupportSwitchAccountFunction) {
            thirdPartyAccountHandler = ChannelManager.instance.channel
            thirdPartyAccountHandler?.switchAccount(activity, mapOf())
                ?: callbackError(OmniResponseCode.unknownError)
        } else if (ConfigUtil.pluginSupportSwitchAccountFunction(accountModuleName)) {
            thirdPartyAccountHandler = PluginManager.instance
                .accountPlugins[accountModuleName]?.second as IAccount?
            thirdPartyAccountHandler?.switchAccount(activity, mapOf())
                ?: callbackError(OmniResponseCode.unknownError)
        } else {
            loginWithThirdPartyAccount(activity, type, accountModuleName)
        }
    }

    override fun onChannelLoginSuccess(loginMapData: Map<String, Any>) {
        LogUtils.d(tag, "onChannelLoginSuccess(...) called")
        // The launched coroutine is stored in job, which replaces any job stored earlier.
        job = (coroutineScope.launch {
            val channelUserMap = mutableMapOf<String, Any>().apply {
                putAll(loginMapData)
                // app_type comes from the accountType stored by the latest login or switch call,
                // so a stale value is sent if that call was skipped.
                put("app_type", accountType)
                try {
                    // Reads mDistinctId through ReflectUtils from the plugin registered as
                    // "thinking". Any failure, including a missing plugin, is only logged, so
                    // login goes on without data_distinct_id.
                    val thinkingPlugin = PluginManager.instance.getPlugin("thinking")
                    val distinctId = ReflectUtils.reflect(thinkingPlugin).newInstance()
                        .field("mDistinctId").get<String>()
                    LogUtils.d(tag, "onChannelLoginSuccess distinctId : $distinctId")
                    if (!distinctId.isNullOrEmpty()) {
                        put("data_distinct_id", distinctId)
                    }
                } catch (e: Throwable) {
                    LogUtils.e(tag, "onChannelLoginSuccess $e")
                    if (DEBUG_MODE) {
                        e.printStackTrace()
                    }
                }
            }
            LogUtils.d(tag, "channelUserMap = $channelUserMap")
            handleThirdPartyAccountLoginResult(
                model.loginWithChannelUser(channelUserMap),
                channelUserMap
            )
        })
    }

    override fun onChannelLoginFailure(failureResult: Pair<Int, String?>) {
        // The channel's own code and message travel as channelError next to loginFailed. In
        // LiveData mode the channel's pair is what gets posted.
        callbackError(OmniResponseCode.loginFailed, failureResult as Pair<Int, String>)
    }

    override fun onChannelLoginCancel() {
        callbackCancelled()
    }

    /**
     * A switch result is handled exactly like a fresh login result, including the server call.
     */
    override fun onChannelSwitchSuccess(loginMapData: Map<String, Any>) {
        onChannelLoginSuccess(loginMapData)
    }

    override fun onChannelSwitchFailure(failureResult: Pair<Int, String?>) {
        onChannelLoginFailure(failureResult)
    }

    override fun onChannelSwitchCancel() {
        onChannelLoginCancel()
    }


    private fun handleThirdPartyAccountLoginResult(
        result: SGResult<LoginResult>?,
        channelUserMap: Map<String, Any>,
    ) {

        // checkSGResult has already reported any failure, so only a successful payload reaches the
        // callback.
        val loginResult = result.checkSGResult()
        loginResult?.let {
            callbackSucceeded(
                buildChannelUserWithLoginResult(accountType, channelUserMap.toMutableMap(), it)
            )
        }
    }

    fun loginGuest() {
        job = (coroutineScope.launch {
            handleGuestLoginResult(model.loginGuest())
        })
    }

    private fun handleGuestLoginResult(result: SGResult<LoginResult>?) {
        val loginResult = result.checkSGResult()
        loginResult?.let {
            // app_type below 1 is reported as 1
            var appType = it.userInfo?.relateType ?: 0
            // For example, a relateType of null or 0 becomes GUEST, while a relateType of 5 is
            // kept as 5.
            if (appType <= 0) {
                appType = OmniLoginType.GUEST
            }
            callbackSucceeded(buildGuestUserWithLoginResult(appType, it))
        }
    }

    fun loginWithSilentUser(user: User) {
        this.silentUser = user
        job = (coroutineScope.launch {
            handleSilentUserLoginResult(
                model.loginWithToken(silentUser.tokenId, silentUser.authUserId.toLong())
            )
        })
    }

    private fun handleSilentUserLoginResult(result: SGResult<LoginResult>?) {
        val loginResult = result.checkSGResult()
        loginResult?.let {
            // Combines the stored silentUser with the userInfo returned by the server.
            callbackSucceeded(
                buildSilentUserWithUserInfo(
                    silentUser,
                    it.userInfo!!
                )
            )
        }
    }

    /**
     * A null result is reported as networkError. Code 0 returns the payload, which may itself be
     * null, and then no callback fires. Any other code, for example 1001 with a reason, is mapped
     * through ServerResponseCode.getError(1001 to reason). Because the function is inline, the
     * return inside run leaves checkSGResult itself.
     */
    private inline fun <T> SGResult<T>?.checkSGResult(): T? {
        val result = this ?: run {
            callbackError(ResponseCode.networkError)
            return null
        }
        if (result.code == 0) {
            return result.result
        }
        callbackError(ServerResponseCode.getError(result.code to result.reason))
        return null
    }

    /**
     * In callback mode onCleared runs right after delivery. postValue is used so results can be
     * posted from coroutine threads.
     */
    private fun callbackSucceeded(user: User) {
        LogUtils.d(tag, "callbackSucceeded(...) called , user = $user")
        if (accountApiCallback != null) {
            LogUtils.d(tag, "calling accountApiCallback.onSuccess(user)")
            accountApiCallback.onSuccess(user)
            onCleared()
        } else {
            _loginResult.postValue(user)
        }
    }

    private fun callbackCancelled() {
        LogUtils.e(tag, "callbackCancelled() called")
        if (accountApiCallback != null) {
            LogUtils.e(tag, "calling accountApiCallback.onCancel()")
            accountApiCallback.onCancel()
            onCleared()
        } else {
            // Observers tell a cancellation apart only by the ResponseCode.cancelled pair on the
            // error stream.
            _error.postValue(ResponseCode.cancelled)
        }
    }


    private fun callbackError(
        sdkError: Pair<Int, String>,
        channelError: Pair<Int, String>? = null
    ) {
        LogUtils.e(tag, "callbackError(...) called , [ $sdkError , $channelError ]")
        if (accountApiCallback != null) {
            LogUtils.e(tag, "calling accountApiCallback.onError(sdkError, channelError)")
            accountApiCallback.onError(sdkError, channelError)
            onCleared()
        } else {
            // The channel's error is preferred over the SDK error whenever it is present.
            _error.postValue(channelError ?: sdkError)
        }
    }

    /**
     * Forwards the result only when the current handler implements IActivityLifeCycle. Before any
     * login or switch, the handler is null and nothing happens.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        (thirdPartyAccountHandler as? IActivityLifeCycle)?.onActivityResult(
            activity,
            requestCode,
            resultCode,
            data
        )
    }
}
