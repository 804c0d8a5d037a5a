package com.velberia.shiyou.omnisdk.plugin.account

/**
 * Key strings for the parameter maps; changing a value changes the key callers must send.
 */
object ParamsKey {

    /**
     * param key for action
     */
    const val ACTION = "action"

    /**
     * param key for account type
     */
    const val ACCOUNT_TYPE = "accountType"

    /**
     * param key for channel account type
     */
    const val CHANNEL_ACCOUNT_TYPE = "channelAccountType"

    /**
     * param key for login type
     */
    const val LOGIN_TYPE = "loginType"

    /**
     * param key for bind type
     */
    const val BIND_TYPE = "bindType"

    /**
     * param key for switch type
     */
    const val SWITCH_TYPE = "switchType"
}
