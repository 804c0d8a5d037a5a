/*
 * Helpers for the payment flow and its delivery confirmation. buildCreateOrderParams fills the
 * request map for a new order, and isProductNotCorrect rejects a product before that. Once an
 * order exists, insertOrderTrade stores an OrderTrade row holding the notify JSON.
 * notifyServerDelivered sends that JSON with the order id and deletes the row only when the server
 * answers with the success code, so workerNotifyDelivered can send every remaining DELIVERED row
 * again later. Database failures are swallowed and printed only in debug mode.
 */
package com.velberia.shiyou.omnisdk.project

import android.content.Context
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.toMap
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.db.orderTradeDao
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.OrderStatus
import com.velberia.shiyou.omnisdk.core.entity.OrderTrade
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.service.SDKApiService

/**
 * 创建订单的请求参数：登录用户与商品信息
 */
fun MutableMap<String, Any>.buildCreateOrderParams(user: User, product: Product) {
    // putAll overwrites any keys of the same name already in the receiver.
    putAll(
        mapOf(
            "uid" to user.authUserId,
            "cp_uid" to user.cpUid,
            "access_token" to user.tokenId,
            "product_id" to product.productId,
            "product_name" to product.productName,
            "pay_amount" to product.payAmount,
            "currency" to product.currency,
            "game_trade_no" to product.gameTradeNo,
            "ext" to product.extJson
        )
    )
}

/**
 * 游戏订单号转为只带游戏订单号的订单，用于在订单创建前回报支付结果；订单号为空时为 null
 */
fun String.toOrder(): Order? = if (isEmpty()) null else Order(gameTradeNo = this)

/**
 * 商品缺少商品 id、游戏订单号或金额不大于 0 时不能支付
 */
fun isProductNotCorrect(product: Product): Boolean =
    product.productId.isBlank() || product.gameTradeNo.isBlank() || product.payAmount <= 0

/**
 * 记录新建的订单，待后台确认发货（DELIVERED）并附上发货通知内容，直到后台确认后删除
 */
suspend fun insertOrderTrade(context: Context, order: Order, product: Product) {
    // A failed insert is not rethrown, so the caller goes on as if the trade were stored, and the
    // log line below is written either way.
    runCatching {
        val notifyJson = mapOf("game_trade_no" to order.gameTradeNo, "product_id" to product.productId).toJson()
        context.orderTradeDao().insert(OrderTrade(order.orderId, notifyJson, OrderStatus.DELIVERED.name))
    }.onFailure {
        if (DEBUG_MODE) it.printStackTrace()
    }
    LogUtils.d("OrderTrade# ", "insert trade ${order.orderId}, product ${product.productId}")
}

/**
 * 通知后台发货；后台确认后删除本地订单记录并返回 true
 */
suspend fun notifyServerDelivered(tag: String, context: Context, notifyJson: String, orderId: String): Boolean {
    // If notifyJson cannot be parsed to a map, only order_id is sent; Map plus a pair gives
    // order_id precedence over a same-named key from the JSON.
    val params = (notifyJson.toMap() ?: emptyMap()) + ("order_id" to orderId)
    val result = SDKApiService.notifyChannelPayed<SGResult<Any>>(params)
    LogUtils.i(tag, "notifyServerDelivered orderId: $orderId, code: ${result?.code}, reason: ${result?.reason}")
    // A null result counts as failure, so the row stays for a later retry.
    if (result?.code != OmniResponseCode.success.first) return false
    // The server has already confirmed, so a failed delete still returns true; the undeleted row
    // is sent again by the next workerNotifyDelivered run.
    runCatching { context.orderTradeDao().delete(orderId) }.onFailure { if (DEBUG_MODE) it.printStackTrace() }
    return true
}

/**
 * 为每个待发货（DELIVERED）但后台尚未确认发货的订单通知后台发货
 */
suspend fun workerNotifyDelivered(tag: String, context: Context) {
    // Rows are notified one after another in the calling coroutine; a row with empty notifyJson is
    // skipped and never removed here.
    runCatching { context.orderTradeDao().getAll() }
        .onFailure { if (DEBUG_MODE) it.printStackTrace() }
        .getOrNull()
        ?.filter { it.orderStatus == OrderStatus.DELIVERED.name && it.notifyJson.isNotEmpty() }
        ?.forEach { notifyServerDelivered(tag, context, it.notifyJson, it.orderId) }
}
