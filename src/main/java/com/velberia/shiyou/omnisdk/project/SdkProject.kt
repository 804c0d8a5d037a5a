/*
 * Acts as one front object that takes application and activity lifecycle calls, account, payment,
 * share, ad, game event and permission calls, and forwards each to the general plugins,
 * DataReportManager and the current channel. Lifecycle callbacks mostly go to the plugins first,
 * then DataReportManager, then the channel, all inside one try, so a throw stops the rest of that
 * callback. Game events go to DataReportManager.ExternalMonitor before the channel, account,
 * payment and share calls go to their managers, and ad calls go only to the channel. The shared
 * state is the stored InitNotifier and PermissionCallback, which receive results from onCreate,
 * the bus subscriptions and requestPermissions. onCreate registers this object with OmniBus and
 * onDestroy unregisters it, while calls made by name prefer the channel and otherwise fall back to
 * the plugins that report support.
 */
package com.velberia.shiyou.omnisdk.project

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.basic.DialogUIUtils
import com.velberia.shiyou.omnisdk.basic.ReflectUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.getString
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.getPermissionResultJson
import com.velberia.shiyou.omnisdk.core.callback.inner.AdLoadCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.AdShowCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ResultCallback
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.InitParams
import com.velberia.shiyou.omnisdk.core.entity.PayInfo
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.core.getCpsOriginal
import com.velberia.shiyou.omnisdk.core.manager.DataReportManager
import com.velberia.shiyou.omnisdk.core.manager.InitManager
import com.velberia.shiyou.omnisdk.core.manager.PermissionManager
import com.velberia.shiyou.omnisdk.core.permission.PermissionHelper
import com.velberia.shiyou.omnisdk.core.permission.callback.RequestCallback
import com.velberia.shiyou.omnisdk.core.permission.entity.PermissionRequestModel
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.project.callback.EmulatorCallback
import com.velberia.shiyou.omnisdk.project.callback.ExitCallback
import com.velberia.shiyou.omnisdk.project.callback.InitNotifier
import com.velberia.shiyou.omnisdk.project.callback.PermissionCallback
import com.velberia.shiyou.omnisdk.project.emulator.EmulatorUtils
import com.velberia.shiyou.omnisdk.project.interfaces.IAction
import com.velberia.shiyou.omnisdk.project.interfaces.Project
import com.velberia.shiyou.omnisdk.project.manager.AccountManager
import com.velberia.shiyou.omnisdk.project.manager.FunctionManager
import com.velberia.shiyou.omnisdk.project.manager.OrderPayManager
import com.velberia.shiyou.omnisdk.project.manager.ShareManager
import com.velberia.shiyou.omnisdk.project.utils.BrowserUtils

import kotlinx.coroutines.runBlocking

/**
 * 项目入口，将生命周期与接口调用分发给插件、渠道和数据上报
 */
class SdkProject private constructor() : Project, IAction {

    /**
     * Prefix placed after "OmniSDK=> " in every log tag here. Logs and stack traces are written
     * only when DEBUG_MODE is on, so in other builds caught exceptions leave no trace.
     */
    private val TAG = "SdkProject# "

    /**
     * Holds the one instance built through the private constructor. The companion reads it into
     * instance, so every caller shares the same notifier and permission callback.
     */
    private object SingletonHolder {
        val holder = SdkProject()
    }

    /**
     * Receives init success or failure. It is read at the moment an event fires, so a notifier set
     * after initSuccess or initFailure has already run does not get that result. It is internal so
     * other code in the module can reach it.
     */
    internal var initNotifier: InitNotifier? = null
    /**
     * Target for every permission result, whether it comes from requestPermissions or from the
     * api_permission_result bus event. While it is null, results are dropped.
     */
    private var permissionCallback: PermissionCallback? = null

