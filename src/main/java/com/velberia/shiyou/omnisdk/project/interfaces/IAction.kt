/*
 * Lets a caller test whether a named method exists before invoking it with untyped arguments.
 */
package com.velberia.shiyou.omnisdk.project.interfaces

/**
 * 渠道或插件提供的扩展方法
 */
interface IAction {

    fun isMethodSupported(methodName: String): Boolean

    fun invokeMethod(methodName: String, vararg objects: Any)
}
