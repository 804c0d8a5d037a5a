package com.velberia.shiyou.omnisdk.core.entity

/**
 * The game's start settings (read by SdkProject and the error-track plugin).
 */
class InitParams {
    var debug: Boolean = false
    var environment: String = ""
}
