/*
 * Sends the game's login, logout, bind and switch requests to one account plugin. Before that it
 * checks for double clicks, the network state and the account modes worked out from the channel's
 * capabilities, and it renames each request's type key to accountType. Results come back as bus
 * events to onSuccess, onFailure, onCancel and onChannelAccountLogout. These update the cached
 * user, which is mirrored into CoreAccountManager, report the outcome to DataReportManager and
 * post it again on OmniBus as an API result. The handlers get events only between onCreate, which
 * registers this instance on OmniBus, and onDestroy.
 */
package com.velberia.shiyou.omnisdk.project.manager

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.basic.NetworkUtils
import com.velberia.shiyou.omnisdk.basic.UIUtils
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.toSafeInt
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountApiFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountApiKickedOutSuccess
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountApiSuccess
import com.velberia.shiyou.omnisdk.core.channel.Channel
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.ChannelFunctionName
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.manager.CoreAccountManager
import com.velberia.shiyou.omnisdk.core.manager.DataReportManager
import com.velberia.shiyou.omnisdk.core.plugin.Plugin
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.project.constant.PluginNode
import com.velberia.shiyou.omnisdk.project.entity.AccountMode
import com.velberia.shiyou.omnisdk.project.entity.BindAccountMode
import com.velberia.shiyou.omnisdk.project.entity.SwitchAccountMode
import com.velberia.shiyou.omnisdk.project.interfaces.IAccount

/**
 * 帐号管理器
 */
class AccountManager private constructor() : IAccount {

    companion object {

        private const val TAG = "AccountManager# "

        /**
         * 单例持有者
         */
        private object SingletonHolder {

            /**
             * Created when the companion object is initialized, because instance reads it at that
             * point, so every caller shares this one object.
             */
            val holder = AccountManager()
        }

        @JvmField
        val instance = SingletonHolder.holder

        fun getInstance(): AccountManager {
            return instance
        }
    }

    /**
     * 帐号信息
     */
    @Volatile
    private var user: User? = null

    /**
     * 渠道
     */
    private val channelInstance: Channel? = ChannelManager.instance.channel


    /**
     * 帐号插件
     */
    private val accountPlugin: Plugin? = PluginManager
        .getInstance().getPlugin(PluginNode.OMNI_ACCOUNT.pluginName)

    /**
     * The single key under which the plugin receives the account type, whatever key the caller
     * used.
     */
    private val accountTypeKey = "accountType"

    /**
     * 渠道帐号类型标识：accountType 为 -1 时使用渠道帐号类型
     */
    private val channelAccountTypeIdentifier = -1

    /**
     * 当渠道实现单例时，一律使用渠道帐号类型
     */
    private val channelAccountType: Int by lazy {
        // Evaluated on first use and then fixed. 0 is passed as the fallback to toSafeInt.
        SDKInfo.omniChannelId.toSafeInt(0)
    }

    /**
     * 是否开启聚合帐号
     */
    private val integratedAccountEnabled = SDKInfo.omniIntegratedAccount

    /**
     * 帐号模式：
     * 单体帐号 -> 直接使用渠道帐号
     * 单体帐号 -> 直接使用SDK帐号
     * 聚合帐号
     */
    private val accountMode: AccountMode by lazy {
        // The order of the branches decides the mode. A channel that supports SINGLETON_LOGIN gets
        // CHANNEL_SINGLETON even if it also supports INTEGRATED_LOGIN. With no channel, both
        // checks compare null to true and fall to SDK_SINGLETON.
        when {
            channelInstance?.isSupported(ChannelFunctionName.SINGLETON_LOGIN.name) == true -> {
                AccountMode.CHANNEL_SINGLETON
            }
            channelInstance?.isSupported(ChannelFunctionName.INTEGRATED_LOGIN.name) == true -> {
                if (integratedAccountEnabled) AccountMode.CHANNEL_AND_SDK_INTEGRATED else AccountMode.CHANNEL_SINGLETON
            }
            else -> {
                AccountMode.SDK_SINGLETON
            }
        }
    }

