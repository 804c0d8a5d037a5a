/*
 * Gathers every capability of the project layer into one interface by extending the lifecycle,
 * account, payment, ad and data-reporting interfaces and adding initialisation, sharing, browser,
 * user center, rating, social, exit, emulator and permission calls. Most results go back through
 * callbacks passed in or registered here; only checkIsEmulator, getPermissionGrantedStatus and the
 * inherited account getters return a value directly. setInitNotifier registers where the outcome
 * of initialisation is reported, and registerPermissionsCallback does the same for permission
 * requests.
 */
package com.velberia.shiyou.omnisdk.project.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ResultCallback
import com.velberia.shiyou.omnisdk.core.entity.InitParams
import com.velberia.shiyou.omnisdk.core.entity.ShareParam
import com.velberia.shiyou.omnisdk.core.interfaces.IActivityLifeCycle
import com.velberia.shiyou.omnisdk.core.interfaces.IAd
import com.velberia.shiyou.omnisdk.core.interfaces.IApplicationLifeCycle
import com.velberia.shiyou.omnisdk.core.interfaces.IDataMonitor
import com.velberia.shiyou.omnisdk.project.callback.EmulatorCallback
import com.velberia.shiyou.omnisdk.project.callback.ExitCallback
import com.velberia.shiyou.omnisdk.project.callback.InitNotifier
import com.velberia.shiyou.omnisdk.project.callback.PermissionCallback

/**
 * 项目层对外提供的全部能力：生命周期、帐号、支付、分享、广告、数据上报与其它功能
 */
interface Project : IApplicationLifeCycle, IActivityLifeCycle, IAccount, IPay, IAd, IDataMonitor {

    fun initialize(initParams: InitParams)

    fun setInitNotifier(notifier: InitNotifier)

    fun share(activity: Activity, platform: String, param: ShareParam, callback: ResponseCallback)

    fun openBrowserActivity(context: Context, intent: Intent)

    fun openUserCenter(context: Context)

    fun showScoreDialog(context: Context, callback: ResponseCallback)

    fun getSocialInfo(activity: Activity, platformName: String, callback: ResultCallback)

    fun getFriendInfo(activity: Activity, platformName: String, callback: ResultCallback)

    fun invite(activity: Activity, platformName: String, json: String, callback: ResultCallback)

    fun onExit(activity: Activity, callback: ExitCallback, gameCustom: Boolean)

    fun checkIsEmulator(context: Context, callback: EmulatorCallback?, suspectNum: Int): Boolean

    fun getPermissionGrantedStatus(activity: Activity, permission: String): Int

    fun requestPermissions(activity: Activity, permissionJson: String)

    fun registerPermissionsCallback(callback: PermissionCallback)
}
