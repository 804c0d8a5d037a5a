package com.velberia.shiyou.omnisdk.core.bus.entity

import com.google.gson.Gson
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.User

/*
 * The bus posts. Event names and payloads are those the handlers in FlowBusMethods and
 * AccountBusEventManager take: channel_* reach the account plugin, project_* the project managers,
 * api_* OmniSDK. The plain form postX(OmniBus, ...) is used by channels, the receiver form
 * OmniBus.postX(...) by the project and plugins.
 */

/** The permission result JSON handed to the game: allGranted, grantedList, deniedList. */
fun getPermissionResultJson(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>): String =
    Gson().toJson(mapOf("allGranted" to allGranted, "grantedList" to grantedList, "deniedList" to deniedList))

// channel -> project (init) and channel -> account plugin

fun postInitSuccess(bus: OmniBus) = bus.post("project_init_success", Unit)

/** For channels whose SDK reports init before it is ready for calls. */
fun postInitSuccessWithDelay(bus: OmniBus) = bus.post("project_init_success", Unit, 1000L)

fun postInitFailure(bus: OmniBus, message: String) = bus.post("project_init_failure", message)

/** data: the channel login data for LOGIN/SWITCH; for BIND the bind data, then the login data. */
@Suppress("UNCHECKED_CAST")
fun postAccountChannelSuccess(bus: OmniBus, type: AccountResult.Type, vararg data: Any?) {
    val maps = data.map { it as? Map<String, Any> ?: emptyMap() }
    bus.post(
        "channel_account_success", if (type == AccountResult.Type.BIND)
            AccountResult(type, channelBindData = maps.getOrElse(0) { emptyMap() }, channelLoginData = maps.getOrElse(1) { emptyMap() })
        else AccountResult(type, channelLoginData = maps.getOrElse(0) { emptyMap() })
    )
}

/** data: the AccountResult.Type, then the channel's code and message. */
@Suppress("UNCHECKED_CAST")
fun postAccountChannelFailure(bus: OmniBus, vararg data: Any?) = bus.post(
    "channel_account_failure", AccountResult(
        data[0] as AccountResult.Type, sdkResult = OmniResponseCode.unspecified,
        channelResult = data.getOrNull(1) as? Pair<Int, String> ?: OmniResponseCode.unspecified
    )
)

fun postAccountChannelSwitch(bus: OmniBus, sid: String) = bus.post("channel_account_switch", sid)

/** A logout the game did not ask for (the user left the channel's account, or was pushed out). */
fun postAccountChannelLogout(bus: OmniBus, forceLogout: Boolean) = bus.post("channel_account_logout", forceLogout)

fun postPayProjectFailure(bus: OmniBus, sdk: Pair<Int, String>, channel: Pair<Int, String>, order: Order?) =
    bus.post("project_pay_failure", PayResult(sdk, channel, order))

// account plugin -> project

fun OmniBus.postAccountProjectSuccess(type: AccountResult.Type, user: User? = null) =
    post("project_account_success", AccountResult(type, user))

fun OmniBus.postAccountProjectChannelLogout(forceLogout: Boolean) = post("project_account_channel_logout", forceLogout)

fun OmniBus.postAccountProjectCancel(type: AccountResult.Type) = post("project_account_cancel", type)

fun OmniBus.postAccountProjectFailure(type: AccountResult.Type, sdkError: Pair<Int, String>, channelError: Pair<Int, String>?) =
    post("project_account_failure", AccountResult(type, sdkResult = sdkError, channelResult = channelError ?: OmniResponseCode.unspecified))

// project -> api

fun OmniBus.postAccountApiSuccess(type: AccountResult.Type) = post("api_account_success", type)

fun OmniBus.postAccountApiFailure(type: AccountResult.Type, sdk: Pair<Int, String>, channel: Pair<Int, String>?) =
    post("api_account_failure", AccountResult(type, sdkResult = sdk, channelResult = channel ?: OmniResponseCode.unspecified))

fun OmniBus.postAccountApiKickedOutSuccess(forceLogout: Boolean) = post("api_kicked_out_success", forceLogout)

fun OmniBus.postPayApiSuccess(result: PayResult) = post("api_pay_success", result)

fun OmniBus.postPayApiFailure(result: PayResult) = post("api_pay_failure", result)

fun OmniBus.postPayApiCancel(productId: String) = post("api_pay_cancel", productId)

@JvmName("postPayApiSuccessOf")
fun postPayApiSuccess(bus: OmniBus, result: PayResult) = bus.postPayApiSuccess(result)

@JvmName("postPayApiFailureOf")
fun postPayApiFailure(bus: OmniBus, result: PayResult) = bus.postPayApiFailure(result)

@JvmName("postPayApiCancelOf")
fun postPayApiCancel(bus: OmniBus, productId: String) = bus.postPayApiCancel(productId)
