/*
 * Contracts between the SDK core and its channels and plugins: lifecycle forwarding, account, pay,
 * share, ad and exit actions, analytics from the game and from the SDK, capability checks and
 * error tracking. Most action methods return nothing, and their outcomes come back through the
 * callback interfaces or the OmniBus posts in BusEvents.
 */
package com.velberia.shiyou.omnisdk.core.interfaces

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import com.velberia.shiyou.omnisdk.core.callback.inner.AdLoadCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.AdShowCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ExitCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.entity.EventBreadcrumb
import com.velberia.shiyou.omnisdk.core.entity.EventData
import com.velberia.shiyou.omnisdk.core.entity.EventLevel
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.PayInfo
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.core.entity.User

/**
 * Mirrors the Application callbacks. base may be null, and onApplicationTrimMemory carries no trim
 * level.
 */
interface IApplicationLifeCycle {
    fun onApplicationAttachBaseContext(base: Context?)
    fun onApplicationCreate(application: Application)
    fun onApplicationTerminate()
    fun onApplicationLowMemory()
    fun onApplicationTrimMemory()
}

/**
 * Mirrors the Activity callbacks, each taking the activity so one implementer can serve any
 * activity. onKeyDown returns a Boolean like Activity.onKeyDown, and permissions and grantResults
 * are parallel arrays.
 */
interface IActivityLifeCycle {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?)
    fun onStart(activity: Activity)
    fun onRestart(activity: Activity)
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)
    fun onStop(activity: Activity)
    fun onDestroy(activity: Activity)
    fun onNewIntent(activity: Activity, intent: Intent?)
    fun onSaveInstanceState(activity: Activity, outState: Bundle)
    fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle)
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration)
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    fun onBackPressed(activity: Activity)
    fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?): Boolean
}

/**
 * Login, switch and bind return nothing. Their outcomes arrive as AccountResult through the
 * channel_account_* posts, where a BIND success carries the bind data before the login data.
 */
interface IAccount {
    fun login(activity: Activity, loginParam: Map<String, String>)
    fun logout(activity: Activity)
    fun switchAccount(activity: Activity, switchParam: Map<String, String>)
    fun bindAccount(activity: Activity, bindParam: Map<String, String>)
    fun openUserCenter(context: Context)
}

interface IPay {
    /**
     * Takes the backend's Order as well as the Product, so an order exists before pay is called.
     * Outcomes travel as PayResult on the pay posts.
     */
    fun pay(activity: Activity, product: Product, order: Order)
    fun payApi(context: Context)
}

interface IShare {
    fun share(activity: Activity, param: ShareParam, callback: ResponseCallback)
    fun showScoreDialog(context: Context, callback: ResponseCallback)
}

interface IPermission {
    fun permissions(): Array<String>
}

/**
 * onExit reports back only through the ExitCallback it is given.
 */
interface IAction {
    fun isMethodSupported(methodName: String): Boolean
    fun onExit(activity: Activity, callback: ExitCallback)
}

/**
 * Each of the three ad formats has a load, a readiness check and a show method, and only banners
 * can be hidden. The readiness checks take untyped varargs.
 */
interface IAd {
    fun loadBanner(activity: Activity, adId: String, callback: AdLoadCallback)
    fun isBannerReady(vararg objects: Any): Boolean
    fun showBanner(activity: Activity, adId: String, gravity: Int, container: ViewGroup?, callback: AdShowCallback)
    fun hideBanner(activity: Activity, adId: String)
    fun loadInterstitial(context: Context, adId: String, callback: AdLoadCallback)
    fun isInterstitialReady(vararg objects: Any): Boolean
    fun showInterstitial(context: Context, adId: String, callback: AdShowCallback)
    fun loadReward(context: Context, adId: String, callback: AdLoadCallback)
    fun isRewardReady(vararg objects: Any): Boolean
    fun showReward(context: Context, adId: String, callback: AdShowCallback)
}

/**
 * Analytics reported by the game. Most events carry the current RoleInfo, and the three mission
 * events share one parameter list.
 */
