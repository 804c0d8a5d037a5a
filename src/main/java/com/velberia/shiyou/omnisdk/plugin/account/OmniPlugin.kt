/*
 * Connects the host's plugin lifecycle and account actions to the AccountApi singleton. Login,
 * logout, switch and bind each build a callback tagged with an AccountResult.Type and hand it to
 * AccountApi. That callback turns the reported outcome into a success, cancel or failure event
 * posted on OmniBus, so callers of these four actions get results only through the bus.
 * isSupported and isMethodSupported tell the host what it may route here. The three extra public
 * methods pass a ResponseCallback or nothing straight to AccountApi instead of using the bus.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountProjectCancel
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountProjectFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountProjectSuccess
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.config.PluginFunctionName
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.plugin.GeneralPlugin

class OmniPlugin : GeneralPlugin() {

    private val tag = "OmniAccountPlugin# "

    /**
     * The base class handles the event first, then AccountApi is created, which ties its lifecycle
     * to this plugin's.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        AccountApi.getInstance().onCreate()
    }

    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)

        AccountApi.getInstance().onDestroy()
    }

    /**
     * The LOGIN type is captured in the callback, so whatever AccountApi reports later is posted
     * on the bus as a login result.
     */
    override fun login(activity: Activity, loginParam: Map<String, String>) {
        createCallback<Any?>(AccountResult.Type.LOGIN).let { callback ->
            AccountApi.getInstance().login(activity, loginParam, callback)
        }
    }

    override fun logout(activity: Activity) {
        createCallback<Any?>(AccountResult.Type.LOGOUT).let { callback ->
            AccountApi.getInstance().logout(activity, callback)
        }
    }

    override fun switchAccount(activity: Activity, switchParam: Map<String, String>) {
        createCallback<Any?>(AccountResult.Type.SWITCH).let { callback ->
            AccountApi.getInstance().switchAccount(activity, switchParam, callback)
        }
    }

    override fun bindAccount(activity: Activity, bindParam: Map<String, String>) {
        createCallback<Any?>(AccountResult.Type.BIND).let { callback ->
            AccountApi.getInstance().bindAccount(activity, bindParam, callback)
        }
    }

    /**
     * Each call builds a new callback object that holds its own type, so results from actions
     * running at the same time are not mixed up.
     */
    private inline fun <reified T> createCallback(type: AccountResult.Type): AccountApiCallback<T> {
        return object : AccountApiCallback<T> {

            override fun onSuccess(result: T) {
                if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "AccountApiCallback.onSuccess(result: T) called")
                // Only a User result is forwarded to the bus; a null or any other object still
                // counts as success but posts no user data.
                if (result is User) {
                    OmniBus.postAccountProjectSuccess(type, result)
                } else {
                    // result is null or not User
                    OmniBus.postAccountProjectSuccess(type)
                }
            }

            override fun onCancel() {
                if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "AccountApiCallback.onCancel() called")
                OmniBus.postAccountProjectCancel(type)
            }

            /**
             * The optional channel error is passed on as it is, next to the SDK error pair.
             */
            override fun onError(sdkError: Pair<Int, String>, channelError: Pair<Int, String>?) {
                if (DEBUG_MODE) Log.e("OmniSDK=> $tag", "AccountApiCallback.onError() called, [ $sdkError , $channelError ]")
                OmniBus.postAccountProjectFailure(type, sdkError, channelError)
            }
        }
    }

    /**
     * Only the LOGIN function name returns true; every other name is reported as unsupported.
     */
    override fun isSupported(functionName: String): Boolean {
        return functionName == PluginFunctionName.LOGIN.name
    }

    /**
     * Names must match exactly and are case-sensitive; the three accepted names are the same as
     * the public methods below.
     */
    override fun isMethodSupported(methodName: String): Boolean {
        return when (methodName) {
            "cancelAccount" -> true
            "cancelAccountClose" -> true
            "openAccountCenter" -> true
            else -> false
        }
    }

    /**
     * The outcome goes to the given ResponseCallback, not to OmniBus.
     */
    fun cancelAccount(activity: Activity, callback: ResponseCallback) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "deleteAccount called")
        AccountApi.getInstance().cancelAccount(activity, callback)
    }

    fun cancelAccountClose(activity: Activity, callback: ResponseCallback) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "accountCancelDelete called")
        AccountApi.getInstance().cancelAccountClose(activity, callback)
    }

    /**
     * Takes no callback, so this plugin reports no result for it.
     */
    fun openAccountCenter(activity: Activity) {
        if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "openAccountCenter called")
        AccountApi.getInstance().openAccountCenter(activity)
    }

}
