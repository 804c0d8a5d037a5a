/*
 * Bridges a web-page request to one native function: call loads the library named by
 * JSImpl.JNI_SO_NAME, passes the three strings to nativeCall and returns its string.
 */
package com.velberia.shiyou.omnisdk.project.web

/**
 * 网页调用原生库方法的 JNI 入口，库名由 JSImpl.JNI_SO_NAME 给出，每次调用前加载（已加载时无操作）
 */
object OmniWebJni {

    fun call(methodName: String, methodSignature: String, methodParam: String): String {
        System.loadLibrary(JSImpl.JNI_SO_NAME)
        return nativeCall(methodName, methodSignature, methodParam)
    }

    @JvmStatic
    private external fun nativeCall(methodName: String, methodSignature: String, methodParam: String): String
}
