/*
 * Mutable holder pairing a check's numeric result with a string value.
 */
package com.velberia.shiyou.omnisdk.project.emulator

class CheckResult(
    //识别结果
    var result: Int,

    var value: String
)
