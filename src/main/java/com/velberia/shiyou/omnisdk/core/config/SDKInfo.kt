package com.velberia.shiyou.omnisdk.core.config

import android.content.Context
import com.velberia.shiyou.omnisdk.core.entity.InitParams

/**
 * The project settings read from project_config.json (see InitManager) and the game's init params.
 */
object SDKInfo {
    /** The whole `project` section, for keys without a field here (see getValue). */
    private var config: Map<String, Any> = emptyMap()

    var isDebug: Boolean = false
    var omniAppId: String = ""
    @get:JvmName("omniChannelName")
    var omniChannelName: String = ""
    var omniChannelId: String = ""
    var omniPlanId: String = ""
    var omniBuildNumber: String = ""
    var omniHideGuestButton: Boolean = false
    var omniHideEmailButton: Boolean = false
    var omniHideSdkLoginUI: Boolean = false
    var omniIntegratedAccount: Boolean = false
    var initParams: InitParams = InitParams()

    fun getOmniChannelName() = omniChannelName

    fun loadConfig(info: SDKConfigInfo, map: Map<String, Any>, context: Context) {
        config = map
        isDebug = info.debugMode.toBoolean()
        omniAppId = info.omniAppId
        omniChannelName = info.omniChannelName
        omniChannelId = info.omniChannelId
        omniPlanId = info.omniPlanId
        omniBuildNumber = info.omniBuildNumber
        omniHideGuestButton = info.omniHideGuestButton.toBoolean()
        omniHideEmailButton = info.omniHideEmailButton.toBoolean()
        omniHideSdkLoginUI = info.omniHideSdkLoginUI.toBoolean()
        omniIntegratedAccount = info.omniIntegratedAccount.toBoolean()
    }

    /** The raw value of a `project` key as text, "" when absent. */
    fun getValue(key: String): String = config[key]?.toString() ?: ""
}