interface IDataMonitor {
    fun onCreateRole(roleInfo: RoleInfo)
    fun onEnterGame(roleInfo: RoleInfo)
    fun onRoleLevelUp(roleInfo: RoleInfo)
    fun onMissionBegin(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String)
    fun onMissionSuccess(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String)
    fun onMissionFail(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String)
    fun onVirtualCurrencyPurchase(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, gameTradeNo: String)
    fun onVirtualCurrencyReward(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, gainChannel: String, gainChannelType: String, gameTradeNo: String)
    fun onVirtualCurrencyConsume(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, itemName: String, itemNum: Int, itemType: String)
    fun onEvent(roleInfo: RoleInfo, eventId: String, eventDesc: String, eventVal: Int, eventBody: String)
    fun onPayFinish(payInfo: PayInfo)
    fun onGameLoadResource()
    fun onGameLoadConfig()
    fun onOpenAnnouncement()
    fun onCloseAnnouncement()
    fun onNewUserMission(roleInfo: RoleInfo)
    fun onPrivateFunCodeUse(roleInfo: RoleInfo, funCode: String, funCodeDesc: String, funCodeType: String, funCodeBatchId: String)
    fun onPublicFunCodeUse(roleInfo: RoleInfo, funCode: String, funCodeDesc: String, funCodeType: String, funCodeBatchId: String)
    fun addCommonAttribute(key: String, value: String)
    fun dataConsumeEvent(roleInfo: RoleInfo, consumeNum: Int)
}

/**
 * The default answers false, so an implementer that does not override it reports every
 * ChannelFunctionName and PluginFunctionName as unsupported.
 */
interface ISupported {
    /** functionName is a ChannelFunctionName or PluginFunctionName name. */
    fun isSupported(functionName: String): Boolean = false
}

/**
 * The SDK's tracking of its own flows as start, success and fail steps, with cancel steps for
 * login and pay. Results are code and message pairs whose message may be null.
 */
interface IInternalDataMonitor {
    fun onInitStart()
    fun onInitSuccess()
    fun onInitFail(sdkResult: Pair<Int, String?>, channelResult: Pair<Int, String?>)
    fun onAccountLoginStart()
    fun onAccountLoginSuccess(user: User)
    fun onAccountLoginCancel()
    fun onAccountLoginFail(sdkResult: Pair<Int, String?>, channelResult: Pair<Int, String?>)
    fun onAccountLogoutStart()
    fun onAccountLogoutSuccess()
    fun onAccountLogoutFail(sdkResult: Pair<Int, String?>, channelResult: Pair<Int, String?>)
    fun onAccountRegisterStart()
    fun onAccountRegisterSuccess(accountId: String, type: String)
    fun onAccountRegisterFailed(result: Pair<Int, String?>)
    fun onRealNameSuccess(accountId: String)
    fun onRealNameFailed(result: Pair<Int, String?>)
    fun onPayStart(product: Product)
    fun onPayCreateOrderSuccess(product: Product, order: Order)
    fun onPaySuccess(product: Product, order: Order)
    fun onPayCancel(product: Product, order: Order)
    /**
     * order is nullable here, unlike in onPaySuccess and onPayCancel, so a failure can be reported
     * without an order.
     */
    fun onPayFail(sdkResult: Pair<Int, String?>, channelResult: Pair<Int, String?>, product: Product, order: Order?)
    fun trackChannelCustomEvent(eventId: String, eventDesc: String, eventValue: Int, eventData: Map<String, Any?>)
    fun trackChannelLoginEvent(eventId: Int, eventName: String, eventProperties: Map<String, Any?>?)
    fun trackChannelPayEvent(eventId: Int, eventName: String, eventProperties: Map<String, Any?>?)
}

/**
 * Error reporting: initialize with a context and an optional map, then set user, context, tag and
 * breadcrumb data. Messages and events take an EventLevel and optional EventData.
 */
interface IErrorTrack {
    fun initialize(context: Context, initMap: Map<String, Any>?)
    fun setUser(id: String, username: String?, extMap: Map<String, String>?)
    fun setContextData(contextMap: Map<String, Any>)
    fun setTagData(tagMap: Map<String, Any>)
    fun setBreadcrumb(breadcrumbs: List<EventBreadcrumb>)
    fun trackMessage(message: String, eventLevel: EventLevel, eventData: EventData?)
    fun trackException(throwable: Throwable, eventData: EventData?)
    fun trackEvent(eventName: String, eventLevel: EventLevel, eventData: EventData?)
    fun shutdown()
}
