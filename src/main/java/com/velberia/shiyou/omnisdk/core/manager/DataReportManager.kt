/*
 * Fans out host lifecycle callbacks and analytics events to whatever data plugins PluginManager
 * holds at the moment of each call. DataReportManager acts as one IPlugin, and every lifecycle
 * method except onKeyDown loops over the data-plugin list. The nested InternalMonitor relays
 * events raised inside the SDK, such as init, login, logout, registration, real-name, payment and
 * channel tracking, to IInternalDataMonitor plugins. ExternalMonitor relays role, mission,
 * currency, function-code, loading and custom events to IDataMonitor plugins. No state is kept
 * here, and under DEBUG_MODE the two monitors log each call before forwarding it.
 */
package com.velberia.shiyou.omnisdk.core.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.PayInfo
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.interfaces.IDataMonitor
import com.velberia.shiyou.omnisdk.core.interfaces.IInternalDataMonitor
import com.velberia.shiyou.omnisdk.core.plugin.DataPlugin
import com.velberia.shiyou.omnisdk.core.plugin.IPlugin
import com.velberia.shiyou.omnisdk.core.plugin.Plugin
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager

/**
 * Being an object, one instance serves the whole process while relaying to many plugins. Each
 * forwarding loop runs in the order PluginManager returns. Because forEach does not catch, a
 * plugin that throws ends the loop, the remaining plugins are skipped, and the exception reaches
 * the caller.
 */
object DataReportManager : IPlugin {
    /**
     * Computed on every read rather than stored, so each callback sees the registry as it stands
     * at that moment. A null result skips forwarding entirely, and an empty list does the same.
     */
    private val dataPluginList: List<IPlugin>?
        get() = PluginManager.getInstance().getDataPlugins()

    /**
     * The nullable base context is forwarded unchanged, so each plugin must cope with null itself.
     */
    override fun onApplicationAttachBaseContext(base: Context?) {
        dataPluginList?.forEach {
            it.onApplicationAttachBaseContext(base)
        }
    }

    override fun onApplicationCreate(application: Application) {
        dataPluginList?.forEach {
            it.onApplicationCreate(application)
        }
    }

    override fun onApplicationLowMemory() {
        dataPluginList?.forEach {
            it.onApplicationLowMemory()
        }
    }

    /**
     * No trim level is passed on, so plugins receive only the bare notification and cannot tell
     * its severity from this call.
     */
    override fun onApplicationTrimMemory() {
        dataPluginList?.forEach {
            it.onApplicationTrimMemory()
        }
    }

    override fun onApplicationTerminate() {
        dataPluginList?.forEach {
            it.onApplicationTerminate()
        }
    }

    /**
     * savedInstanceState is null on a fresh start and is passed through as is, so each plugin
     * decides for itself whether the activity is being recreated.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        dataPluginList?.forEach {
            it.onCreate(activity, savedInstanceState)
        }
    }

    override fun onStart(activity: Activity) {
        dataPluginList?.forEach {
            it.onStart(activity)
        }
    }

    override fun onRestart(activity: Activity) {
        dataPluginList?.forEach {
            it.onRestart(activity)
        }
    }

    override fun onResume(activity: Activity) {
        dataPluginList?.forEach {
            it.onResume(activity)
        }
    }

    override fun onPause(activity: Activity) {
        dataPluginList?.forEach {
            it.onPause(activity)
        }
    }

    override fun onStop(activity: Activity) {
        dataPluginList?.forEach {
            it.onStop(activity)
        }
    }

    override fun onDestroy(activity: Activity) {
        dataPluginList?.forEach {
            it.onDestroy(activity)
        }
    }

    /**
     * The intent may be null and is forwarded without inspection.
     */
    override fun onNewIntent(activity: Activity, intent: Intent?) {
        dataPluginList?.forEach {
            it.onNewIntent(activity, intent)
        }
    }

