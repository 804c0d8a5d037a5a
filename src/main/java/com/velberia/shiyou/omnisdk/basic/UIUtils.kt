/*
 * One timestamp shared by all callers debounces clicks; it updates even on rejected taps, so taps
 * 400ms apart keep counting as quick.
 */
package com.velberia.shiyou.omnisdk.basic

object UIUtils {

    private const val QUICK_CLICK_INTERVAL = 500L

    private var lastClickTime = 0L

    // 距上次操作不足 500ms 视为快速重复点击
    fun isQuickDoubleClick(): Boolean {
        val now = System.currentTimeMillis()
        val quick = now - lastClickTime < QUICK_CLICK_INTERVAL
        lastClickTime = now
        return quick
    }
}
