/*
 * Single-method callback that receives a permission request's result as a JSON string.
 */
package com.velberia.shiyou.omnisdk.project.callback

/**
 * 请求权限的回调
 */
fun interface PermissionCallback {
    fun onResult(jsonString: String)
}
