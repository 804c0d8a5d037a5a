package com.velberia.shiyou.omnisdk.project.entity

/**
 * 帐号模式：1 单体帐号（渠道帐号），2 单体帐号（SDK 帐号），3 聚合帐号（渠道与 SDK 帐号）
 */
enum class AccountMode(val modeValue: Int) {
    CHANNEL_SINGLETON(1),
    SDK_SINGLETON(2),
    CHANNEL_AND_SDK_INTEGRATED(3)
}

/**
 * 切换帐号模式，跟随帐号模式取值；0 表示不支持切换
 */
enum class SwitchAccountMode(val modeValue: Int) {
    NONE(0),
    CHANNEL_SINGLETON(1),
    SDK_SINGLETON(2),
    CHANNEL_AND_SDK_INTEGRATED(3)
}

/**
 * 绑定帐号模式，跟随帐号模式取值；0 表示不支持绑定
 */
enum class BindAccountMode(val modeValue: Int) {
    NONE(0),
    SDK_SINGLETON(2),
    CHANNEL_AND_SDK_INTEGRATED(3)
}
