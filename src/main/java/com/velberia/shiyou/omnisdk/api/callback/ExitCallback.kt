package com.velberia.shiyou.omnisdk.api.callback

/**
 * 退出回调
 */
fun interface ExitCallback {
    /**
     * @param showExitUI 表示游戏是否需要显示自己的退出弹框
     */
    fun onExit(showExitUI: Boolean)
}
