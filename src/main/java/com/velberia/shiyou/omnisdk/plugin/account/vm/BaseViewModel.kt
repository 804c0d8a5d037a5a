/*
 * Base class for account view models that receives channel account outcomes from
 * AccountBusEventManager and routes them to hooks that subclasses can override. Construction
 * registers the instance with the manager and onCleared unregisters it, so events reach the view
 * model only between those two points. Each of the three subscriber methods switches on the
 * event's AccountResult.Type and calls the matching login, switch, bind or logout hook. The hooks
 * do nothing by default. A subclass keeps the Job of its running work in job so that
 * cancelOperation can stop it.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.plugin.account.bus.AccountBusEventManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The scope is supplied by the caller rather than taken from the ViewModel, and onCleared here
 * cancels neither the scope nor job.
 */
open class BaseViewModel(var coroutineScope: CoroutineScope) : ViewModel() {

    var job: Job? = null

    /**
     * Built from the runtime class, so a subclass logs under its own name, for example
     * "BindEntryViewModel# ".
     */
    val tag = this::class.java.simpleName + "# "

    init {
        // This runs during base construction, before any subclass initializer, so the instance is
        // registered as soon as it exists.
        registerEvents()
    }

    private fun registerEvents() {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag, "AccountBusEventManager.register(...) called"
        )
        AccountBusEventManager.register(this)
    }

    private fun unregisterEvents() {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag, "AccountBusEventManager.unregister(...) called"
        )
        AccountBusEventManager.unregister(this)
    }

    override fun onCleared() {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag, "onCleared() called"
        )
        // Unregistering before super.onCleared stops further bus events from reaching a view model
        // that is being cleared.
        unregisterEvents()
        super.onCleared()
    }

    /**
     * Each type uses only the data it needs: LOGIN and SWITCH get the login map, BIND gets both
     * maps with the bind map first, and LOGOUT gets neither. Any other type is ignored.
     */
    @OmniSubscribe(eventType = "channel_account_success")
    fun onSuccess(resultType: AccountResult.Type, channelLoginData: Map<String, Any>, channelBindData: Map<String, Any>) {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag,
            "AccountEventType.ChannelSuccess posted($resultType) ]"
        )
        when (resultType) {
            AccountResult.Type.LOGIN -> onChannelLoginSuccess(channelLoginData)
            AccountResult.Type.SWITCH -> onChannelSwitchSuccess(channelLoginData)
            AccountResult.Type.BIND -> onChannelBindSuccess(channelBindData, channelLoginData)
            AccountResult.Type.LOGOUT -> onChannelLogoutSuccess()
            else -> {}
        }
    }

    /**
     * The failure pair is a code with an optional message, and it is passed unchanged to the hook
     * for the type.
     */
    @OmniSubscribe(eventType = "channel_account_failure")
    fun onFailure(resultType: AccountResult.Type, channelFailureResult: Pair<Int, String?>) {
        if (DEBUG_MODE) Log.e(
            "OmniSDK=> " + tag, "AccountEventType.ChannelFailure posted($resultType) : $channelFailureResult"
        )
        when (resultType) {
            AccountResult.Type.LOGIN -> onChannelLoginFailure(channelFailureResult)
            AccountResult.Type.SWITCH -> onChannelSwitchFailure(channelFailureResult)
            AccountResult.Type.BIND -> onChannelBindFailure(channelFailureResult)
            AccountResult.Type.LOGOUT -> onChannelLogoutFailure(channelFailureResult)
            else -> {}
        }
    }

    @OmniSubscribe(eventType = "channel_account_cancel")
    fun onCancel(type: AccountResult.Type) {
        if (DEBUG_MODE) Log.d(
            "OmniSDK=> " + tag, "AccountEventType.ChannelCancel posted($type)"
        )
        when (type) {
            AccountResult.Type.LOGIN -> onChannelLoginCancel()
            AccountResult.Type.SWITCH -> onChannelSwitchCancel()
            AccountResult.Type.BIND -> onChannelBindCancel()
            AccountResult.Type.LOGOUT -> onChannelLogoutCancel()
            else -> {}
        }
    }

    /**
     * Every default hook is empty, so a subclass overrides only the outcomes it handles.
     */
    open fun onChannelLoginSuccess(loginMapData: Map<String, Any>) {}
    open fun onChannelLoginFailure(failureResult: Pair<Int, String?>) {}
    open fun onChannelLoginCancel() {}

    open fun onChannelSwitchSuccess(loginMapData: Map<String, Any>) {}
    open fun onChannelSwitchFailure(failureResult: Pair<Int, String?>) {}
    open fun onChannelSwitchCancel() {}

    open fun onChannelBindSuccess(bindMapData: Map<String, Any>, loginMapData: Map<String, Any>) {}
    open fun onChannelBindFailure(failureResult: Pair<Int, String?>) {}
    open fun onChannelBindCancel() {}

    open fun onChannelLogoutSuccess() {}
    open fun onChannelLogoutFailure(failureResult: Pair<Int, String?>) {}
    open fun onChannelLogoutCancel() {}

    /**
     * This does nothing when no work has been started. Any Exception or Error thrown by cancel is
     * swallowed and printed only in debug builds.
     */
    fun cancelOperation() {
        try {
            this.job?.cancel()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        } catch (e: Error) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

}
