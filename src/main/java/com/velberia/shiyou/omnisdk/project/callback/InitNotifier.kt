package com.velberia.shiyou.omnisdk.project.callback

/**
 * 初始化回调
 */
interface InitNotifier {

    /**
     * 初始化成功后通知检测
     */
    fun onSuccess()

    /**
     * 初始化失败后通知检测
     */
    fun onFailure(message: String)
}