    /**
     * The same outState Bundle is handed to every plugin in turn. Keys written by one plugin are
     * therefore visible to the next, and a later plugin can overwrite them if it uses the same
     * key.
     */
    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        dataPluginList?.forEach {
            it.onSaveInstanceState(activity, outState)
        }
    }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {
        dataPluginList?.forEach {
            it.onRestoreInstanceState(activity, savedInstanceState)
        }
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        dataPluginList?.forEach {
            it.onConfigurationChanged(activity, newConfig)
        }
    }

    /**
     * Every plugin receives every result whatever the requestCode, so each plugin must match only
     * its own request codes.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        dataPluginList?.forEach {
            it.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The same arrays go to every plugin, and grantResults[i] belongs to permissions[i].
        dataPluginList?.forEach {
            it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        }
    }

    /**
     * Forwarded to every plugin; nothing here decides whether the back press is handled.
     */
    override fun onBackPressed(activity: Activity) {
        dataPluginList?.forEach {
            it.onBackPressed(activity)
        }
    }

    /**
     * Returns false without asking any data plugin, so this manager never reports a key event as
     * consumed.
     */
    override fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Picks the registered plugins of type [T]: those named in [includePluginNames] if it is
     * not empty, otherwise all except those in [excludePluginNames], otherwise none.
     */
    private inline fun<reified T : Plugin> filterPlugins(
        includePluginNames: Set<String>?,
        excludePluginNames: Set<String>?
    ): Set<T> {
        // Map from registered plugin name to plugin; its keys are the names that the include and
        // exclude sets are matched against.
        val allPlugin = PluginManager.getInstance().getAllPlugin()
        // reified T lets the is-check run at runtime, so only plugins of that class or its
        // subtypes remain, still keyed by name.
        val typedPlugins = allPlugin.filterValues { it is T }
        // The chosen names are mapped back to plugins in a LinkedHashSet that keeps their order.
        // The lookup and the cast to T succeed because every name came from the already filtered
        // typedPlugins map.
        return typedPlugins.keys
            .run {
                // Include takes precedence, so when both sets are non-empty the exclude set is
                // ignored. Because of the == true test, a null set and an empty set count alike.
                when {
                    // With typed names [a, b, c] and include {b, z}, the result is [b]. z is
                    // dropped silently because only registered names can match, and the order
                    // follows the registry map, not the include set.
                    includePluginNames?.isNotEmpty() == true -> intersect(includePluginNames)
                    // Reached only when include is null or empty. With typed names [a, b, c] and
                    // exclude {a}, the result is [b, c], which is every typed plugin except a.
                    excludePluginNames?.isNotEmpty() == true -> subtract(excludePluginNames)
                    else -> emptySet()
                }
            }.mapTo(LinkedHashSet()) { pluginName -> typedPlugins[pluginName] as T }
    }

    /**
     * Receives events raised inside the SDK and relays each one to all IInternalDataMonitor
     * plugins. Only trackChannelCustomEventWithDataPlugins narrows delivery by plugin name.
     */
    object InternalMonitor : IInternalDataMonitor {
        /**
         * Prefix for this monitor's debug log tag. Every Log.d call joins it with "OmniSDK=> " so
         * this monitor's lines can be filtered apart from ExternalMonitor's.
         */
        private const val tag: String = "DataReportManager(InternalMonitor)# "

        /**
         * Queried on every call like dataPluginList, but the type argument asks PluginManager only
         * for plugins usable as IInternalDataMonitor.
         */
        private val internalDataMonitors
            get() = PluginManager.getInstance().getDataPlugins<IInternalDataMonitor>()

        override fun onInitStart() {
            // Each method logs before forwarding and only when DEBUG_MODE is set. Most log lines
            // carry only the method name, not the arguments.
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onInitStart() called")
            internalDataMonitors?.forEach {
                it.onInitStart()
            }
        }

        override fun onInitSuccess() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onInitSuccess() called")
            internalDataMonitors?.forEach {
                it.onInitSuccess()
            }
        }

        /**
         * The SDK-side and channel-side results are passed on together and unchanged, each as a
         * pair of an Int and an optional String.
         */
        override fun onInitFail(sdkResult: Pair<Int, String?>, channelResult: Pair<Int, String?>) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onInitFail(...) called")
            internalDataMonitors?.forEach {
                it.onInitFail(sdkResult, channelResult)
            }
        }

        override fun onAccountLoginStart() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLoginStart() called")
            internalDataMonitors?.forEach {
                it.onAccountLoginStart()
            }
        }

        /**
         * The same User instance is given to every plugin in turn, so any change a plugin makes to
         * it is seen by the plugins after it.
         */
        override fun onAccountLoginSuccess(user: User) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLoginSuccess(...) called")
            internalDataMonitors?.forEach {
                it.onAccountLoginSuccess(user)
            }
        }

        override fun onAccountLoginCancel() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLoginCancel(...) called")
            internalDataMonitors?.forEach {
                it.onAccountLoginCancel()
            }
        }

        /**
         * Same two-pair shape as onInitFail, so plugins can report SDK and channel outcomes side
         * by side.
         */
        override fun onAccountLoginFail(
            sdkResult: Pair<Int, String?>,
            channelResult: Pair<Int, String?>,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLoginFail(...) called")
            internalDataMonitors?.forEach {
                it.onAccountLoginFail(sdkResult, channelResult)
            }
        }

        override fun onAccountLogoutStart() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLogoutStart(...) called")
            internalDataMonitors?.forEach {
                it.onAccountLogoutStart()
            }
        }

        override fun onAccountLogoutSuccess() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLogoutSuccess(...) called")
            internalDataMonitors?.forEach {
                it.onAccountLogoutSuccess()
            }
        }

        override fun onAccountLogoutFail(
            sdkResult: Pair<Int, String?>,
            channelResult: Pair<Int, String?>,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountLogoutFail(...) called")
            internalDataMonitors?.forEach {
                it.onAccountLogoutFail(sdkResult, channelResult)
            }
        }

        override fun onAccountRegisterStart() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountRegisterStart() called")
            internalDataMonitors?.forEach {
                it.onAccountRegisterStart()
            }
        }

        /**
         * accountId and type are forwarded exactly as received, with no validation here.
         */
        override fun onAccountRegisterSuccess(accountId: String, type: String) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountRegisterSuccess(...) called")
            internalDataMonitors?.forEach {
                it.onAccountRegisterSuccess(accountId, type)
            }
        }

        /**
         * Unlike the login and logout failures, registration failure carries a single result pair
         * with no separate channel result.
         */
        override fun onAccountRegisterFailed(result: Pair<Int, String?>) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onAccountRegisterFailed(...) called")
            internalDataMonitors?.forEach {
                it.onAccountRegisterFailed(result)
            }
        }

        /**
         * Real-name outcomes follow the registration pattern: an account id on success and one
         * result pair on failure.
         */
        override fun onRealNameSuccess(accountId: String) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onRealNameSuccess(...) called")
            internalDataMonitors?.forEach {
                it.onRealNameSuccess(accountId)
            }
        }

        override fun onRealNameFailed(result: Pair<Int, String?>) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onRealNameFailed(...) called")
            internalDataMonitors?.forEach {
                it.onRealNameFailed(result)
            }
        }

        /**
         * Only the product is known at this step; the later pay callbacks add the Order as well.
         */
        override fun onPayStart(product: Product) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPayStart(...) called")
            internalDataMonitors?.forEach {
                it.onPayStart(product)
            }
        }

        /**
         * Forwards the product together with the order that was created for it.
         */
        override fun onPayCreateOrderSuccess(product: Product, order: Order) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPayCreateOrderSuccess(...) called")
            internalDataMonitors?.forEach {
                it.onPayCreateOrderSuccess(product, order)
            }
        }

        override fun onPaySuccess(product: Product, order: Order) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPaySuccess() called")
            internalDataMonitors?.forEach {
                it.onPaySuccess(product, order)
            }
        }

        /**
         * Cancellation, like success, always carries a non-null Order.
         */
        override fun onPayCancel(product: Product, order: Order) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPayCancel() called")
            internalDataMonitors?.forEach {
                it.onPayCancel(product, order)
            }
        }

        /**
         * order is nullable here, unlike in onPaySuccess and onPayCancel. A null order is
         * forwarded as null, so plugins must handle its absence.
         */
        override fun onPayFail(
            sdkResult: Pair<Int, String?>,
            channelResult: Pair<Int, String?>,
            product: Product,
            order: Order?,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPayFail(...) called")
            internalDataMonitors?.forEach {
                it.onPayFail(sdkResult, channelResult, product, order)
            }
        }

        /**
         * Broadcasts to every IInternalDataMonitor. To limit delivery to named plugins, use
         * trackChannelCustomEventWithDataPlugins instead.
         */
        override fun trackChannelCustomEvent(
            eventId: String,
            eventDesc: String,
            eventValue: Int,
            eventData: Map<String, Any?>,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "trackChannelCustomEvent(...) called")
            internalDataMonitors?.forEach {
                it.trackChannelCustomEvent(eventId, eventDesc, eventValue, eventData)
            }
        }

        /**
         * Targets DataPlugin instances picked by name rather than the IInternalDataMonitor list.
         * With the defaults, only a DataPlugin registered under the name thinking receives the
         * event. Passing includePluginNames = null together with excludePluginNames = null reaches
         * no plugin at all. An empty include set with exclude {x} reaches every DataPlugin except
         * x.
         */
        fun trackChannelCustomEventWithDataPlugins(
            eventId: String,
            eventDesc: String,
            eventValue: Int,
            eventData: Map<String, Any?>,
            includePluginNames: Set<String>? = setOf("thinking"),
            excludePluginNames: Set<String>? = null,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "trackChannelCustomEventWithDataPlugins(...) called")
            // The selection is resolved on every call, so a plugin registered later under a
            // matching name is included from its next call onward.
            val dataPlugins =
                DataReportManager.filterPlugins<DataPlugin>(includePluginNames, excludePluginNames)
            dataPlugins.forEach { plugin ->
                if (DEBUG_MODE) {
                    // Each chosen target is logged by class name, so debug output shows exactly
                    // which plugins the name filter selected.
                    Log.d("OmniSDK=> $tag", "${plugin::class.java.name}.trackChannelCustomEvent(...) called")
                }
                plugin.trackChannelCustomEvent(eventId, eventDesc, eventValue, eventData)
            }
        }

        override fun trackChannelLoginEvent(
            eventId: Int,
            eventName: String,
            eventProperties: Map<String, Any?>?
        ) {
            // Unlike most methods here, this log line also records eventId and eventName.
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "trackChannelLoginEvent(...) called: [ $eventId , $eventName ]")
            internalDataMonitors?.forEach {
                it.trackChannelLoginEvent(eventId, eventName, eventProperties)
            }
        }

        override fun trackChannelPayEvent(eventId: Int, eventName: String, eventProperties: Map<String, Any?>?
        ) {
            // Same logging and forwarding shape as the login event, with eventProperties possibly
            // null and passed on as is.
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "trackChannelPayEvent(...) called: [ $eventId , $eventName ]")
            internalDataMonitors?.forEach {
                it.trackChannelPayEvent(eventId, eventName, eventProperties)
            }
        }
    }

    /**
     * Relays events reported by the game about roles, missions, virtual currency, function codes,
     * payment completion, loading and announcements to every IDataMonitor plugin. Each method logs
     * one line under DEBUG_MODE and then loops over the list.
     */
    object ExternalMonitor : IDataMonitor {
        private const val tag: String = "DataReportManager(ExternalMonitor)# "

        /**
         * Fetched fresh on every call and typed so that only plugins PluginManager returns as
         * IDataMonitor are reached.
         */
        private val externalDataMonitors
            get() = PluginManager.getInstance().getDataPlugins<IDataMonitor>()

        /**
         * The RoleInfo instance is shared by every plugin in the loop.
         */
        override fun onCreateRole(roleInfo: RoleInfo) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onCreateRole(...) called")
            externalDataMonitors?.forEach {
                it.onCreateRole(roleInfo)
            }
        }

        override fun onEnterGame(roleInfo: RoleInfo) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onEnterGame(...) called")
            externalDataMonitors?.forEach {
                it.onEnterGame(roleInfo)
            }
        }

        override fun onRoleLevelUp(roleInfo: RoleInfo) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onRoleLevelUp(...) called")
            externalDataMonitors?.forEach {
                it.onRoleLevelUp(roleInfo)
            }
        }

        /**
         * The mission begin, success and fail calls take the same six parameters and forward them
         * in the same order. customParams is a single String that is passed through without
         * parsing.
         */
        override fun onMissionBegin(
            roleInfo: RoleInfo,
            missionId: String,
            missionName: String,
            doMissionTimes: Int,
            roleCurrentPower: Int,
            customParams: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onMissionBegin(...) called")
            externalDataMonitors?.forEach {
                it.onMissionBegin(
                    roleInfo,
                    missionId,
                    missionName,
                    doMissionTimes,
                    roleCurrentPower,
                    customParams
                )
            }
        }

        override fun onMissionSuccess(
            roleInfo: RoleInfo,
            missionId: String,
            missionName: String,
            doMissionTimes: Int,
            roleCurrentPower: Int,
            customParams: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onMissionSuccess(...) called")
            externalDataMonitors?.forEach {
                it.onMissionSuccess(
                    roleInfo,
                    missionId,
                    missionName,
                    doMissionTimes,
                    roleCurrentPower,
                    customParams
                )
            }
        }

        override fun onMissionFail(
            roleInfo: RoleInfo,
            missionId: String,
            missionName: String,
            doMissionTimes: Int,
            roleCurrentPower: Int,
            customParams: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onMissionFail(...) called")
            externalDataMonitors?.forEach {
                it.onMissionFail(
                    roleInfo,
                    missionId,
                    missionName,
                    doMissionTimes,
                    roleCurrentPower,
                    customParams
                )
            }
        }

        /**
         * amount and virtualCurrencyTotal are forwarded unchanged, with no check here that they
         * agree with each other.
         */
        override fun onVirtualCurrencyPurchase(
            roleInfo: RoleInfo,
            amount: Int,
            virtualCurrencyType: String,
            virtualCurrencyTotal: Int,
            gameTradeNo: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onVirtualCurrencyPurchase(...) called")
            externalDataMonitors?.forEach {
                it.onVirtualCurrencyPurchase(
                    roleInfo,
                    amount,
                    virtualCurrencyType,
                    virtualCurrencyTotal,
                    gameTradeNo
                )
            }
        }

        /**
         * Carries the same currency fields as a purchase plus gainChannel and gainChannelType,
         * which describe where the reward came from.
         */
        override fun onVirtualCurrencyReward(
            roleInfo: RoleInfo,
            amount: Int,
            virtualCurrencyType: String,
            virtualCurrencyTotal: Int,
            gainChannel: String,
            gainChannelType: String,
            gameTradeNo: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onVirtualCurrencyReward(...) called")
            externalDataMonitors?.forEach {
                it.onVirtualCurrencyReward(
                    roleInfo,
                    amount,
                    virtualCurrencyType,
                    virtualCurrencyTotal,
                    gainChannel,
                    gainChannelType,
                    gameTradeNo
                )
            }
        }

        /**
         * Carries the consumed item's name, count and type alongside the currency figures.
         */
        override fun onVirtualCurrencyConsume(
            roleInfo: RoleInfo,
            amount: Int,
            virtualCurrencyType: String,
            virtualCurrencyTotal: Int,
            itemName: String,
            itemNum: Int,
            itemType: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onVirtualCurrencyConsume(...) called")
            externalDataMonitors?.forEach {
                it.onVirtualCurrencyConsume(
                    roleInfo,
                    amount,
                    virtualCurrencyType,
                    virtualCurrencyTotal,
                    itemName,
                    itemNum,
                    itemType
                )
            }
        }

        /**
         * eventBody is a plain String that is forwarded as is, whereas the internal
         * trackChannelCustomEvent takes a Map.
         */
        override fun onEvent(
            roleInfo: RoleInfo,
            eventId: String,
            eventDesc: String,
            eventVal: Int,
            eventBody: String,
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onEvent(...) called")
            externalDataMonitors?.forEach {
                it.onEvent(roleInfo, eventId, eventDesc, eventVal, eventBody)
            }
        }

        /**
         * Only the PayInfo is forwarded; no order or product state from InternalMonitor is
         * combined with it.
         */
        override fun onPayFinish(payInfo: PayInfo) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPayFinish(...) called")
            externalDataMonitors?.forEach {
                it.onPayFinish(payInfo)
            }
        }

        /**
         * The loading and announcement calls take no arguments and only notify the plugins.
         */
        override fun onGameLoadResource() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onGameLoadResource(...) called")
            externalDataMonitors?.forEach {
                it.onGameLoadResource()
            }
        }

        override fun onGameLoadConfig() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onGameLoadConfig(...) called")
            externalDataMonitors?.forEach {
                it.onGameLoadConfig()
            }
        }

        override fun onOpenAnnouncement() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onOpenAnnouncement(...) called")
            externalDataMonitors?.forEach {
                it.onOpenAnnouncement()
            }
        }

        override fun onCloseAnnouncement() {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onCloseAnnouncement(...) called")
            externalDataMonitors?.forEach {
                it.onCloseAnnouncement()
            }
        }

        override fun onNewUserMission(roleInfo: RoleInfo) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onNewUserMission(...) called")
            externalDataMonitors?.forEach {
                it.onNewUserMission(roleInfo)
            }
        }

        /**
         * The private and public function-code calls take the same parameters. Which of the two
         * methods is called decides which callback the plugins receive.
         */
        override fun onPrivateFunCodeUse(
            roleInfo: RoleInfo,
            funCode: String,
            funCodeDesc: String,
            funCodeType: String,
            funCodeBatchId: String
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPrivateFunCodeUse(...) called")
            externalDataMonitors?.forEach {
                it.onPrivateFunCodeUse(roleInfo, funCode, funCodeDesc, funCodeType, funCodeBatchId)
            }
        }

        override fun onPublicFunCodeUse(
            roleInfo: RoleInfo,
            funCode: String,
            funCodeDesc: String,
            funCodeType: String,
            funCodeBatchId: String
        ) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "onPublicFunCodeUse(...) called")
            externalDataMonitors?.forEach {
                it.onPublicFunCodeUse(roleInfo, funCode, funCodeDesc, funCodeType, funCodeBatchId)
            }
        }

        /**
         * Nothing is stored here. Plugins receive the key and value only if they are in the list
         * at the moment of this call, so a plugin registered later never gets it from this call.
         */
        override fun addCommonAttribute(key: String, value: String) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "addCommonAttribute(...) called")
            externalDataMonitors?.forEach {
                it.addCommonAttribute(key, value)
            }
        }

        /**
         * consumeNum is forwarded with the role, unchanged.
         */
        override fun dataConsumeEvent(roleInfo: RoleInfo, consumeNum: Int) {
            if (DEBUG_MODE) Log.d("OmniSDK=> $tag", "dataConsumeEvent(...) called")
            externalDataMonitors?.forEach {
                it.dataConsumeEvent(roleInfo, consumeNum)
            }
        }
    }
}
