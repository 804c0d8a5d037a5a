package com.velberia.shiyou.omnisdk.core.config

/**
 * What a channel can answer through isSupported(name): its own login/pay only (SINGLETON_*),
 * login/pay integrated with the SDK's account (INTEGRATED_*), switching account.
 */
enum class ChannelFunctionName { SINGLETON_LOGIN, SINGLETON_PAY, INTEGRATED_LOGIN, INTEGRATED_PAY, SWITCH_ACCOUNT }
