package com.velberia.shiyou.omnisdk.core.config

/**
 * The `project` section of project_config.json. Values are strings; flags are "true"/"false".
 */
class SDKConfigInfo {
    var debugMode: String = "false"
    var omniAppId: String = ""
    var omniChannelName: String = ""
    var omniChannelId: String = ""
    var omniPlanId: String = ""
    var omniBuildNumber: String = ""
    var omniPrivacyApi: String = ""
    var omniHideGuestButton: String = "false"
    var omniHideEmailButton: String = "false"
    var omniHideSdkLoginUI: String = "false"
    var omniIntegratedAccount: String = "false"
}
