/*
 * Adapts the UC game SDK to the Channel contract by forwarding init, login, logout, pay, role data
 * and exit calls to UCGameSdk.defaultSdk(). It turns the SDK's numbered events, delivered to a
 * subscribed receiver, into posts on OmniBus. onCreate has to run first: it weakly caches the
 * activity, registers the receiver and starts init, and onDestroy unregisters the receiver.
 * Several fields carry a request over to the event that answers it: logoutRequested decides how a
 * logout event is reported, currentOrder is attached to pay results, ucSid from a switch request
 * is echoed back by setUserInfo, and exitCallback waits for the exit result.
 */
package com.velberia.shiyou.omnisdk.channel.uc

import android.app.Activity
import android.os.Bundle
import android.util.Log

import cn.gundam.sdk.shell.even.SDKEventReceiver
import cn.gundam.sdk.shell.even.Subscribe
import cn.gundam.sdk.shell.exception.AliLackActivityException
import cn.gundam.sdk.shell.exception.AliNotInitException
import cn.gundam.sdk.shell.open.OrderInfo
import cn.gundam.sdk.shell.open.ParamInfo
import cn.gundam.sdk.shell.param.SDKParams
import cn.uc.gamesdk.UCGameSdk

import com.velberia.shiyou.omnisdk.basic.toChannelAccountUid
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.toMap
import com.velberia.shiyou.omnisdk.basic.toSafeLong
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountChannelFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountChannelLogout
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountChannelSuccess
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountChannelSwitch
import com.velberia.shiyou.omnisdk.core.bus.entity.postInitFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.postInitSuccessWithDelay
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayProjectFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.callback.inner.ExitCallback
import com.velberia.shiyou.omnisdk.core.channel.Channel
import com.velberia.shiyou.omnisdk.core.config.ChannelFunctionName
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.manager.CoreAccountManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class OmniChannel : Channel() {

    private val tag = "UcChannel# "
    /**
     * Evaluated on every access, so this object keeps no SDK reference of its own.
     */
    private val ucGameSdk: UCGameSdk
        get() = UCGameSdk.defaultSdk()

    /**
     * Held weakly so the channel does not keep a destroyed activity alive; submitGameRoleData and
     * setUserInfo quietly do nothing once it is cleared.
     */
    private var cachedCurrentActivity: WeakReference<Activity>? = null
    /**
     * Session id from the latest switch-account request (event 23), empty until one arrives;
     * setUserInfo sends it back in its reply.
     */
    private var ucSid = ""
    /**
     * Last order passed to pay, attached to later pay failure posts; it is never cleared, so a
     * late pay-window close reports the most recent order.
     */
    private var currentOrder: Order? = null
    /**
     * Set by logout, so its logout event (13) answers the game's request. A logout event without
     * it comes from UC's own account window and reaches the account plugin as a channel logout.
     */
    private var logoutRequested = false

    /**
     * 退出回调
     */
    @Volatile
    private var exitCallback: ExitCallback? = null

    /**
     * SDK 事件处理器
     */
    private val eventReceiver = object : SDKEventReceiver() {

        // Init success is posted with the bus's delayed success call rather than immediately.
        @Subscribe(event = 1) // 初始化成功
        private fun onInitSucc() {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "init succeeded")
            callbackInitSucceeded()
        }

        // A null message is replaced in callbackInitFailed by the text of
        // OmniResponseCode.unknownError.
        @Subscribe(event = 2) // 初始化失败
        private fun onInitFailed(errorMessage: String?) {
            if (DEBUG_MODE)
                Log.e("OmniSDK=> " + tag, "init failed, errorMessage = $errorMessage")
            callbackInitFailed(errorMessage)
        }

        // The sid delivered here becomes the auth_token value of the login success result.
        @Subscribe(event = 4) // 登录成功
        private fun onLoginSucc(sid: String) {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "login succeeded")
            callbackLoginSucceeded(sid) // success
        }

        @Subscribe(event = 5) // 登录失败
        private fun onLoginFailed(errorMessage: String) {
            if (DEBUG_MODE)
                Log.e("OmniSDK=> " + tag, "login failed, errorMessage = $errorMessage")
            callbackLoginFailed(errorMessage)
        }

        @Subscribe(event = 13) // 登出成功
        private fun onLogoutSucc() {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "onLogoutSucc() called")
            callbackLogoutSucceeded()
        }

        // No message is delivered, so the failure is posted with the default empty string.
        @Subscribe(event = 14) // 登出失败
        private fun onLogoutFailed() {
            if (DEBUG_MODE)
                Log.e("OmniSDK=> " + tag, "onLogoutFailed() called")
            callbackLogoutFailed()
        }

        // The sid is stored before posting so that the game's later setUserInfo call answers this
        // same request.
        @Subscribe(event = 23) // 切换账号请求
        private fun onAccountSwitchRequest(sid: String) {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "switch account request")
            ucSid = sid
            postAccountChannelSwitch(OmniBus, ucSid)
        }

        // Only logs; the pay outcome reaches the bus through event 8 or through pay's exception
        // path.
        @Subscribe(event = 7) // 充值: 订单处理成功
        private fun onCreateOrderSucc(orderInfo: OrderInfo?) {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "onCreateOrderSucc(...) called, orderId = ${orderInfo?.orderId}")
        }

        // The client cannot tell whether payment went through when the window closes, so this is
        // posted as payUnKnown; a null orderInfo just logs empty strings.
        @Subscribe(event = 8) // 充值: 支付框关闭，可通过 order info 获取是哪个订单的
        private fun onPayUserExit(orderInfo: OrderInfo?) {
            val orderId = orderInfo?.orderId ?: ""
            val orderAmount = orderInfo?.orderAmount ?: ""
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "onPayUserExit(...) called, [ $orderId , $orderAmount ]")
            callbackPayFinished()
        }

        @Subscribe(event = 15) // 退出成功
        private fun onExitSucc(message: String) {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "onExitSucc(...) called, message = $message")
            callbackExitResult(true)
        }

        // Cancel clears the stored callback without invoking it, so the game hears nothing when
        // the player stays.
        @Subscribe(event = 16) // 退出取消
        private fun onExitCancelled(errorMessage: String) {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "onExitCancelled(...) called, errorMessage = $errorMessage")
            callbackExitResult(false)
        }
    }

    /**
     * The receiver is registered before initUcSdk in the same coroutine, so init events 1 and 2
     * have a listener when they fire.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "onCreate(...) called")
        cachedCurrentActivity?.clear()
        cachedCurrentActivity = WeakReference(activity)
        MainScope().launch {
            ucGameSdk.registerSDKEventReceiver(eventReceiver)
            initUcSdk(activity)
        }
    }

    /**
     * After unregistering, SDK events are no longer handled, and the cleared activity turns role
     * submission and setUserInfo into no-ops.
     */
    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "onDestroy(...) called")
        ucGameSdk.unregisterSDKEventReceiver(eventReceiver)
        cachedCurrentActivity?.clear()
        cachedCurrentActivity = null
    }

    /**
     * Only exceptions thrown synchronously by initSdk are caught here; the asynchronous result
     * arrives as event 1 or 2. The game id and orientation come from getUcGameId and
     * getUcGameOrientation.
     */
    private fun initUcSdk(activity: Activity) {
        try {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "initUcSdk(...) called")
            val gameParamInfo = ParamInfo().also {
                it.gameId = getUcGameId()
                it.orientation = getUcGameOrientation()
            }
            ucGameSdk.initSdk(activity, SDKParams().also {
                it.put("gameParams", gameParamInfo)
                it.put("game_had_request_permission", false)
            })
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            if (DEBUG_MODE)
                Log.e("OmniSDK=> " + tag, "Init Exception = $e")
            callbackInitFailed(e.toString())
        }
    }

    private fun callbackInitSucceeded() {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "callbackInitSucceeded(...) called")
        postInitSuccessWithDelay(OmniBus)
    }

    private fun callbackInitFailed(initError: String?) {
        if (DEBUG_MODE)
            Log.e("OmniSDK=> " + tag, "callbackInitFailed(...) called, initError = $initError")
        // For example, onInitFailed(null) posts the unknownError message instead of an empty one.
        postInitFailure(OmniBus, initError ?: OmniResponseCode.unknownError.second)
    }

    /**
     * The outcome arrives as event 4 or 5; a synchronous exception is posted as loginFailed with
     * its localized message, or with an empty string if there is none.
     */
    override fun login(activity: Activity, loginParam: Map<String, String>) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "login(...) called")
        MainScope().launch {
            try {
                ucGameSdk.login(activity, null)
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "Login Exception = $e")
                callbackLoginFailed(e.localizedMessage ?: "")
            }
        }
    }

    // 登录回调: 登录成功，返回 token
    private fun callbackLoginSucceeded(token: String) {
        postAccountChannelSuccess(OmniBus, AccountResult.Type.LOGIN,
                mapOf("auth_token" to token))
    }

    // 登录回调: 登录失败, 返回登录失败信息
    private fun callbackLoginFailed(errorMessage: String) {
        // The channel's loginFailed code is paired with UC's own error text.
        postAccountChannelFailure(
                OmniBus,
                AccountResult.Type.LOGIN,
                OmniResponseCode.loginFailed.first to errorMessage)
    }

    override fun logout(activity: Activity) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "logout(...) called")
        // The flag is set before the SDK call so that event 13 is read as the answer to this
        // request; the catch path resets it through callbackLogoutFailed.
        logoutRequested = true
        MainScope().launch {
            try {
                ucGameSdk.logout(activity, null)
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "Logout Exception = $e")
                callbackLogoutFailed(e.localizedMessage ?: "")
            }
        }
    }

    // 登出结果
    private fun callbackLogoutSucceeded() {
        // Example: the game calls logout, so the flag is true and a LOGOUT success is posted; the
        // player logs out in UC's window, so the flag is false and a channel logout is posted with
        // false.
        if (logoutRequested) postAccountChannelSuccess(OmniBus, AccountResult.Type.LOGOUT)
        else postAccountChannelLogout(OmniBus, false)
        // Reset in both branches so that a later unsolicited logout event is not taken as an
        // answer.
        logoutRequested = false
    }

    private fun callbackLogoutFailed(errorMessage: String = "") {
        // Clearing the flag stops a later event 13 from UC's window being reported as the game's
        // logout.
        logoutRequested = false
        postAccountChannelFailure(
                OmniBus,
                AccountResult.Type.LOGOUT,
                OmniResponseCode.logoutFailed.first to errorMessage)
    }

    /**
     * The order is cached before the coroutine starts so that pay result events can attach it. The
     * outcome arrives through events 7 and 8, and any synchronous exception is posted as payFailed
     * for both the SDK and channel results.
     */
    override fun pay(activity: Activity, product: Product, order: Order) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "pay(...) called, [ product = $product , order = $order ]")
        currentOrder = order
        MainScope().launch {
            try {
                // If extJson does not parse to a map, an empty map is used so that the lookups
                // below still run.
                val orderData = (order.extJson.toMap() ?: emptyMap<String, Any>())
                val accountId = orderData["channelUid"].toString().toChannelAccountUid()
                val amount = product.payAmount.toString()
                ucGameSdk.pay(activity, SDKParams().also {
                    // The sign value is read from nonceStr in the order's extJson, with MD5 fixed
                    // as its type.
                    it.put("sign", orderData["nonceStr"].toString())
                    it.put("signType", "MD5")
                    it.put("amount", amount)

                    it.put("cpOrderId", order.orderId)

                    it.put("accountId", accountId)
                })
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "Pay Exception = $e")
                callbackPayFailed(OmniResponseCode.payFailed, OmniResponseCode.payFailed.first to (e.localizedMessage
                        ?: ""))
            }
        }
    }

    /**
     * Get channel pay ext info
     */
    override fun getChannelPayExtInfo(product: Product): String {
        // The accountId falls back to an empty string when there is no current user; the amount is
        // the same payAmount string that pay sends.
        val extInfo = mapOf<String, String>(
                "accountId" to (CoreAccountManager.getInstance().user?.authUserId?.toChannelAccountUid() ?: ""),
                "amount" to product.payAmount.toString()
        )
        return extInfo.toJson()
    }

    // 充值回调: 支付框关闭，结果未知
    private fun callbackPayFinished() {
        // Both the SDK and channel results carry payUnKnown, because the closed window gives no
        // result.
        postPayProjectFailure(
                OmniBus,
                OmniResponseCode.payUnKnown,
                OmniResponseCode.payUnKnown,
                currentOrder
        )
    }

    // 充值回调: 支付失败
    fun callbackPayFailed(sdkResult: Pair<Int, String>, channelResult: Pair<Int, String>) {
        // pay's catch block uses this, passing payFailed with the exception message.
        postPayProjectFailure(
                OmniBus,
                sdkResult,
                channelResult,
                currentOrder
        )
    }

    /**
     * Role creation, entering the game and level-up all send the same role data.
     */
    override fun onCreateRole(roleInfo: RoleInfo) {
        submitGameRoleData(roleInfo)
    }

    override fun onEnterGame(roleInfo: RoleInfo) {
        submitGameRoleData(roleInfo)
    }

    override fun onRoleLevelUp(roleInfo: RoleInfo) {
        submitGameRoleData(roleInfo)
    }

    private fun submitGameRoleData(roleInfo: RoleInfo) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "submitGameRoleData(...) called")
        // Without a live activity the data is dropped without any report.
        val activity = cachedCurrentActivity?.get() ?: return
        try {
            if (DEBUG_MODE)
                Log.d("OmniSDK=> " + tag, "submitGameRoleData: $roleInfo")
            ucGameSdk.submitRoleData(activity, SDKParams().also {
                it.put("roleId", roleInfo.roleId)
                it.put("roleName", roleInfo.roleName)
                // Level and creation time go through toSafeLong, with 1L and 0L as arguments, so
                // both are sent as Long values.
                it.put("roleLevel", roleInfo.roleLevel.toSafeLong(1L))

                it.put("zoneId", roleInfo.zoneId)
                it.put("zoneName", roleInfo.zoneName)

                it.put("roleCTime", roleInfo.roleCreateTime.toSafeLong(0L))
            })
        } catch (e: Exception) {
            // Failures are swallowed and printed only in debug builds; nothing is posted to the
            // bus.
            if (DEBUG_MODE) e.printStackTrace()
        }

    }

    override fun onExit(activity: Activity, callback: ExitCallback) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "onExit(...) called")
        MainScope().launch {
            // The callback is stored before exit is called so that event 15 or 16 finds it.
            exitCallback = callback
            try {
                ucGameSdk.exit(activity, null)
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "Exit Exception = $e")
                // An exception counts as a confirmed exit so the game can still close.
                callbackExitResult(true)
            }
        }
    }

    /**
     * Only true invokes the callback, and it is cleared in every case so that a repeated event
     * cannot call it twice.
     */
    private fun callbackExitResult(success: Boolean) {
        if (success) {
            exitCallback?.onExit(true)
        }
        exitCallback = null    // clear
    }

    /**
     * Identify channel supported function
     */
    override fun isSupported(functionName: String): Boolean {
        // Only SINGLETON_LOGIN and SINGLETON_PAY report true; every other name reports false.
        return when (functionName) {
            // Singleton function constant
            ChannelFunctionName.SINGLETON_LOGIN.name, ChannelFunctionName.SINGLETON_PAY.name -> true
            else -> false
        }
    }

    /**
     * Identify channel supported method
     */
    override fun isMethodSupported(methodName: String): Boolean {
        // setUserInfo is the only method name this channel reports.
        return when (methodName) {
            "setUserInfo" -> true
            else -> false
        }
    }

    /**
     * Answers the switch request saved from event 23. An empty userId means the switch failed, and
     * the "uc__" prefix is stripped, so "uc__12345" is sent as account_id "12345".
     */
    fun setUserInfo(userId: String) {
        if (DEBUG_MODE)
            Log.d("OmniSDK=> " + tag, "setUserInfo: $userId")
        MainScope().launch {
            val activity = cachedCurrentActivity?.get() ?: return@launch
            try {
                val success = userId.isNotEmpty() // 用户是否切换成功
                val accountId = userId.replace("uc__", "")
                ucGameSdk.switchAccountCallback(activity, SDKParams().also {
                    it.put("sid", ucSid)
                    it.put("account_id", accountId)
                    it.put("success", success)
                })
                if (DEBUG_MODE)
                    Log.d("OmniSDK=> " + tag, "switchAccount success, account_id = $accountId, success = $success")
            } catch (e: AliNotInitException) {
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "switchAccount AliNotInitException = $e")
            } catch (e: AliLackActivityException) {
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "switchAccount AliLackActivityException = $e")
            } catch (e: Exception) {
                if (DEBUG_MODE)
                    Log.e("OmniSDK=> " + tag, "switchAccount Exception = $e")
            }
        }
    }

}
