package com.velberia.shiyou.omnisdk.core.entity

/**
 * What the game reports when a payment has finished (onPayFinish).
 */
data class PayInfo(var orderId: String = "", var gameTradeNo: String = "", var payAmount: Double = 0.0)
