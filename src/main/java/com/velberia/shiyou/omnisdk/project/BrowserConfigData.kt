/*
 * Reads a web page's URL and its custom parameters from an Intent's extras under the two keys
 * below, turning the parameters' JSON into BrowserParams.
 */
package com.velberia.shiyou.omnisdk.project

import android.content.Intent
import com.velberia.shiyou.omnisdk.basic.getSafeStringExtra
import com.velberia.shiyou.omnisdk.project.entity.BrowserParams

/**
 * 网页参数
 */
object BrowserConfigData {


    // intent key
    const val urlKey = "hrefUrl"
    const val customParamsKey = "customParams"

    fun parse(intent: Intent): Pair<String, BrowserParams> {
        val url = intent.getSafeStringExtra(urlKey)
        val customParams = intent.getSafeStringExtra(customParamsKey)
        return url to BrowserParams.buildFromJson(customParams)
    }
}
