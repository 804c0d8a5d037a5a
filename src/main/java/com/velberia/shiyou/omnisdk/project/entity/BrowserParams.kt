/*
 * Holds the options for a web page opened by the SDK, filled from JSON by Gson through
 * buildFromJson. Field names are the JSON keys, and each initializer below is the value used when
 * its key is absent.
 */
package com.velberia.shiyou.omnisdk.project.entity

import com.google.gson.Gson
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE

/**
 * 网页参数，由 customParams JSON 生成；缺少的字段保持默认值
 */
class BrowserParams {
    var topTitle: String = ""
    var showShare: Boolean = false
    var showPrev: Boolean = false
    var showNext: Boolean = false
    var showRefresh: Boolean = false
    var showClose: Boolean = false
    var gameExt: String = ""
    /** 分享参数 JSON，见 toPlatformAndShareParam */
    var shareParam: String = ""
    var customTabsConfig: CustomTabsConfig? = null
    var gameHeaders: Map<String, String> = emptyMap()
    /** OrientationType.value */
    var screenOrientation: Int = OrientationType.FULL_SENSOR.value
    /** ToolbarLocation 的序号 */
    var toolbarLocation: Int = ToolbarLocation.NONE.ordinal
    /** true 时使用 Custom Tabs 打开 */
    var defaultBrowser: Boolean = false

    companion object {
        fun buildFromJson(json: String): BrowserParams = try {
            // Gson returns null for empty input and throws on malformed JSON; both cases give a
            // BrowserParams with every field at its default.
            Gson().fromJson(json, BrowserParams::class.java) ?: BrowserParams()
        } catch (e: Exception) {
            if (DEBUG_MODE) e.printStackTrace()
            BrowserParams()
        }
    }
}

/**
 * Custom Tabs 样式：关闭按钮图片名、是否显示标题、工具栏颜色
 */
class CustomTabsConfig {
    var closeIcon: String? = null
    var showTitle: Boolean? = null
    var toolbarColor: String? = null
}
