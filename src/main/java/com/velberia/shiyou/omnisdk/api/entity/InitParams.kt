package com.velberia.shiyou.omnisdk.api.entity

/**
 * 初始化参数，由 OmniSDK.initialize 交给 SdkProject
 */
class InitParams {
    var debug: Boolean = false
    var environment: String = ""
}
