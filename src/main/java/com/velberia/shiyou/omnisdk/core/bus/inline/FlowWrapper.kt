package com.velberia.shiyou.omnisdk.core.bus.inline

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Flow 包装类，携带事件名与参数类型标识。
 *
 * @param event 事件名称
 * @param paramType 参数类型标识
 * @param flow 内部使用的 SharedFlow 实例
 */
data class FlowWrapper<T>(val event: String, val paramType: String, val flow: MutableSharedFlow<T>) {

    /**
     * Suspends until the calling coroutine is cancelled, because collecting a SharedFlow never
     * completes normally.
     */
    suspend inline fun collect(crossinline action: suspend (T) -> Unit) {
        flow.collect {
            action(it)
        }
    }

    suspend fun emit(value: T) {
        flow.emit(value)
    }
}
