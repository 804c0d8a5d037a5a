/*
 * Keeps a process-wide list of EventWrapper subscriptions that link a host class and callback to
 * one shared flow per event. Lookups by host match only after the wrapper's register sets its
 * host, and stop once its job ends.
 */
package com.velberia.shiyou.omnisdk.core.bus.inline

import kotlinx.coroutines.flow.MutableSharedFlow

object EventManager {
    private val eventList = mutableListOf<EventWrapper>()

    fun isRegistered(host: Any): Boolean {
        return eventList.find { it.host == host } != null
    }

    fun getEventList(hostClass: String): List<EventWrapper> {
        return eventList.filter { it.hostClass == hostClass }
    }

    fun getEventList(host: Any): List<EventWrapper> {
        return eventList.filter { it.host == host }
    }

    operator fun get(event: String): EventWrapper? {
        // All entries for an event share one flow, so a post through this first match reaches
        // every collector.
        return eventList.find { it.flow.event == event }
    }

    fun add(
        hostClass: String,
        event: String,
        paramType: String,
        isSticky: Boolean = false,
        callback: (host: Any, data: Any) -> Unit
    ) {
        // Events with the same name share one flow
        val oldFlow = eventList.find { it.flow.event == event }?.flow
        // A reused flow keeps its first replay and paramType: a non-sticky add followed by a
        // sticky one leaves replay at 0.
        val flow = oldFlow ?: FlowWrapper(
            event, paramType, MutableSharedFlow(
                if (isSticky) 1 else 0, extraBufferCapacity = Int.MAX_VALUE
            )
        )
        eventList.add(EventWrapper(hostClass, flow, callback = callback))
    }
}
