/*
 * Routes account-plugin bus events to the login, bind and logout view models and to AccountApi.
 * For each of these four subscriber types, the first register call adds event handlers to
 * EventManager under that type's class name, and every call then hands the subscriber to OmniBus.
 * Each handler casts the event payload and calls the matching callback. Subscribers of any other
 * type are ignored by both register and unregister.
 */
package com.velberia.shiyou.omnisdk.plugin.account.bus

import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.vm.BaseViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.BindEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.LoginEntryViewModel
import com.velberia.shiyou.omnisdk.plugin.account.vm.LogoutViewModel
import java.util.concurrent.atomic.AtomicBoolean

object AccountBusEventManager {
    /**
     * There is one flag per subscriber type. compareAndSet flips it from false to true for exactly
     * one caller, so handlers are added at most once per type, even under concurrent registration.
     */
    private val loginEntryEventsInitialized = AtomicBoolean(false)
    private val bindEntryEventsInitialized = AtomicBoolean(false)
    private val logoutEventsInitialized = AtomicBoolean(false)
    private val accountApiEventsInitialized = AtomicBoolean(false)

    fun register(subscriber: Any) {
        when (subscriber) {
            is LoginEntryViewModel -> {
                if (loginEntryEventsInitialized.compareAndSet(false, true)) {
                    initializeBusEvents<LoginEntryViewModel>()
                }
                // This runs on every register, not just the first, so each instance of the type
                // reaches OmniBus.
                OmniBus.register(subscriber)
            }

            is BindEntryViewModel -> {
                if (bindEntryEventsInitialized.compareAndSet(false, true)) {
                    initializeBusEvents<BindEntryViewModel>()
                }
                OmniBus.register(subscriber)
            }

            is LogoutViewModel -> {
                if (logoutEventsInitialized.compareAndSet(false, true)) {
                    initializeBusEvents<LogoutViewModel>()
                }
                OmniBus.register(subscriber)
            }

            is AccountApi -> {
                if (accountApiEventsInitialized.compareAndSet(false, true)) {
                    initializeAccountApiBusEvents()
                }
                OmniBus.register(subscriber)
            }
        }
    }

    /**
     * Only the OmniBus registration is undone. The EventManager handlers and the flags stay, so a
     * later register of the same type skips initialization.
     */
    fun unregister(subscriber: Any) {
        when (subscriber) {
            is LoginEntryViewModel -> OmniBus.unregister(subscriber)
            is BindEntryViewModel -> OmniBus.unregister(subscriber)
            is LogoutViewModel -> OmniBus.unregister(subscriber)
            is AccountApi -> OmniBus.unregister(subscriber)
        }
    }

    /**
     * The reified T supplies both the class name and the safe cast, so a subscriber that is not a
     * T is skipped without error.
     */
    private inline fun <reified T : BaseViewModel> initializeBusEvents() {
        EventManager.add(T::class.java.name, "channel_account_success", AccountResult::class.java.name) { subscriber, any ->
            val result = any as AccountResult
            (subscriber as? T)?.onSuccess(result.type, result.channelLoginData, result.channelBindData)
        }
        EventManager.add(T::class.java.name, "channel_account_failure", AccountResult::class.java.name) { subscriber, any ->
            val result = any as AccountResult
            (subscriber as? T)?.onFailure(result.type, result.channelResult)
        }
        // Unlike success and failure, the cancel payload is a bare AccountResult.Type rather than
        // an AccountResult.
        EventManager.add(T::class.java.name, "channel_account_cancel", AccountResult.Type::class.java.name) { subscriber, any ->
            val type = any as AccountResult.Type
            (subscriber as? T)?.onCancel(type)
        }
    }

    /**
     * These handlers cast the subscriber with as rather than as?, so a subscriber that is not an
     * AccountApi would throw ClassCastException.
     */
    private fun initializeAccountApiBusEvents() {
        // The logout payload is a Boolean, while switch passes a String token.
        EventManager.add(AccountApi::class.java.name, "channel_account_logout", Boolean::class.java.name) { subscriber, any ->
            val forceLogout = any as Boolean
            (subscriber as AccountApi).onChannelAccountLogout(forceLogout)
        }
        EventManager.add(AccountApi::class.java.name, "channel_account_switch", String::class.java.name) { subscriber, any ->
            val token = any as String
            (subscriber as AccountApi).onChannelSwitch(token)
        }
    }
}
