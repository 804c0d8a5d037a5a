package com.velberia.shiyou.omnisdk.core.bus.entity

import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.User

/**
 * An account outcome on the bus: the user on a project success, the SDK and channel codes on a
 * failure, the channel's own data on a channel success.
 */
class AccountResult(
    val type: Type,
    val user: User? = null,
    val sdkResult: Pair<Int, String> = OmniResponseCode.success,
    val channelResult: Pair<Int, String> = OmniResponseCode.success,
    val channelLoginData: Map<String, Any> = emptyMap(),
    val channelBindData: Map<String, Any> = emptyMap(),
) {
    enum class Type { LOGIN, LOGOUT, SWITCH, BIND }

    override fun toString() = "AccountResult(type=$type, sdkResult=$sdkResult, channelResult=$channelResult)"
}
