/*
 * Each step returns a new wrapper of a class and an optional instance, so calls chain; a null
 * instance means static access.
 */
package com.velberia.shiyou.omnisdk.basic

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * 反射工具: reflect(类名或对象) -> newInstance() -> method(...)/field(...) -> get()
 */
class ReflectUtils private constructor(private val type: Class<*>, private val obj: Any?) {

    companion object {
        // 类不存在时抛出 ClassNotFoundException
        fun reflect(className: String?): ReflectUtils = ReflectUtils(Class.forName(className.orEmpty()), null)

        /**
         * A Class argument wraps that class without an instance; null wraps Any.
         */
        fun reflect(obj: Any?): ReflectUtils = when (obj) {
            is Class<*> -> ReflectUtils(obj, null)
            else -> ReflectUtils(obj?.javaClass ?: Any::class.java, obj)
        }

        private fun Class<*>.boxed(): Class<*> = if (isPrimitive) kotlin.javaObjectType else this

        /**
         * Primitive parameters are boxed so that an Integer matches int, and null matches only
         * non-primitive types; for example, (int, String) accepts the arguments (5, null).
         */
        private fun Array<Class<*>>.accepts(args: Array<out Any?>): Boolean =
            size == args.size && indices.all { args[it]?.let { a -> this[it].boxed().isInstance(a) } ?: !this[it].isPrimitive }

        private fun Class<*>.hierarchy(): Sequence<Class<*>> = generateSequence(this) { it.superclass }
    }

    // 已持有对象时沿用该对象, 否则按参数调用构造方法创建实例
    fun newInstance(vararg args: Any?): ReflectUtils {
        if (obj != null) return this
        // Throws NoSuchElementException when no constructor accepts the arguments.
        val constructor = type.declaredConstructors.first { it.parameterTypes.accepts(args) }
        constructor.isAccessible = true
        return ReflectUtils(type, constructor.newInstance(*args))
    }

    fun field(name: String): ReflectUtils {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
        val field: Field = type.hierarchy().mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name } }.firstOrNull()
            ?: throw NoSuchFieldException(name)
        field.isAccessible = true
        val value = field.get(obj)
        return ReflectUtils(value?.javaClass ?: field.type, value)
    }

    // 调用实例方法(或静态方法), 结果包装为新的 ReflectUtils
    fun method(name: String, vararg args: Any?): ReflectUtils {
        // Public methods, inherited ones included, are searched first, then each class's declared
        // methods, so private methods are also found.
        val method: Method = (type.methods.asSequence() + type.hierarchy().flatMap { it.declaredMethods.asSequence() })
            .firstOrNull { it.name == name && it.parameterTypes.accepts(args) } ?: throw NoSuchMethodException(name)
        method.isAccessible = true
        // With no instance, only static methods can run; invoke throws NullPointerException for
        // instance methods.
        val result = method.invoke(obj, *args)
        return ReflectUtils(result?.javaClass ?: method.returnType, result)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(): T = obj as T
}
