package com.velberia.shiyou.omnisdk.core.config

/**
 * Plugin identifiers are compared as plain lowercase strings, so renaming a value changes the key
 * it matches.
 */
object DataPluginName {
    /**
     * HIO 数据统计插件
     */
    const val HIO = "hio"

    /**
     * GISM 数据统计插件
     */
    const val GISM = "gism"

    /**
     * THINKING 数据统计插件
     */
    const val THINKING = "thinking"

    /**
     *  广点通 数据统计插件
     */
    const val GDT = "gdt"


    /**
     *  WHALE 数据统计插件
     */
    const val WHALE = "whale"


    /**
     *  APPLOG 数据统计插件
     */
    const val APPLOG = "applog"

    /**
     *  REYUN 数据统计插件
     */
    const val REYUN = "reyun"

    /**
     *  快手数据统计插件
     */
    const val KWAIMONITOR = "kwaimonitor"
}
