/*
 * Exposes AccountApi.resultCallback as a bound mutable property reference. Its get and set read
 * and write that field on the AccountApi passed in, and set accepts null, which clears the
 * callback.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.core.entity.User

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to [AccountApi.resultCallback].
 */
internal class SwitchCallbackReference(receiver: AccountApi) :
    MutablePropertyReference0Impl(
        receiver,
        AccountApi::class.java,
        "resultCallback",
        "getResultCallback()Lcom/velberia/shiyou/omnisdk/plugin/account/AccountApiCallback;",
        0
    ) {
    override fun get(): Any? = (receiver as AccountApi).resultCallback
    override fun set(value: Any?) {
        (receiver as AccountApi).resultCallback = (value as AccountApiCallback<User>?)
    }
}
