/*
 * Lists the plugins, each with its plugin name. OMNI_ACCOUNT and OMNI_PAY use the shorter names
 * "account" and "pay".
 */
package com.velberia.shiyou.omnisdk.project.constant

/**
 * 声明插件的枚举类
 */
enum class PluginNode(
    val pluginName: String
) {
    ALIPAY("alipay"),

    FACEBOOK("facebook"),

    GOOGLE("google"),

    OMNI_ACCOUNT("account"),

    OMNI_PAY("pay"),

    WEIXIN("weixin"),

    GOOGLE_PAY("googlepay"),

    SENTRY("sentry")

}
