/*
 * Provides an abstract base for channel implementations that satisfies IChannel with default
 * behaviour, so a concrete channel overrides only the calls it actually handles. Most members do
 * nothing or report false or empty. A few produce results by themselves: onCreate posts an init
 * success event on OmniBus, logout posts a LOGOUT account success on OmniBus, and onExit answers
 * its callback with false at once. A subclass that overrides those three without calling super
 * takes over producing those results.
 */
package com.velberia.shiyou.omnisdk.core.channel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup

import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountChannelSuccess
import com.velberia.shiyou.omnisdk.core.bus.entity.postInitSuccess
import com.velberia.shiyou.omnisdk.core.callback.inner.AdLoadCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.AdShowCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ExitCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.PayInfo
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.RoleInfo
import com.velberia.shiyou.omnisdk.core.entity.ShareParam

/**
 * 渠道 SDK 抽象基类，开发者编写自己渠道实现类时只要继承本类，然后覆写方法即可，否则需要实现 IChannel 这里面的所有接口。
 */
abstract class Channel : IChannel {

    /**
     * Returns false for every name, so a caller that queries support sees nothing as supported
     * until a subclass overrides this.
     */
    override fun isMethodSupported(methodName: String) = false
    override fun addCommonAttribute(key: String, value: String) {}
    /**
     * Init success goes out on OmniBus as soon as the activity is created, so with this default a
     * channel counts as initialised immediately; an override that skips super posts no init event
     * from here.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) = postInitSuccess(OmniBus)
    override fun onResume(activity: Activity) {}
    override fun onPause(activity: Activity) {}
    override fun onDestroy(activity: Activity) {}
    override fun onStart(activity: Activity) {}
    override fun onStop(activity: Activity) {}
    override fun onRestart(activity: Activity) {}
    override fun onBackPressed(activity: Activity) {}
    /**
     * False reports the key event as not consumed by the channel.
     */
    override fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?) = false
    override fun onNewIntent(activity: Activity, intent: Intent?) {}
    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {}
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    /**
     * The callback is invoked synchronously with false before onExit returns.
     */
    override fun onExit(activity: Activity, callback: ExitCallback) = callback.onExit(false)
    /**
     * An empty array means the base channel declares no runtime permissions.
     */
    override fun permissions() = arrayOf<String>()
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
    override fun payApi(context: Context) {}
    override fun openUserCenter(context: Context) {}
    override fun onOpenAnnouncement() {}
    override fun onCloseAnnouncement() {}
    override fun onApplicationAttachBaseContext(base: Context?) {}
    override fun onApplicationCreate(application: Application) {}
    override fun onApplicationTerminate() {}
    override fun onApplicationLowMemory() {}
    override fun onApplicationTrimMemory() {}
    override fun onGameLoadConfig() {}
    override fun onGameLoadResource() {}
    /**
     * Does nothing and posts no event, so login produces no result through the bus unless a
     * subclass reports one.
     */
    override fun login(activity: Activity, loginParam: Map<String, String>) {}
    /**
     * Posts a LOGOUT account success on OmniBus straight away, so by default logout succeeds
     * without any channel-side work.
     */
    override fun logout(activity: Activity) = postAccountChannelSuccess(OmniBus, AccountResult.Type.LOGOUT)
    override fun switchAccount(activity: Activity, switchParam: Map<String, String>) {}
    override fun bindAccount(activity: Activity, bindParam: Map<String, String>) {}
    /**
     * No bus event or callback is produced, so a caller waiting on a payment result gets none from
     * this default.
     */
    override fun pay(activity: Activity, product: Product, order: Order) {}
    /**
     * An empty string stands for no channel-specific pay extension data.
     */
    override fun getChannelPayExtInfo(product: Product) = ""
    override fun onPayFinish(payInfo: PayInfo) {}
    /**
     * The load callback is never invoked here, so a caller waiting on it gets no answer from the
     * base class.
     */
    override fun loadBanner(activity: Activity, adId: String, callback: AdLoadCallback) {}
    /**
     * The vararg arguments are ignored and the answer is always false, so any caller that checks
     * readiness before showing sees the banner as not ready.
     */
    override fun isBannerReady(vararg objects: Any) = false
    override fun showBanner(activity: Activity, adId: String, gravity: Int, container: ViewGroup?, callback: AdShowCallback) {}
    override fun hideBanner(activity: Activity, adId: String) {}
    override fun loadInterstitial(context: Context, adId: String, callback: AdLoadCallback) {}
    /**
     * Same as the banner check: the arguments are ignored and the result is always false.
     */
    override fun isInterstitialReady(vararg objects: Any) = false
    override fun showInterstitial(context: Context, adId: String, callback: AdShowCallback) {}
    override fun loadReward(context: Context, adId: String, callback: AdLoadCallback) {}
    /**
     * The arguments are ignored and the result is always false, as for the other ad types.
     */
    override fun isRewardReady(vararg objects: Any) = false
    override fun showReward(context: Context, adId: String, callback: AdShowCallback) {}
    /**
     * The response callback is not invoked, so share gives no result unless overridden.
     */
    override fun share(activity: Activity, param: ShareParam, callback: ResponseCallback) {}
    override fun showScoreDialog(context: Context, callback: ResponseCallback) {}
    override fun onNewUserMission(roleInfo: RoleInfo) {}
    override fun onCreateRole(roleInfo: RoleInfo) {}
    override fun onEnterGame(roleInfo: RoleInfo) {}
    override fun onRoleLevelUp(roleInfo: RoleInfo) {}
    /**
     * This and the other role and mission tracking hooks report nothing by default; a channel
     * overrides only the events it forwards.
     */
    override fun onMissionBegin(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String) {}
    override fun onMissionSuccess(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String) {}
    override fun onMissionFail(roleInfo: RoleInfo, missionId: String, missionName: String, doMissionTimes: Int, roleCurrentPower: Int, customParams: String) {}
    override fun onVirtualCurrencyPurchase(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, gameTradeNo: String) {}
    override fun onVirtualCurrencyConsume(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, itemName: String, itemNum: Int, itemType: String) {}
    override fun onVirtualCurrencyReward(roleInfo: RoleInfo, amount: Int, virtualCurrencyType: String, virtualCurrencyTotal: Int, gainChannel: String, gainChannelType: String, gameTradeNo: String) {}
    override fun onEvent(roleInfo: RoleInfo, eventId: String, eventDesc: String, eventVal: Int, eventBody: String) {}
    override fun dataConsumeEvent(roleInfo: RoleInfo, consumeNum: Int) {}
    override fun onPublicFunCodeUse(roleInfo: RoleInfo, funCode: String, funCodeDesc: String, funCodeType: String, funCodeBatchId: String) {}
    /**
     * Like the public variant just above, this receives its arguments and discards them.
     */
    override fun onPrivateFunCodeUse(roleInfo: RoleInfo, funCode: String, funCodeDesc: String, funCodeType: String, funCodeBatchId: String) {}
}
