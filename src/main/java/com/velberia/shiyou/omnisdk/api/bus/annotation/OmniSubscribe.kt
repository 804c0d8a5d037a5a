package com.velberia.shiyou.omnisdk.api.bus.annotation

/**
 * 标记 OmniBus 事件的处理方法；事件与方法的绑定在 FlowBusMethods 中登记
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OmniSubscribe(val eventType: String)