    companion object {
        @JvmField
        val instance = SingletonHolder.holder

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Only stores the params in SDKInfo for later readers. Nothing is started here, so it has to
     * run before any code that reads SDKInfo.initParams.
     */
    override fun initialize(initParams: InitParams) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> $TAG", "initialize called: $initParams")
        }
        SDKInfo.initParams = initParams
    }

    override fun onApplicationAttachBaseContext(base: Context?) {
        try {
            // If canInit returns false the method stops. If canInit throws, the exception is only
            // printed and initialization continues below.
            if (!base.canInit()) return
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
        // runBlocking holds the calling thread until the whole block finishes, so InitManager init
        // completes before any plugin, DataReportManager or the channel sees the base context.
        // InitManager.init sits outside the inner try, so a null base (through !!) or a failure
        // there propagates to the caller.
        runBlocking {
            InitManager.instance.init(base!!)
            // Failures from the plugins, reporting or the channel are only printed here, and the
            // InitManager step above stays done either way.
            try {
                val generalPlugins = PluginManager.instance.generalPlugins
                generalPlugins.forEach {
                    it.onApplicationAttachBaseContext(base)
                }

                DataReportManager.onApplicationAttachBaseContext(base)
                ChannelManager.instance.channel?.onApplicationAttachBaseContext(base)
            } catch (e: Exception) {
                if (DEBUG_MODE) e.printStackTrace()
            }
        }
    }

    override fun onApplicationCreate(application: Application) {
        try {
            // Same canInit gate as in attachBaseContext, but here it sits inside the try, so a
            // throwing canInit skips everything below instead of letting it continue.
            if (!application.canInit()) return
            // Libraries are loaded before any plugin or the channel gets onApplicationCreate.
            FunctionManager.instance.loadLibrary(application)
            PluginManager.instance.generalPlugins.forEach {
                it.onApplicationCreate(application)
            }
            DataReportManager.onApplicationCreate(application)
            ChannelManager.instance.channel?.onApplicationCreate(application)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    /**
     * The memory and terminate callbacks have no canInit check and run whenever the host forwards
     * them.
     */
    override fun onApplicationLowMemory() {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onApplicationLowMemory()
            }
            DataReportManager.onApplicationLowMemory()
            ChannelManager.instance.channel?.onApplicationLowMemory()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onApplicationTrimMemory() {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onApplicationTrimMemory()
            }
            DataReportManager.onApplicationTrimMemory()
            ChannelManager.instance.channel?.onApplicationTrimMemory()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onApplicationTerminate() {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onApplicationTerminate()
            }
            DataReportManager.onApplicationTerminate()
            ChannelManager.instance.channel?.onApplicationTerminate()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun setInitNotifier(notifier: InitNotifier) {
        // Replaces any earlier notifier, since only one is kept.
        this.initNotifier = notifier
    }

    /**
     * Subscribed to project_init_success. This object is registered for bus events in onCreate and
     * unregistered in onDestroy. The success is reported to DataReportManager before the game's
     * notifier hears of it.
     */
    @OmniSubscribe(eventType = "project_init_success")
    fun initSuccess() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> " + TAG, "initSuccess")
        }
        DataReportManager.InternalMonitor.onInitSuccess()
        initNotifier?.onSuccess()
    }

    @OmniSubscribe(eventType = "project_init_failure")
    fun initFailure(message: String) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> " + TAG, "initFailure")
        }
        // The failure is reported with OmniResponseCode.unspecified plus a Pair of that code's
        // first value and the bus message. For example, the message "timeout" gives
        // Pair(unspecified.first, "timeout"), and the notifier then gets the bare message.
        DataReportManager.InternalMonitor.onInitFail(
            OmniResponseCode.unspecified,
            Pair(OmniResponseCode.unspecified.first, message)
        )
        initNotifier?.onFailure(message)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> " + TAG, "onCreate")
        }
        try {
            // Registered before the privacy step so that bus events can reach initSuccess,
            // initFailure and onPermissionResult. onDestroy undoes it.
            OmniBus.register(this@SdkProject)

            // Everything below runs inside the lambda handed to showPrivacyAgreement. None of the
            // plugin, reporting, account, pay or channel setup happens until that helper invokes
            // the lambda.
            activity.showPrivacyAgreement {
                if (DEBUG_MODE) {
                    Log.d("OmniSDK=> " + TAG, "onCreate showPrivacyAgreement")
                }
                // Worker setup and the OAID fetch come before the plugins get onCreate, while
                // startWorker runs only near the end of this block.
                FunctionManager.instance.initWorker(activity)

                FunctionManager.instance.fetchOAId(activity)

                // Here each plugin has its own try, unlike the other lifecycle callbacks, so one
                // failing plugin does not keep the rest from getting onCreate.
                PluginManager.instance.generalPlugins.forEach {
                    try {
                        it.onCreate(activity, savedInstanceState)
                    } catch (e: Exception) {
                        if (DEBUG_MODE) e.printStackTrace()
                    }
                }
                // Goes through this class's addCommonAttribute, so the attribute reaches
                // DataReportManager and also the channel, which has not yet had onCreate at this
                // point.
                addCommonAttribute("ad_channel_id", SharePreferenceUtils.getCpsOriginal(activity))
                DataReportManager.onCreate(activity, savedInstanceState)
                // The init-start event follows DataReportManager.onCreate. initSuccess and
                // initFailure report the matching end events when the bus delivers them.
                DataReportManager.InternalMonitor.onInitStart()
                AccountManager.instance.onCreate()
                OrderPayManager.instance.onCreate()
                // A channel failure is sent to the notifier as an init failure, but the
                // FunctionManager steps below still run. e.message can be null, and then the
                // notifier receives the text "null".
                try {

                    ChannelManager.instance.channel?.onCreate(activity, savedInstanceState)
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    initNotifier?.onFailure(e.message.toString())
                }
                // These steps run after the channel's onCreate, whether or not it succeeded.
                FunctionManager.instance.sdkBaseInfo(activity)
                FunctionManager.instance.loadCountryCode()
                FunctionManager.instance.fetchDeviceId(activity)
                FunctionManager.instance.startWorker(activity)
                FunctionManager.instance.loadDataSwitch(activity)
                FunctionManager.instance.setDataConfig(activity)
            }
        } catch (e: Exception) {
            // Catches failures from register or from showPrivacyAgreement itself, plus any thrown
            // while the lambda runs inside that call. The notifier gets the message as an init
            // failure.
            if (DEBUG_MODE) e.printStackTrace()
            initNotifier?.onFailure(e.message.toString())
        }
    }

    override fun onStart(activity: Activity) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onStart(activity)
            }
            DataReportManager.onStart(activity)
            ChannelManager.instance.channel?.onStart(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onRestart(activity: Activity) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onRestart(activity)
            }
            DataReportManager.onRestart(activity)
            ChannelManager.instance.channel?.onRestart(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onResume(activity: Activity) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onResume(activity)
            }
            DataReportManager.onResume(activity)
            ChannelManager.instance.channel?.onResume(activity)
            // checkDelivered runs only after the plugins, reporting and the channel have resumed,
            // and it is skipped if any of them throws.
            FunctionManager.instance.checkDelivered(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onPause(activity: Activity) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onPause(activity)
            }
            DataReportManager.onPause(activity)
            ChannelManager.instance.channel?.onPause(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onStop(activity: Activity) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onStop(activity)
            }
            DataReportManager.onStop(activity)
            ChannelManager.instance.channel?.onStop(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onDestroy(activity: Activity) {
        try {
            // Unregistering comes first, so bus events that arrive during teardown no longer reach
            // this object. The account and pay managers are torn down before the plugins, the
            // reverse of onCreate, where they start after the plugins.
            OmniBus.unregister(this@SdkProject)
            AccountManager.instance.onDestroy()
            OrderPayManager.instance.onDestroy()
            PluginManager.instance.generalPlugins.forEach {
                it.onDestroy(activity)
            }
            DataReportManager.onDestroy(activity)
            ChannelManager.instance.channel?.onDestroy(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                // intent may be null and is handed on as is to every target.
                it.onNewIntent(activity, intent)
            }
            DataReportManager.onNewIntent(activity, intent)
            ChannelManager.instance.channel?.onNewIntent(activity, intent)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        try {
            // Every target gets the same outState Bundle, so values a plugin writes are visible to
            // DataReportManager and the channel that follow.
            PluginManager.instance.generalPlugins.forEach {
                it.onSaveInstanceState(activity, outState)
            }
            DataReportManager.onSaveInstanceState(activity, outState)
            ChannelManager.instance.channel?.onSaveInstanceState(activity, outState)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {
        try {
            // Each target likewise reads the same savedInstanceState bundle.
            PluginManager.instance.generalPlugins.forEach {
                it.onRestoreInstanceState(activity, savedInstanceState)
            }
            DataReportManager.onRestoreInstanceState(activity, savedInstanceState)
            ChannelManager.instance.channel?.onRestoreInstanceState(activity, savedInstanceState)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        try {
            PluginManager.instance.generalPlugins.forEach {
                it.onConfigurationChanged(activity, newConfig)
            }
            DataReportManager.onConfigurationChanged(activity, newConfig)
            ChannelManager.instance.channel?.onConfigurationChanged(activity, newConfig)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // requestCode and resultCode are not filtered here, so every target gets every result
            // and has to pick out its own.
            PluginManager.instance.generalPlugins.forEach {
                it.onActivityResult(activity, requestCode, resultCode, data)
            }
            DataReportManager.onActivityResult(activity, requestCode, resultCode, data)
            ChannelManager.instance.channel?.onActivityResult(activity, requestCode, resultCode, data)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        try {
            // Unlike most lifecycle callbacks, permission results skip DataReportManager and go
            // only to the plugins and the channel.
            PluginManager.instance.generalPlugins.forEach {
                it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
            }

            ChannelManager.instance.channel?.onRequestPermissionsResult(
                activity,
                requestCode,
                permissions,
                grantResults
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onBackPressed(activity: Activity) {
        try {
            // This callback also skips DataReportManager, and the plugins are told before the
            // channel.
            PluginManager.instance.generalPlugins.forEach {
                it.onBackPressed(activity)
            }
            ChannelManager.instance.channel?.onBackPressed(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?): Boolean {
        // The channel alone decides whether the key is consumed. With no channel the result is
        // false, and because there is no try, a channel exception reaches the caller.
        return ChannelManager.instance.channel?.onKeyDown(activity, keyCode, event) ?: false
    }

    override fun login(activity: Activity, loginParam: Map<String, String>) {
        try {
            // Account calls are handed to AccountManager. Exceptions are swallowed, so a failure
            // here returns silently.
            AccountManager.instance.login(activity, loginParam)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun logout(activity: Activity) {
        try {
            AccountManager.instance.logout(activity)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun switchAccount(activity: Activity, switchParam: Map<String, String>) {
        try {
            AccountManager.instance.switchAccount(activity, switchParam)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun bindAccount(activity: Activity, bindParam: Map<String, String>) {
        try {
            AccountManager.instance.bindAccount(activity, bindParam)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun getAccountMode(context: Context): Int {
        // The mode getters have no try, so an AccountManager exception propagates to the caller.
        return AccountManager.instance.getAccountMode(context)
    }

    override fun getSwitchAccountMode(context: Context): Int {
        return AccountManager.instance.getSwitchAccountMode(context)
    }

    override fun getBindAccountMode(context: Context): Int {
        return AccountManager.instance.getBindAccountMode(context)
    }

    override fun getUserInfo(): String {
        // A null user info becomes an empty string, so callers never receive null.
        return AccountManager.instance.getUserInfo().orEmpty()
    }

    override fun pay(activity: Activity, product: Product) {
        try {
            OrderPayManager.instance.pay(activity, product)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun restoreNotify(activity: Activity) {
        // Unlike pay, this call has no try, so its exceptions propagate.
        OrderPayManager.instance.restoreNotify(activity)
    }

    override fun share(activity: Activity, platform: String, param: ShareParam, callback: ResponseCallback) {
        try {
            // If an exception is thrown, the callback is not invoked.
            ShareManager.instance.launchShareEntryUi(activity, platform, param, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun loadInterstitial(context: Context, adId: String, callback: AdLoadCallback) {
        try {
            // Ads go only to the channel. With no channel the call does nothing and the callback
            // is never invoked.
            ChannelManager.instance.channel?.loadInterstitial(context, adId, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun showInterstitial(context: Context, adId: String, callback: AdShowCallback) {
        try {
            ChannelManager.instance.channel?.showInterstitial(context, adId, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun isInterstitialReady(vararg objects: Any): Boolean {
        try {
            // Returns false when there is no channel or when the channel throws. objects is passed
            // on unchanged with the spread operator.
            return ChannelManager.instance.channel?.isInterstitialReady(*objects) ?: false
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            return false
        }
    }

    override fun loadReward(context: Context, adId: String, callback: AdLoadCallback) {
        try {
            ChannelManager.instance.channel?.loadReward(context, adId, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun showReward(context: Context, adId: String, callback: AdShowCallback) {
        try {
            ChannelManager.instance.channel?.showReward(context, adId, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun isRewardReady(vararg objects: Any): Boolean {
        try {
            return ChannelManager.instance.channel?.isRewardReady(*objects) ?: false
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            return false
        }
    }

    override fun loadBanner(activity: Activity, adId: String, callback: AdLoadCallback) {
        try {
            ChannelManager.instance.channel?.loadBanner(activity, adId, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun showBanner(activity: Activity, adId: String, gravity: Int, container: ViewGroup?, callback: AdShowCallback) {
        try {
            // gravity and the nullable container are passed through untouched, and how they are
            // used is up to the channel.
            ChannelManager.instance.channel?.showBanner(activity, adId, gravity, container, callback)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun hideBanner(activity: Activity, adId: String) {
        try {
            ChannelManager.instance.channel?.hideBanner(activity, adId)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun isBannerReady(vararg objects: Any): Boolean {
        try {
            return ChannelManager.instance.channel?.isBannerReady(*objects) ?: false
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            return false
        }
    }

    override fun onCreateRole(roleInfo: RoleInfo) {
        try {
            // Game events are reported first. Both calls share one try, so a throw while reporting
            // means the channel never sees the event.
            DataReportManager.ExternalMonitor.onCreateRole(roleInfo)
            ChannelManager.instance.channel?.onCreateRole(roleInfo)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onEnterGame(roleInfo: RoleInfo) {
        try {
            DataReportManager.ExternalMonitor.onEnterGame(roleInfo)
            ChannelManager.instance.channel?.onEnterGame(roleInfo)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onRoleLevelUp(roleInfo: RoleInfo) {
        try {
            DataReportManager.ExternalMonitor.onRoleLevelUp(roleInfo)
            ChannelManager.instance.channel?.onRoleLevelUp(roleInfo)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onMissionBegin(
        roleInfo: RoleInfo,
        missionId: String,
        missionName: String,
        doMissionTimes: Int,
        roleCurrentPower: Int,
        customParams: String
    ) {
        try {
            // The six arguments go to both targets in the same order. Neither doMissionTimes nor
            // roleCurrentPower is checked here.
            DataReportManager.ExternalMonitor.onMissionBegin(
                roleInfo,
                missionId,
                missionName,
                doMissionTimes,
                roleCurrentPower,
                customParams
            )
            ChannelManager.instance.channel?.onMissionBegin(
                roleInfo,
                missionId,
                missionName,
                doMissionTimes,
                roleCurrentPower,
                customParams
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onMissionSuccess(
        roleInfo: RoleInfo,
        missionId: String,
        missionName: String,
        doMissionTimes: Int,
        roleCurrentPower: Int,
        customParams: String
    ) {
        try {
            DataReportManager.ExternalMonitor.onMissionSuccess(
                roleInfo,
                missionId,
                missionName,
                doMissionTimes,
                roleCurrentPower,
                customParams
            )
            ChannelManager.instance.channel?.onMissionSuccess(
                roleInfo,
                missionId,
                missionName,
                doMissionTimes,
                roleCurrentPower,
                customParams
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onMissionFail(
        roleInfo: RoleInfo,
        missionId: String,
        missionName: String,
        doMissionTimes: Int,
        roleCurrentPower: Int,
        customParams: String
    ) {
        try {
            DataReportManager.ExternalMonitor.onMissionFail(
                roleInfo,
                missionId,
                missionName,
                doMissionTimes,
                roleCurrentPower,
                customParams
            )
            ChannelManager.instance.channel?.onMissionFail(
                roleInfo,
                missionId,
                missionName,
                doMissionTimes,
                roleCurrentPower,
                customParams
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onVirtualCurrencyPurchase(
        roleInfo: RoleInfo,
        amount: Int,
        virtualCurrencyType: String,
        virtualCurrencyTotal: Int,
        gameTradeNo: String
    ) {
        try {
            // amount and virtualCurrencyTotal are passed on as given, and nothing here compares
            // them.
            DataReportManager.ExternalMonitor.onVirtualCurrencyPurchase(
                roleInfo,
                amount,
                virtualCurrencyType,
                virtualCurrencyTotal,
                gameTradeNo
            )
            ChannelManager.instance.channel?.onVirtualCurrencyPurchase(
                roleInfo,
                amount,
                virtualCurrencyType,
                virtualCurrencyTotal,
                gameTradeNo
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onVirtualCurrencyReward(
        roleInfo: RoleInfo,
        amount: Int,
        virtualCurrencyType: String,
        virtualCurrencyTotal: Int,
        gainChannel: String,
        gainChannelType: String,
        gameTradeNo: String
    ) {
        try {
            DataReportManager.ExternalMonitor.onVirtualCurrencyReward(
                roleInfo,
                amount,
                virtualCurrencyType,
                virtualCurrencyTotal,
                gainChannel,
                gainChannelType,
                gameTradeNo
            )
            ChannelManager.instance.channel?.onVirtualCurrencyReward(
                roleInfo,
                amount,
                virtualCurrencyType,
                virtualCurrencyTotal,
                gainChannel,
                gainChannelType,
                gameTradeNo
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onVirtualCurrencyConsume(
        roleInfo: RoleInfo,
        amount: Int,
        virtualCurrencyType: String,
        virtualCurrencyTotal: Int,
        itemName: String,
        itemNum: Int,
        itemType: String
    ) {
        try {
            DataReportManager.ExternalMonitor.onVirtualCurrencyConsume(
                roleInfo,
                amount,
                virtualCurrencyType,
                virtualCurrencyTotal,
                itemName,
                itemNum,
                itemType
            )
            ChannelManager.instance.channel?.onVirtualCurrencyConsume(
                roleInfo,
                amount,
                virtualCurrencyType,
                virtualCurrencyTotal,
                itemName,
                itemNum,
                itemType
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onEvent(roleInfo: RoleInfo, eventId: String, eventDesc: String, eventVal: Int, eventBody: String) {
        try {
            DataReportManager.ExternalMonitor.onEvent(roleInfo, eventId, eventDesc, eventVal, eventBody)
            ChannelManager.instance.channel?.onEvent(roleInfo, eventId, eventDesc, eventVal, eventBody)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onPayFinish(payInfo: PayInfo) {
        try {
            // Only reports the finished payment to reporting and the channel, and does not touch
            // OrderPayManager.
            DataReportManager.ExternalMonitor.onPayFinish(payInfo)
            ChannelManager.instance.channel?.onPayFinish(payInfo)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onGameLoadResource() {
        try {
            DataReportManager.ExternalMonitor.onGameLoadResource()
            ChannelManager.instance.channel?.onGameLoadResource()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onGameLoadConfig() {
        try {
            DataReportManager.ExternalMonitor.onGameLoadConfig()
            ChannelManager.instance.channel?.onGameLoadConfig()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onOpenAnnouncement() {
        try {
            DataReportManager.ExternalMonitor.onOpenAnnouncement()
            ChannelManager.instance.channel?.onOpenAnnouncement()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onCloseAnnouncement() {
        try {
            DataReportManager.ExternalMonitor.onCloseAnnouncement()
            ChannelManager.instance.channel?.onCloseAnnouncement()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onNewUserMission(roleInfo: RoleInfo) {
        try {
            DataReportManager.ExternalMonitor.onNewUserMission(roleInfo)
            ChannelManager.instance.channel?.onNewUserMission(roleInfo)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onPrivateFunCodeUse(
        roleInfo: RoleInfo,
        funCode: String,
        funCodeDesc: String,
        funCodeType: String,
        funCodeBatchId: String
    ) {
        try {
            // The private and public fun-code methods differ only in which reporting and channel
            // methods they call. Their arguments are identical.
            DataReportManager.ExternalMonitor.onPrivateFunCodeUse(
                roleInfo,
                funCode,
                funCodeDesc,
                funCodeType,
                funCodeBatchId
            )
            ChannelManager.instance.channel?.onPrivateFunCodeUse(
                roleInfo,
                funCode,
                funCodeDesc,
                funCodeType,
                funCodeBatchId
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onPublicFunCodeUse(
        roleInfo: RoleInfo,
        funCode: String,
        funCodeDesc: String,
        funCodeType: String,
        funCodeBatchId: String
    ) {
        try {
            DataReportManager.ExternalMonitor.onPublicFunCodeUse(
                roleInfo,
                funCode,
                funCodeDesc,
                funCodeType,
                funCodeBatchId
            )
            ChannelManager.instance.channel?.onPublicFunCodeUse(
                roleInfo,
                funCode,
                funCodeDesc,
                funCodeType,
                funCodeBatchId
            )
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun addCommonAttribute(key: String, value: String) {
        try {
            // onCreate also uses this for ad_channel_id. With no channel, only DataReportManager
            // receives the attribute.
            DataReportManager.ExternalMonitor.addCommonAttribute(key, value)
            ChannelManager.instance.channel?.addCommonAttribute(key, value)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun isMethodSupported(methodName: String): Boolean {
        try {
            // The channel is asked first, and a true answer returns without consulting the
            // plugins.
            val channelIsSupport = ChannelManager.instance.channel?.isMethodSupported(methodName) ?: false
            if (channelIsSupport) {
                return true
            }
            PluginManager.instance.generalPlugins.forEach {
                if (it.isMethodSupported(methodName)) {
                    // forEach is inline, so this return exits isMethodSupported itself as soon as
                    // one plugin reports support. For example, with plugins [A(false), B(true),
                    // C(true)], C is never asked.
                    return true
                }
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
        // The result is false when neither the channel nor any plugin supports the name, and also
        // when any check throws.
        return false
    }

    override fun invokeMethod(methodName: String, vararg objects: Any) {
        try {
            // succeed records whether any target handled the name. It decides whether the plugins
            // are tried and whether the not-supported message is logged.
            var succeed = false
            val channel = ChannelManager.instance.channel
            // When the channel supports the name, it is the only target, and the plugins are not
            // consulted even if they also support it.
            if (channel?.isMethodSupported(methodName) == true) {
                succeed = true
                if (DEBUG_MODE) {
                    Log.i("OmniSDK=> " + TAG, "channel support")
                }
                // A Kotlin vararg array is never null, so this only separates the no-argument call
                // from the call with arguments.
                if (objects.isNullOrEmpty()) {
                    ReflectUtils.reflect(channel).newInstance().method(methodName)
                } else {
                    ReflectUtils.reflect(channel).newInstance().method(methodName, *objects)
                }
            }
            if (!succeed) {
                // Unlike isMethodSupported, there is no early exit here: every plugin that reports
                // support is invoked. For example, with A(true) and B(true), both get the call. A
                // throw from one plugin skips the plugins after it.
                PluginManager.instance.generalPlugins.forEach {
                    if (it.isMethodSupported(methodName)) {
                        succeed = true
                        if (DEBUG_MODE) {
                            Log.i("OmniSDK=> " + TAG, "plugin support")
                        }
                        if (objects.isNullOrEmpty()) {
                            ReflectUtils.reflect(it).newInstance().method(methodName)
                        } else {
                            ReflectUtils.reflect(it).newInstance().method(methodName, *objects)
                        }
                    }
                }
            }
            // Reached when neither the channel nor any plugin supports the name. Outside debug
            // builds the call ends without any sign.
            if (!succeed) {
                if (DEBUG_MODE) {
                    Log.e(
                        "OmniSDK=> " + TAG,
                        "OmniSDK not support this method: " + methodName + ", check method name and params."
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure during the checks or the calls ends up here, and any targets not yet
            // reached are skipped.
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> " + TAG, "invokeMethod-error: check method name and params.")
            }
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun openBrowserActivity(context: Context, intent: Intent) {
        // There is no try here, so exceptions from BrowserUtils propagate.
        BrowserUtils.startBrowser(context, intent)
    }

    override fun openUserCenter(context: Context) {
        // Does nothing when no channel is set.
        ChannelManager.instance.channel?.openUserCenter(context)
    }

    override fun showScoreDialog(context: Context, callback: ResponseCallback) {
        try {
            // Support is checked with isMethodSupported, which also counts plugins, but only the
            // channel is called. If only a plugin reports support, or the channel is null, the
            // callback is not invoked.
            if (isMethodSupported("showScoreDialog")) {
                ChannelManager.instance.channel?.showScoreDialog(context, callback)
            }else{
                // The callback gets methodNoSupport when neither the channel nor any plugin
                // supports the method.
                callback.onFailure(OmniResponseCode.methodNoSupport)
                if (DEBUG_MODE) Log.e("OmniSDK=> " + TAG, "Channel not support this method")
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun getSocialInfo(activity: Activity, platformName: String, callback: ResultCallback) {
        try {
            // A plugin registered under platformName takes the call directly. When the chain
            // yields null, as it does when getPlugin finds no plugin, the call goes through
            // invokeMethod by name with the activity and the callback as arguments.
            PluginManager.instance.getPlugin(platformName)?.getSocialInfo(activity, callback) ?: run {
                invokeMethod("getSocialInfo", activity, callback)
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun getFriendInfo(activity: Activity, platformName: String, callback: ResultCallback) {
        try {
            PluginManager.instance.getPlugin(platformName)?.getFriendInfo(activity, callback) ?: run {
                invokeMethod("getFriendInfo", activity, callback)
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun invite(activity: Activity, platformName: String, json: String, callback: ResultCallback) {
        try {
            // Same routing as getSocialInfo, except that json is passed between the activity and
            // the callback in the fallback call.
            PluginManager.instance.getPlugin(platformName)?.invite(activity, json, callback) ?: run {
                invokeMethod("invite", activity, json, callback)
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun onExit(activity: Activity, callback: ExitCallback, gameCustom: Boolean) {
        try {
            val channel = ChannelManager.instance.channel
            // Without a channel, the SDK's own exit handling runs at once.
            if (channel == null) {
                showExitDialog(gameCustom, activity, callback)
            } else {
                channel.onExit(activity, object : com.velberia.shiyou.omnisdk.core.callback.inner.ExitCallback {
                    override fun onExit(channelExit: Boolean) {
                        // If the channel reports that it handled the exit, the game's callback
                        // gets onExit(false) and no dialog is shown. Otherwise the SDK's own exit
                        // handling follows.
                        if (channelExit) callback.onExit(false) else showExitDialog(
                            gameCustom,
                            activity,
                            callback
                        )
                    }
                })
            }
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }

    override fun checkIsEmulator(context: Context, callback: EmulatorCallback?, suspectNum: Int): Boolean {
        // Delegates to EmulatorUtils. callback may be null, and suspectNum is passed through
        // unchanged.
        return EmulatorUtils.getInstance().checkIsEmulator(context, callback, suspectNum)
    }

    override fun getPermissionGrantedStatus(activity: Activity, permission: String): Int {
        // Returns only the status field of the helper's result.
        return PermissionHelper.getPermissionGrantedStatus(
            activity,
            permission
        ).status
    }

    override fun requestPermissions(activity: Activity, permissionJson: String) {
        // Any parse error becomes null. Gson also returns null for empty input, so both cases take
        // the null branch below.
        val permissionRequestModel = try {
            val type = object : TypeToken<PermissionRequestModel>() {}.type
            Gson().fromJson<PermissionRequestModel>(permissionJson, type)
        } catch (e: JsonParseException) {
            if (DEBUG_MODE) e.printStackTrace()
            null
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            null
        }

        // A null model still produces a result, with allGranted false and empty granted and denied
        // lists, so a bad request is answered rather than dropped.
        if (permissionRequestModel == null) {
            if (DEBUG_MODE) {
                Log.e("OmniSDK=> " + TAG, "permissionRequestModel is null, request finish.")
            }
            permissionCallback?.onResult(
                getPermissionResultJson(
                    false,
                    listOf(),
                    listOf()
                )
            )
        } else {
            // permissionCallback is read when the result arrives, not when the request is made, so
            // whichever callback is registered at that moment receives it.
            PermissionManager.requestPermissions(activity, permissionRequestModel, object : RequestCallback {
                override fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
                    permissionCallback?.onResult(getPermissionResultJson(allGranted, grantedList, deniedList))
                }
            })
        }
    }

    override fun registerPermissionsCallback(callback: PermissionCallback) {
        // Replaces any previous callback. Only one is kept, and it serves both requestPermissions
        // and the bus event.
        permissionCallback = callback
    }

    /**
     * Subscribed to api_permission_result. The JSON arrives already built and is forwarded
     * unchanged.
     */
    @OmniSubscribe(eventType = "api_permission_result")
    fun onPermissionResult(permissionJson: String) {
        permissionCallback?.onResult(permissionJson)
    }

    internal fun showExitDialog(
        gameCustom: Boolean,
        activity: Activity,
        callback: ExitCallback
    ) {
        // With gameCustom set, no dialog is shown and the callback gets onExit(true) at once. That
        // is the only place in this class where true is passed.
        if (gameCustom) {
            callback.onExit(true)
        } else {
            // exit_title and exit_message are looked up as strings through the activity. The click
            // handler dismisses the dialog and then calls onExit(false).
            DialogUIUtils.showDialog(activity, getString("exit_title", activity), getString("exit_message", activity), false, { dialog, _ ->
                dialog?.dismiss()
                callback.onExit(false)
            })
        }
    }

    override fun dataConsumeEvent(roleInfo: RoleInfo, consumeNum: Int) {
        // Unlike the other event methods, reporting and the channel have separate try blocks here,
        // so the channel still receives the event when DataReportManager throws.
        try {
            DataReportManager.ExternalMonitor.dataConsumeEvent(roleInfo, consumeNum)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
        try {
            ChannelManager.instance.channel?.dataConsumeEvent(roleInfo, consumeNum)
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
        }
    }
}
