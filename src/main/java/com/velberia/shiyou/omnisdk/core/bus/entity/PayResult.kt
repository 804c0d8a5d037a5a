package com.velberia.shiyou.omnisdk.core.bus.entity

import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.Order

/**
 * A pay outcome on the bus. verifyService: the backend must confirm the delivery before the game
 * hears of a success.
 */
class PayResult(val sdkCodeMsg: Pair<Int, String>, val channelCodeMsg: Pair<Int, String>, val order: Order?) {
    var verifyService: Boolean = false

    override fun toString() = "PayResult(sdkCodeMsg=$sdkCodeMsg, channelCodeMsg=$channelCodeMsg, order=$order, verifyService=$verifyService)"

    companion object {
        /** For codes whose message or channel part may be missing (no channel part: unspecified). */
        operator fun invoke(sdkCodeMsg: Pair<Int, String?>, channelCodeMsg: Pair<Int, String?>?, order: Order?) = PayResult(
            sdkCodeMsg.first to (sdkCodeMsg.second ?: ""),
            channelCodeMsg?.let { it.first to (it.second ?: "") } ?: OmniResponseCode.unspecified, order
        )
    }
}
