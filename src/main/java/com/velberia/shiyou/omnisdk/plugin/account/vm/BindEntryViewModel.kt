/*
 * Binds a channel or plugin account to the SDK user whose uid is cached in AccountApi.
 * bindWithThirdPartyAccount picks a handler and starts its flow. The handler's outcome comes back
 * through the bus hooks inherited from BaseViewModel, and on success the tagged account maps are
 * sent to BindEntryModel inside a coroutine. Each outcome is reported through accountApiCallback,
 * after which the view model unregisters itself, or through the error and bindResult LiveData when
 * no callback was given. The fields set by bindWithThirdPartyAccount are read later by the hooks,
 * so it must be called first.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.interfaces.IAccount
import com.velberia.shiyou.omnisdk.core.interfaces.IActivityLifeCycle
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.AccountApiCallback
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.isChannelAccountType
import com.velberia.shiyou.omnisdk.plugin.account.model.BindEntryModel
import com.velberia.shiyou.omnisdk.plugin.account.toChannelBindUser
import com.velberia.shiyou.omnisdk.plugin.account.utils.buildChannelUserWithLoginResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BindEntryViewModel(
    private val model: BindEntryModel,
    coroutineScope: CoroutineScope,
    private val accountApiCallback: AccountApiCallback<User>? = null
) : BaseViewModel(coroutineScope) {

    private lateinit var _error: MutableLiveData<Pair<Int, String?>>
    val error: LiveData<Pair<Int, String?>>
        get() = _error

    private lateinit var _bindResult: MutableLiveData<User>
    val bindResult: LiveData<User>
        get() = _bindResult

    /**
     * The LiveData exist only when no callback is given. Reading error or bindResult while a
     * callback is set throws, because the lateinit fields stay unset.
     */
    init {
        if (accountApiCallback == null) {
            this._error = MutableLiveData()
            this._bindResult = MutableLiveData()
        }
    }

    /**
     * Request state captured by bindWithThirdPartyAccount and reused when the asynchronous result
     * arrives.
     */
    private var accountType: Int = 0
    private var thirdPartyAccountHandler: IAccount? = null
    private var sdkLongUid = ""
    private var bindUserMap: Map<String, Any> = emptyMap()
    private var loginUserMap: Map<String, Any> = emptyMap()

    fun bindWithThirdPartyAccount(activity: Activity, type: Int, accountModuleName: String) {
        this.accountType = type
        // The uid is read once here, so the bind request uses the value that was cached when the
        // flow started.
        this.sdkLongUid = AccountApi.instance.cacheLongUid
        // A channel account is bound by running the channel's login, so its result comes back as a
        // LOGIN event. Any other account uses the plugin's bindAccount and reports a BIND event.
        if (accountType.isChannelAccountType()) {
            thirdPartyAccountHandler = ChannelManager.instance.channel
            if (thirdPartyAccountHandler == null) {
                callbackError(OmniResponseCode.unknownError)
                return
            }
            thirdPartyAccountHandler!!.login(activity, emptyMap())
        } else {
            // The plugin registered under accountModuleName is the second element of its pair. A
            // missing entry yields null, which is reported as an unknown error.
            thirdPartyAccountHandler = PluginManager.instance.getAccountPlugins()[accountModuleName]?.second as IAccount?
            if (thirdPartyAccountHandler == null) {
                callbackError(OmniResponseCode.unknownError)
                return
            }
            thirdPartyAccountHandler!!.bindAccount(activity, emptyMap())
        }

    }

    override fun onChannelBindSuccess(bindMapData: Map<String, Any>, loginMapData: Map<String, Any>) {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "onChannelBindSuccess : [ $bindMapData , $loginMapData ]")
        handleThirdPartyAccountResult(bindMapData, loginMapData)
    }

    override fun onChannelBindFailure(failureResult: Pair<Int, String?>) {
        callbackError(OmniResponseCode.bindFailed, failureResult)
    }

    override fun onChannelBindCancel() {
        callbackCancelled()
    }

    override fun onChannelLoginSuccess(loginMapData: Map<String, Any>) {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "onChannelLoginSuccess : $loginMapData")
        // The login data also supply the bind map through toChannelBindUser, because the channel
        // path delivers only login data.
        handleThirdPartyAccountResult(loginMapData.toChannelBindUser(), loginMapData)
    }

    override fun onChannelLoginFailure(failureResult: Pair<Int, String?>) {
        callbackError(OmniResponseCode.bindFailed, failureResult)
    }

    override fun onChannelLoginCancel() {
        callbackCancelled()
    }

    private fun handleThirdPartyAccountResult(bindUser: Map<String, Any>, loginUser: Map<String, Any>) {
        // plus returns new maps tagged with the account type. For example, type 3 turns {token=x}
        // into {token=x, auth_type=3}, and an existing key of the same name is replaced.
        bindUserMap = bindUser.plus("auth_type" to accountType)
        loginUserMap = loginUser.plus("app_type" to accountType)
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "bindUserMap = $bindUserMap")
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "loginUserMap = $loginUserMap")
        // The Job is stored so that cancelOperation can stop the bind request.
        job = coroutineScope.launch() {
            handleBindResult(
                model.bindWithThirdPartyAccount(
                    sdkLongUid,
                    bindUserMap
                )
            )
        }
    }

    private fun handleBindResult(result: SGResult<LoginResult>?) {
        // A null result is reported as a network error. Code 0 means success, and in that case
        // result.result must be non-null.
        if (result == null) {
            callbackError(ResponseCode.networkError)
        } else {
            if (result.code == 0) {
                // The user is built from the tagged login map together with the server's
                // LoginResult, not from the bind map.
                callbackSucceeded(buildChannelUserWithLoginResult(accountType, loginUserMap.toMutableMap(), result.result!!))
            } else {
                // Any other code is forwarded with the server's reason as the SDK error and with
                // no channel error.
                callbackError(result.code to result.reason)
            }
        }
    }

    private fun callbackSucceeded(user: User) {
        if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "callbackSucceeded(...) called , user = $user")
        if (accountApiCallback != null) {
            if (DEBUG_MODE) Log.d("OmniSDK=> " + tag, "calling accountApiCallback.onSuccess(user)")
            accountApiCallback.onSuccess(user)
            // Calling onCleared unregisters the bus subscriber, so later channel events are not
            // delivered to this instance.
            onCleared()
        } else {
            // postValue lets the coroutine publish from any thread, and observers receive the
            // value on the main thread.
            _bindResult.postValue(user)
        }
    }

    private fun callbackCancelled() {
        if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "callbackCancelled() called")
        if (accountApiCallback != null) {
            if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "calling accountApiCallback.onCancel()")
            accountApiCallback.onCancel()
            onCleared()
        } else {
            _error.postValue(ResponseCode.cancelled)
        }
    }

    private fun callbackError(sdkError: Pair<Int, String?>, channelError: Pair<Int, String?>? = null) {
        if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "callbackError(...) called , [ $sdkError , $channelError ]")
        if (accountApiCallback != null) {
            if (DEBUG_MODE) Log.e("OmniSDK=> " + tag, "calling accountApiCallback.onError(sdkError, channelError)")
            accountApiCallback.onError(sdkError as Pair<Int, String>, channelError as Pair<Int, String>?)
            onCleared()
        } else {
            // Observers get the channel's error when there is one, otherwise the SDK's
            _error.postValue(channelError ?: sdkError)
        }
    }

    /**
     * This forwards only when the handler implements IActivityLifeCycle, and it does nothing
     * before a handler has been chosen.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        (thirdPartyAccountHandler as? IActivityLifeCycle)?.onActivityResult(activity, requestCode, resultCode, data)
    }

}
