/*
 * Calls a suspend function by class and method name through reflection.
 */
package com.velberia.shiyou.omnisdk.basic

import java.lang.reflect.Modifier
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// 按类名反射调用挂起函数(挂起函数的最后一个参数是 Continuation)
object KotlinReflect {
    suspend fun callSuspend(className: String, methodName: String, args: Array<Any>): Any? {
        val clazz = Class.forName(className)
        // Takes the first declared method with that name and args.size + 1 parameters; argument
        // types are not checked.
        val method = clazz.declaredMethods.first { it.name == methodName && it.parameterTypes.size == args.size + 1 }
        method.isAccessible = true
        val target = when {
            Modifier.isStatic(method.modifiers) -> null
            // Kotlin object 使用其单例, 普通类用无参构造创建
            else -> runCatching { clazz.getField("INSTANCE").get(null) }.getOrNull()
                ?: clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        }
        // If the call suspends, it returns COROUTINE_SUSPENDED and the result comes later through
        // the continuation; otherwise its value is returned at once.
        return suspendCoroutineUninterceptedOrReturn { continuation -> method.invoke(target, *args, continuation) }
    }
}
