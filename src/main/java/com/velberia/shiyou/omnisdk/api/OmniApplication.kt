/*
 * Bridges the process to SdkProject. attachBaseContext and onCreate hand over the context first.
 * Then the OmniBus setup, the activity hook and SdkProject's own onCreate run in that order.
 * GameActivityCallbacks is one stateless object that filters activities by runtime class name
 * before forwarding. Memory and terminate callbacks pass straight through.
 */
package com.velberia.shiyou.omnisdk.api

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velberia.shiyou.omnisdk.api.bus.FlowBusMethods
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.project.SdkProject

/**
 * 游戏 Application 的基类：把应用生命周期和游戏 Activity 的生命周期交给 SdkProject。
 * SDK 自己的页面（com.velberia.shiyou.omnisdk 包下的 Activity）不是游戏 Activity，不转发。
 */
open class OmniApplication : Application() {

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so SdkProject receives the base context before
        // autoContext is set.
        SdkProject.instance.onApplicationAttachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that helpers which fall back to autoContext, such as SharePreferenceUtils
        // called without a context, work inside SdkProject.onApplicationCreate.
        ApplicationContextProvider.autoContext = this
        // The event table must be in place before anything registers on or posts to OmniBus. Both
        // belong to the process, which may create the Application more than once (e.g. in tests).
        if (EventManager["api_account_success"] == null) FlowBusMethods.initialize()
        if (!EventManager.isRegistered(OmniSDK.getInstance())) OmniBus.register(OmniSDK.getInstance())
        // Registered before onApplicationCreate, so every game activity created afterwards reaches
        // SdkProject.
        registerActivityLifecycleCallbacks(GameActivityCallbacks)
        SdkProject.instance.onApplicationCreate(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        SdkProject.instance.onApplicationLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The trim level is not passed on; SdkProject gets the same call for every level.
        SdkProject.instance.onApplicationTrimMemory()
    }

    override fun onTerminate() {
        super.onTerminate()
        SdkProject.instance.onApplicationTerminate()
    }

    private object GameActivityCallbacks : ActivityLifecycleCallbacks {
        /**
         * Checks the runtime class, so a game activity in its own package that extends
         * BaseActivity, e.g. com.game.MainActivity, still counts as a game activity.
         */
        private val Activity.isGame get() = !javaClass.name.startsWith("com.velberia.shiyou.omnisdk.")

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity.isGame) SdkProject.instance.onCreate(activity, savedInstanceState)
        }

        override fun onActivityStarted(activity: Activity) {
            if (activity.isGame) SdkProject.instance.onStart(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            if (activity.isGame) SdkProject.instance.onResume(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            if (activity.isGame) SdkProject.instance.onPause(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity.isGame) SdkProject.instance.onStop(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            if (activity.isGame) SdkProject.instance.onSaveInstanceState(activity, outState)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity.isGame) SdkProject.instance.onDestroy(activity)
        }
    }
}
