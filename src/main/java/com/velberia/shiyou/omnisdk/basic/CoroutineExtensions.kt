/*
 * postDelayed launches a job that suspends timeMillis and then runs block, and the returned Job
 * can cancel it; resumeIfActive resumes a continuation only while it is still active.
 */
package com.velberia.shiyou.omnisdk.basic

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

// 延时指定时间（非阻塞）后执行一段代码
fun CoroutineScope.postDelayed(timeMillis: Long, block: suspend () -> Unit): Job = launch {
    delay(timeMillis)
    block()
}

fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    if (this.isActive)
        this.resume(value)
}
