/*
 * Reports a permission request's outcome as an all-granted flag plus the granted and denied
 * permission names.
 */
package com.velberia.shiyou.omnisdk.core.permission.callback

fun interface RequestCallback {
    fun onResult(
        /*是否所有都获取成功*/
        allGranted: Boolean,
        /*获取成功的权限列表*/
        grantedList: List<String>,
        /*获取失败的权限列表（包括永久拒绝的权限）*/
        deniedList: List<String>
    )
}
