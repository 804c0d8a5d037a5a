package com.velberia.shiyou.omnisdk.project.callback

/**
 * 登录回调
 */
interface LoginCallback {

    /**
     * 当用户取消登录流程时通知检测
     */
    fun onCancel()

    /**
     * 当登录成功时通知检测
     */
    fun onSuccess()

    /**
     * 当登录过程发生错误时通知检测
     */
    fun onFailure(responseCode: Pair<Int, String>)
}
