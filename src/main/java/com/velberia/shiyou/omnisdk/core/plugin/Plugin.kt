/*
 * Defines the plugin contract: IPlugin joins the application and activity lifecycle interfaces,
 * and Plugin gives every callback and action an empty default, so a subclass overrides only what
 * it needs. DataPlugin adds the data-monitor interfaces, and GeneralPlugin adds IAction with
 * defaults that report nothing supported. All three classes are abstract, so only concrete
 * subclasses can be instantiated.
 */
package com.velberia.shiyou.omnisdk.core.plugin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.velberia.shiyou.omnisdk.core.callback.inner.ExitCallback
import com.velberia.shiyou.omnisdk.core.callback.inner.ResultCallback
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.interfaces.IAction
import com.velberia.shiyou.omnisdk.core.interfaces.IActivityLifeCycle
import com.velberia.shiyou.omnisdk.core.interfaces.IApplicationLifeCycle
import com.velberia.shiyou.omnisdk.core.interfaces.IDataMonitor
import com.velberia.shiyou.omnisdk.core.interfaces.IInternalDataMonitor
import com.velberia.shiyou.omnisdk.core.interfaces.ISupported

/**
 * Declares no members of its own; it only merges the two lifecycle interfaces.
 */
interface IPlugin : IApplicationLifeCycle, IActivityLifeCycle

/**
 * Base of every plugin that PluginManager loads; each callback does nothing unless overridden.
 */
abstract class Plugin : IPlugin, ISupported {
    override fun onApplicationAttachBaseContext(base: Context?) {}
    override fun onApplicationCreate(application: Application) {}
    override fun onApplicationTerminate() {}
    override fun onApplicationLowMemory() {}
    override fun onApplicationTrimMemory() {}
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onStart(activity: Activity) {}
    override fun onRestart(activity: Activity) {}
    override fun onResume(activity: Activity) {}
    override fun onPause(activity: Activity) {}
    override fun onStop(activity: Activity) {}
    override fun onDestroy(activity: Activity) {}
    override fun onNewIntent(activity: Activity, intent: Intent?) {}
    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {}
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
    override fun onBackPressed(activity: Activity) {}
    /**
     * Returns false, the Android convention for a key event that is not consumed.
     */
    override fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?): Boolean = false
    /**
     * These actions are open with empty bodies, so calling one on a plugin that doesn't override
     * it does nothing and invokes no callback.
     */
    open fun login(activity: Activity, params: Map<String, String>) {}
    open fun logout(activity: Activity) {}
    open fun bindAccount(activity: Activity, params: Map<String, String>) {}
    open fun switchAccount(activity: Activity, params: Map<String, String>) {}
    open fun pay(activity: Activity, product: Product, order: Order) {}
    open fun payApi(context: Context) {}
}

/**
 * A data-report plugin; DataReportManager forwards the lifecycle and the game's data events to it.
 */
abstract class DataPlugin : Plugin(), IDataMonitor, IInternalDataMonitor

/**
 * A plugin whose lifecycle SdkProject forwards; the social calls return null when not supported.
 */
abstract class GeneralPlugin : Plugin(), IAction {
    /**
     * Defaults to false, so a subclass must override this to report any method as supported.
     */
    override fun isMethodSupported(methodName: String): Boolean = false
    /**
     * The default neither exits nor invokes the callback.
     */
    override fun onExit(activity: Activity, callback: ExitCallback) {}
    /**
     * The nullable Unit lets an override return Unit to show it handled the call, while the
     * default null marks it as unsupported.
     */
    open fun getSocialInfo(activity: Activity, callback: ResultCallback): Unit? = null
    open fun getFriendInfo(activity: Activity, callback: ResultCallback): Unit? = null
    open fun invite(activity: Activity, json: String, callback: ResultCallback): Unit? = null
}
