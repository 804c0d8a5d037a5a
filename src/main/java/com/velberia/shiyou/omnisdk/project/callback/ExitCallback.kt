package com.velberia.shiyou.omnisdk.project.callback

/**
 * 退出回调
 */
fun interface ExitCallback {
    /**
     * @param showExitUi 表示退出程序是否需要显示退出弹框
     */
    fun onExit(showExitUi: Boolean)
}