    private val switchAccountMode: SwitchAccountMode by lazy {
        when (accountMode) {
            AccountMode.CHANNEL_SINGLETON -> {
                // channelInstance is non-null here, because accountMode becomes CHANNEL_SINGLETON
                // only after a non-null isSupported call returns true.
                if (channelInstance!!.isSupported(ChannelFunctionName.SWITCH_ACCOUNT.name)) {
                    SwitchAccountMode.CHANNEL_SINGLETON
                } else {
                    SwitchAccountMode.NONE
                }
            }
            AccountMode.CHANNEL_AND_SDK_INTEGRATED -> {
                SwitchAccountMode.CHANNEL_AND_SDK_INTEGRATED
            }
            AccountMode.SDK_SINGLETON -> {
                SwitchAccountMode.SDK_SINGLETON
            }
        }
    }

    /**
     * Registering lets OmniBus deliver the project_account_* events to the annotated handlers
     * below.
     */
    fun onCreate() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $TAG", "calling OmniBus.register(this)")
        }
        OmniBus.register(this)
    }

    /**
     * After this the handlers get no more plugin results, so the cached user stops updating.
     */
    fun onDestroy() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $TAG", "OmniBus.unregister(this)")
        }
        OmniBus.unregister(this)
    }

    /**
     * 设置帐号信息
     */
    private fun setUserInfo(latestUser: User?) {
        // The write is volatile, so other threads reading getUser or getUserInfo see the latest
        // user; CoreAccountManager is kept equal to it.
        this.user = latestUser
        // 同步更新CoreAccountManager
        CoreAccountManager.getInstance().user = latestUser
    }

    /**
     * 获取游戏帐号信息
     */
    fun getUser(): User? {
        return user
    }

    override fun getUserInfo(): String? {
        // Returns null when no user is logged in or after a logout has cleared it.
        val user = this.user ?: return null
        // certification is always an empty string, and isRelated is true for every user type
        // except 1.
        return toJson(
            mapOf(
                "uid" to user.authUserId,
                "cpUid" to user.cpUid,
                "type" to user.type,
                "token" to user.tokenId,
                "showName" to user.showName,
                "certification" to "",
                "isRelated" to (user.type != 1),
                "ext" to user.extJson,
                "verifySign" to user.verifySign,
                "verifyTimestamp" to user.verifyTimestamp,
                "state" to user.state
            )
        )
    }

    /**
     * 绑定帐号模式，跟随帐号模式
     */
    private val bindAccountMode: BindAccountMode
        get() {
            // 未登录或帐号类型大于 1 时不支持绑定
            if ((user?.type ?: Int.MAX_VALUE) > 1) return BindAccountMode.NONE
            // This getter runs on every read, so it follows the current user. For example, type 1
            // under SDK_SINGLETON gives SDK_SINGLETON, while type 2, or no user at all
            // (Int.MAX_VALUE), gives NONE.
            return when (accountMode) {
                AccountMode.CHANNEL_SINGLETON -> {
                    BindAccountMode.NONE
                }
                AccountMode.CHANNEL_AND_SDK_INTEGRATED -> {
                    BindAccountMode.CHANNEL_AND_SDK_INTEGRATED
                }
                AccountMode.SDK_SINGLETON -> {
                    BindAccountMode.SDK_SINGLETON
                }
            }
        }

    override fun login(activity: Activity, loginParam: Map<String, String>) {
        // The start is reported before any check, so every early failure below is recorded as the
        // end of this attempt.
        DataReportManager.InternalMonitor.onAccountLoginStart()
        // A double click fails through onFailure, which reports a login failure and posts it on
        // the bus, unlike bind and switch, which return silently.
        if (UIUtils.isQuickDoubleClick()) {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $TAG", "click action is too fast")
            }
            onFailure(AccountResult.Type.LOGIN, OmniResponseCode.loginQuickDoubleClick)
            return
        }
        if (!NetworkUtils.isConnected(activity)) {
            onFailure(AccountResult.Type.LOGIN, OmniResponseCode.networkError)
            return
        }
        // For example, {"loginType":"3"} becomes {"accountType":"3"}. Without loginType,
        // retrieveAccountType gives 0.
        val params = convertToAccountTypeKey(loginParam, "loginType")
        val accountType = retrieveAccountType(params)

        if (DEBUG_MODE) {
            Log.i("OmniSDK=> $TAG", "login with type: $accountType")
        }
        // The channel's own type replaces the value when the caller asked for -1 or when the mode
        // is CHANNEL_SINGLETON. For example, loginType "5" with omniChannelId "12" under
        // CHANNEL_SINGLETON is sent as accountType "12".
        if (accountType == channelAccountTypeIdentifier || accountMode == AccountMode.CHANNEL_SINGLETON) {
            params[accountTypeKey] = channelAccountType.toString()
        }

        // Without an account plugin, login ends at once with methodNoSupport.
        if (accountPlugin == null) {
            onFailure(AccountResult.Type.LOGIN, OmniResponseCode.methodNoSupport)
        } else {
            accountPlugin.login(activity, params)
        }
    }

    override fun logout(activity: Activity) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $TAG", "logout(...) called")
        }
        DataReportManager.InternalMonitor.onAccountLogoutStart()

        // With no plugin this does nothing, so no logout result is ever posted.
        accountPlugin?.logout(activity)
    }

    override fun bindAccount(activity: Activity, bindParam: Map<String, String>) {
        // Unlike login, a double click here posts no failure, so the caller gets no result.
        if (UIUtils.isQuickDoubleClick()) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $TAG", "click action is too fast,ignore and return")
            }
            return
        }

        // Checked before the params are parsed; this rejects a bind for users who are not logged
        // in or whose type is above 1, and for CHANNEL_SINGLETON mode.
        if (bindAccountMode == BindAccountMode.NONE) {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $TAG", "Error: Can Not Provide Bind Account Function")
            }
            onFailure(AccountResult.Type.BIND, OmniResponseCode.methodNoSupport)
            return
        }

        val params = convertToAccountTypeKey(bindParam, "bindType")
        val accountType = retrieveAccountType(params)

        if (DEBUG_MODE) {
            Log.i("OmniSDK=> $TAG", "bind account with type: $accountType")
        }
        // Only an explicit -1 is replaced here; unlike login, the account mode does not force the
        // channel type.
        if (accountType == channelAccountTypeIdentifier) {
            params[accountTypeKey] = channelAccountType.toString()
        }

        if (accountPlugin == null) {
            onFailure(AccountResult.Type.BIND, OmniResponseCode.methodNoSupport)
        } else {
            accountPlugin.bindAccount(activity, params)
        }
    }

    override fun switchAccount(activity: Activity, switchParam: Map<String, String>) {
        if (UIUtils.isQuickDoubleClick()) {
            if (DEBUG_MODE) {
                Log.w("OmniSDK=> $TAG", "click action is too fast,ignore and return")
            }
            return
        }
        // NONE occurs only in CHANNEL_SINGLETON mode when the channel does not support
        // SWITCH_ACCOUNT.
        if (switchAccountMode == SwitchAccountMode.NONE) {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> $TAG", "Error: Can Not Provide Switch Account Function")
            }
            onFailure(AccountResult.Type.SWITCH, OmniResponseCode.methodNoSupport)
            return
        }
        val params = convertToAccountTypeKey(switchParam, "switchType")
        val accountType = retrieveAccountType(params)
        if (DEBUG_MODE) {
            Log.i("OmniSDK=> $TAG", "switch account with type: $accountType")
        }
        // In the CHANNEL_SINGLETON switch mode every switch uses the channel type, as login does
        // in the matching account mode.
        if (accountType == channelAccountTypeIdentifier || switchAccountMode == SwitchAccountMode.CHANNEL_SINGLETON) {
            params[accountTypeKey] = channelAccountType.toString()
        }
        if (accountPlugin == null) {
            onFailure(AccountResult.Type.SWITCH, OmniResponseCode.methodNoSupport)
        } else {
            accountPlugin.switchAccount(activity, params)
        }
    }

    @OmniSubscribe(eventType = "project_account_success")
    fun onSuccess(type: AccountResult.Type, resultUser: User?) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $TAG", "AccountEventType.ProjectSuccess posted($type)")
        }

        // A null user on LOGIN, SWITCH or BIND keeps the previous user, yet success is still
        // posted below. Only LOGIN reports a monitor event.
        when (type) {
            AccountResult.Type.LOGIN -> {
                if (resultUser != null) {
                    DataReportManager.InternalMonitor.onAccountLoginSuccess(resultUser)
                    setUserInfo(resultUser)
                }
            }
            AccountResult.Type.SWITCH -> {
                if (resultUser != null) {
                    setUserInfo(resultUser)
                }
            }
            AccountResult.Type.BIND -> {
                if (resultUser != null) {
                    setUserInfo(resultUser)
                }
            }
            // A logout clears the user here and in CoreAccountManager, so getUserInfo returns null
            // afterwards.
            AccountResult.Type.LOGOUT -> {
                DataReportManager.InternalMonitor.onAccountLogoutSuccess()
                setUserInfo(null)
            }
            else -> {}
        }
        // Posted for every type, including types with no branch above.
        OmniBus.postAccountApiSuccess(type)
    }

    @OmniSubscribe(eventType = "project_account_failure")
    fun onFailure(
        type: AccountResult.Type,
        sdkFailureResult: Pair<Int, String>,
        channelFailureResult: Pair<Int, String> = OmniResponseCode.unspecified
    ) {
        // Reached both from plugin events and from this class's own checks, which leave the
        // channel result as unspecified.
        if (DEBUG_MODE) {
            Log.e(
                "OmniSDK=> $TAG",
                "AccountEventType.ProjectFailure posted($type) : [ $sdkFailureResult , $channelFailureResult ]"
            )
        }

        // Only login and logout failures go to the monitor; bind and switch failures are only
        // posted.
        when (type) {
            AccountResult.Type.LOGIN -> {
                DataReportManager.InternalMonitor.onAccountLoginFail(
                    sdkFailureResult,
                    channelFailureResult
                )
            }
            AccountResult.Type.LOGOUT -> {
                DataReportManager.InternalMonitor.onAccountLogoutFail(
                    sdkFailureResult,
                    channelFailureResult
                )
            }
            else -> {}
        }
        // Passes both result pairs through unchanged, so listeners can tell SDK-side codes from
        // channel-side codes.
        OmniBus.postAccountApiFailure(type, sdkFailureResult, channelFailureResult)
    }

    @OmniSubscribe(eventType = "project_account_cancel")
    fun onCancel(type: AccountResult.Type) {
        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $TAG", "AccountEventType.ProjectCancel posted($type)")
        }
        if (type == AccountResult.Type.LOGIN) {
            DataReportManager.InternalMonitor.onAccountLoginCancel()
        }
        // A cancel reaches listeners as a failure with the accountCancelled code, not as its own
        // kind of event.
        OmniBus.postAccountApiFailure(
            type, OmniResponseCode.accountCancelled, OmniResponseCode.unspecified
        )
    }

    @OmniSubscribe(eventType = "project_account_channel_logout")
    fun onChannelAccountLogout(forceLogout: Boolean) {
        if (DEBUG_MODE) {
            Log.e("OmniSDK=> $TAG", "AccountEventType.ProjectChannelLogout posted, forceLogout = $forceLogout")
        }
        // A logout started by the channel is recorded as a logout success and clears the user,
        // like the LOGOUT branch of onSuccess.
        DataReportManager.InternalMonitor.onAccountLogoutSuccess()
        setUserInfo(null)
        // Posted as a kicked-out result rather than a normal logout success; forceLogout is passed
        // on to listeners as received.
        OmniBus.postAccountApiKickedOutSuccess(forceLogout)
    }

    override fun getAccountMode(context: Context): Int {
        // The first call fixes accountMode for the life of the process; context is not used.
        return accountMode.modeValue

    }

    override fun getSwitchAccountMode(context: Context): Int {
        // Fixed after its first evaluation, like accountMode.
        return switchAccountMode.modeValue

    }

    override fun getBindAccountMode(context: Context): Int {
        // Unlike the other two modes, this can change between calls as the user logs in, binds or
        // logs out.
        return bindAccountMode.modeValue

    }

    /**
     * 将 oldKey 对应的帐号类型转换为 accountType
     */
    private fun convertToAccountTypeKey(
        params: Map<String, String>,
        oldKey: String
    ): MutableMap<String, String> {
        // For example, {"bindType":"2","x":"y"} becomes {"x":"y","accountType":"2"}, and an
        // existing accountType is overwritten by the old key's value. Both branches return a new
        // map, so later writes do not touch the caller's map.
        return if (params.containsKey(oldKey)) {
            (params + (accountTypeKey to params[oldKey]!!) - oldKey).toMutableMap()
        } else {
            params.toMutableMap()
        }
    }

    private fun retrieveAccountType(params: Map<String, String>): Int {
        // Gives 0 when the key is missing, and passes 0 as the fallback for toSafeInt, so only a
        // value such as "-1" matches channelAccountTypeIdentifier.
        return params[accountTypeKey]?.toSafeInt(0) ?: 0
    }
}
