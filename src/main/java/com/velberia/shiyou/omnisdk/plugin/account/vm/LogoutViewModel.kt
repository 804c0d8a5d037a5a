/*
 * Logs a user out in one of two ways: GUEST and EMAIL users go straight to the server call through
 * the model, while other types hand off to an IAccount taken from the channel manager or from an
 * account plugin looked up by module name. The channel or plugin then answers through the
 * onChannelLogout overrides, and a success there runs the same server logout. The user passed to
 * logout(activity, user) is stored in loggedInUser and read later by the coroutine, so that method
 * must run before any server call. Each callback helper reports once to accountApiCallback and
 * then calls onCleared.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import android.app.Activity
import android.util.Log

import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.interfaces.IAccount
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.AccountApiCallback
import com.velberia.shiyou.omnisdk.plugin.account.OmniLoginType
import com.velberia.shiyou.omnisdk.plugin.account.isChannelAccountType
import com.velberia.shiyou.omnisdk.plugin.account.model.LogoutModel
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogoutViewModel(
    private val model: LogoutModel,
    coroutineScope: CoroutineScope,
    private val accountApiCallback: AccountApiCallback<Unit>
) : BaseViewModel(coroutineScope) {

    @Volatile
    private lateinit var loggedInUser: User

    fun logout(activity: Activity, user: User) {
        loggedInUser = user
        val userType = loggedInUser.type
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "logout account: $userType")
        }
        // types 1 and 2 log out with the sdk server directly
        if (userType == OmniLoginType.GUEST || userType == OmniLoginType.EMAIL) {
            logout()
        } else {
            // A non-channel type is mapped to a module name and then to a plugin; when no IAccount
            // results, the elvis on the logout call reports unknownError instead.
            val iAccount: IAccount? = if (userType.isChannelAccountType()) {
                // 渠道账号
                ChannelManager.instance.channel
            } else {
                // 扩展账号
                val moduleName = ConfigUtil.accountTypeIdAndModuleNameMap[userType] ?: ""
                PluginManager.getInstance().accountPlugins[moduleName]?.second as IAccount?
            }
            // When an IAccount is found, nothing is reported here; the result arrives later
            // through onChannelLogoutSuccess, onChannelLogoutFailure or onChannelLogoutCancel.
            iAccount?.logout(activity) ?: callbackError(OmniResponseCode.unknownError)
        }
    }

    private fun logout() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "start to logout with sdk server")
        }
        // A null result from model.logout is reported as a network error, and a non-zero code as
        // logoutFailed; only code 0 goes on to clear local data.
        job = (coroutineScope.launch {
            val result = model.logout(loggedInUser)
            if (result == null) {
                callbackError(OmniResponseCode.networkError)
            } else if (result.code != 0) {
                callbackError(OmniResponseCode.logoutFailed)
            } else {
                // 成功 => 清除本地数据
                val userDb = UserDb()
                userDb.deleteUser(loggedInUser)
                AccountApi.getInstance().cacheLoggedInUser = null
                if (DEBUG_MODE) {
                    Log.d("OmniSDK=> $tag", "logout successfully")
                }
                callbackSucceeded()
            }
        })
    }

    override fun onChannelLogoutSuccess() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "onChannelLogoutSuccess(...) called")
        }
        logout()
    }

    override fun onChannelLogoutFailure(failureResult: Pair<Int, String?>) {
        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $tag", "onChannelLogoutFailure(...) called")
        }
        // The channel's own (code, message) is passed on as the second argument, next to the
        // generic logoutFailed code.
        callbackError(OmniResponseCode.logoutFailed, failureResult as Pair<Int, String>)
    }

    override fun onChannelLogoutCancel() {
        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $tag", "onChannelLogoutCancel(...) called")
        }
        callbackCancelled()
    }

    /**
     * onCleared runs right after the callback, so a finished view model is not reused for a second
     * report.
     */
    private fun callbackSucceeded() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $tag", "callbackSucceeded(...) called")
        }
        accountApiCallback.onSuccess(Unit)
        onCleared()
    }

    private fun callbackCancelled() {
        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $tag", "callbackCancelled() called")
        }
        accountApiCallback.onCancel()
        onCleared()
    }

    /**
     * channelError defaults to null, so server-side and lookup failures carry only the SDK code.
     */
    private fun callbackError(sdkError: Pair<Int, String>, channelError: Pair<Int, String>? = null) {
        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $tag", "callbackError(...) called , [ $sdkError , $channelError ]")
        }
        accountApiCallback.onError(sdkError, channelError)
        onCleared()
    }

}
