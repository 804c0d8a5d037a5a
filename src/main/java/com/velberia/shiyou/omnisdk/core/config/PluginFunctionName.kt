package com.velberia.shiyou.omnisdk.core.config

/**
 * What a plugin can answer through isSupported(name).
 */
enum class PluginFunctionName { LOGIN, SWITCH_ACCOUNT }
