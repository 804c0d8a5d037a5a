package com.velberia.shiyou.omnisdk.project.callback

/**
 * 模拟器检测回调
 */
fun interface EmulatorCallback {
    /**
     * @param isEmulator 可疑项数量达到阈值时为 true
     * @param emulatorInfo 各检测项的结果
     */
    fun onResult(isEmulator: Boolean, emulatorInfo: String)
}
