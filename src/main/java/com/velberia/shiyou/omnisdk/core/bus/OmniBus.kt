package com.velberia.shiyou.omnisdk.core.bus

import com.velberia.shiyou.omnisdk.core.bus.inline.EventManager

/**
 * The SDK's event bus over EventManager: the handlers are added per subscriber class name and event
 * name (FlowBusMethods, AccountBusEventManager); a subscriber receives events between register and
 * unregister. Events with the same name share one flow, so one post reaches every registered
 * subscriber of that name; sticky events replay their last value to later subscribers.
 */
object OmniBus {

    fun register(subscriber: Any) {
        EventManager.getEventList(subscriber.javaClass.name).forEach { it.register(subscriber) }
    }

    fun unregister(subscriber: Any) {
        EventManager.getEventList(subscriber).forEach { it.unregister() }
    }

    /** Emits data under the event name; dropped when no handler was added for the name. */
    fun post(event: String, data: Any, delay: Long = 0L) {
        EventManager[event]?.post(data, delay)
    }
}
