/*
 * Registers, in one place, the handlers the event bus uses to deliver events to SDK components.
 * Each call to EventManager.add pairs a subscriber class name, an event name and a payload type
 * name with a lambda that casts the subscriber and payload and then calls the matching method.
 * Events are grouped into project, api and misc sections. Nothing here is registered until
 * initialize runs, and a payload of the wrong type makes its lambda throw ClassCastException.
 */
package com.velberia.shiyou.omnisdk.api.bus

import android.util.Log
import com.velberia.shiyou.omnisdk.api.OmniSDK
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.core.manager.PermissionManager
import com.velberia.shiyou.omnisdk.project.SdkProject
import com.velberia.shiyou.omnisdk.project.manager.AccountManager
import com.velberia.shiyou.omnisdk.project.manager.OrderPayManager
import com.velberia.shiyou.omnisdk.project.ui.PayFragment

/**
 * @description 事务总线分发的方法，集中管理
 * @group main functions
 */
object FlowBusMethods {

    /**
     * Makes all the registrations in a single pass; each call passes class names as strings, so
     * renaming a payload or subscriber class changes the key that is registered.
     */
    fun initialize() {
        // The call is logged only in debug builds.
        if (DEBUG_MODE) {
            Log.i("OmniSDK=> " + "FlowBusMethods", "initialize")
        }

        // project

        EventManager.add(SdkProject::class.java.name, "project_init_success", "java.lang.Object", true) { subscriber: Any, _: Any? -> (subscriber as SdkProject).initSuccess() }

        // The payload must be a non-null String; a null message fails the cast before initFailure
        // is called.
        EventManager.add(SdkProject::class.java.name, "project_init_failure", String::class.java.name, true) { subscriber: Any, message: Any? -> (message as String).let { (subscriber as SdkProject).initFailure(it) } }

        // PayFragment and OrderPayManager both register for project_pay_success,
        // project_pay_failure and project_pay_cancel, so each of those event names has two
        // handlers.
        EventManager.add(PayFragment::class.java.name, "project_pay_success", PayResult::class.java.name) { host: Any, result: Any? -> (host as PayFragment).onSuccess(result as PayResult) }

        EventManager.add(PayFragment::class.java.name, "project_pay_failure", PayResult::class.java.name) { host: Any, result: Any? -> (host as PayFragment).onFailure(result as PayResult) }

        // Events with no useful payload are typed as java.lang.Object, and the lambda ignores the
        // second argument.
        EventManager.add(PayFragment::class.java.name, "project_pay_cancel", "java.lang.Object") { host: Any, _: Any? -> (host as PayFragment).onCancel() }

        // Only OrderPayManager registers for the background success event; PayFragment has no
        // entry for it.
        EventManager.add(OrderPayManager::class.java.name, "project_pay_background_success", PayResult::class.java.name) { host: Any, result: Any? -> (host as OrderPayManager).onBackgroundSuccess(result as PayResult) }

        EventManager.add(OrderPayManager::class.java.name, "project_pay_success", PayResult::class.java.name) { host: Any, result: Any? -> (host as OrderPayManager).onSuccess(result as PayResult) }

        EventManager.add(OrderPayManager::class.java.name, "project_pay_failure", PayResult::class.java.name) { host: Any, result: Any? -> (host as OrderPayManager).onFailure(result as PayResult) }

        EventManager.add(OrderPayManager::class.java.name, "project_pay_cancel", "java.lang.Object") { host: Any, _: Any? -> (host as OrderPayManager).onCancel() }

        // The AccountResult is split into its type and user fields before AccountManager.onSuccess
        // is called, so the subscriber never receives the whole result object.
        EventManager.add(AccountManager::class.java.name, "project_account_success", AccountResult::class.java.name) { subscriber: Any, result: Any? -> (result as AccountResult).let { (subscriber as AccountManager).onSuccess(it.type, it.user) } }

        EventManager.add(AccountManager::class.java.name, "project_account_failure", AccountResult::class.java.name) { subscriber: Any, result: Any? -> (result as AccountResult).let { (subscriber as AccountManager).onFailure(it.type, it.sdkResult, it.channelResult) } }

        // Cancel carries only the AccountResult.Type, not a full AccountResult, so the sender must
        // post the bare type.
        EventManager.add(AccountManager::class.java.name, "project_account_cancel", AccountResult.Type::class.java.name) { subscriber: Any, result: Any? -> (result as AccountResult.Type).let { (subscriber as AccountManager).onCancel(it) } }

        // In Kotlin, Boolean::class.java is the primitive class, so the registered type name is
        // "boolean" rather than "java.lang.Boolean".
        EventManager.add(AccountManager::class.java.name, "project_account_channel_logout", Boolean::class.java.name) { subscriber: Any, forceLogout: Any? -> (forceLogout as Boolean).let { (subscriber as AccountManager).onChannelAccountLogout(it) } }

        // api

        EventManager.add(OmniSDK::class.java.name, "api_pay_success", PayResult::class.java.name) { host: Any, result: Any? -> (host as OmniSDK).onPaySuccess(result as PayResult) }

        EventManager.add(OmniSDK::class.java.name, "api_pay_failure", PayResult::class.java.name) { host: Any, result: Any? -> (host as OmniSDK).onPayFailure(result as PayResult) }

        // Pay cancel at API level carries the product id as a String, while the project-level
        // cancel events carry no payload.
        EventManager.add(OmniSDK::class.java.name, "api_pay_cancel", String::class.java.name) { host: Any, productId: Any? -> (host as OmniSDK).onPayCancel(productId as String) }

        // The API success handler receives only the account type, while the project-level success
        // handler receives the AccountResult and passes on its user.
        EventManager.add(OmniSDK::class.java.name, "api_account_success", AccountResult.Type::class.java.name) { subscriber: Any, type: Any? -> (type as AccountResult.Type).let { (subscriber as OmniSDK).onAccountSuccess(it) } }

        EventManager.add(OmniSDK::class.java.name, "api_account_failure", AccountResult::class.java.name) { subscriber: Any, result: Any? -> (result as AccountResult).let { (subscriber as OmniSDK).onAccountFailure(it.type, it.sdkResult, it.channelResult) } }

        EventManager.add(OmniSDK::class.java.name, "api_kicked_out_success", Boolean::class.java.name) { subscriber: Any, forceLogout: Any? -> (forceLogout as Boolean).let { (subscriber as OmniSDK).onKickedOutSuccess(it) } }

        // misc

        EventManager.add(SdkProject::class.java.name, "api_permission_result", String::class.java.name, true) { subscriber: Any, message: Any? -> (subscriber as SdkProject).onPermissionResult(message as String) }

        // A permission result goes to SdkProject under the api event name and to PermissionManager
        // under a separate internal event name, with a String payload in both cases.
        EventManager.add(PermissionManager::class.java.name, "internal_permission_result", String::class.java.name, true) { subscriber: Any, message: Any? -> (subscriber as PermissionManager).onPermissionResult(message as String) }

    }

}
