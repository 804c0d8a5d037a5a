package com.velberia.shiyou.omnisdk.core.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * An order created by the backend: orderId is the backend's trade number, gameTradeNo the game's.
 */
data class Order(var orderId: String = "", var gameTradeNo: String = "", var extJson: String = "") : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(orderId)
        dest.writeString(gameTradeNo)
        dest.writeString(extJson)
    }

    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(source: Parcel) =
            Order(source.readString() ?: "", source.readString() ?: "", source.readString() ?: "")

        override fun newArray(size: Int) = arrayOfNulls<Order>(size)
    }
}

class OrderInfo {
    var tradeNo: String = ""
    var extInfo: Any? = null

    override fun toString() = "OrderInfo(tradeNo=$tradeNo, extInfo=$extInfo)"
}

/**
 * The create-order result: OMNI_EN/SG read orderInfo, OMNI_CN/XG read tradeNo.
 */
class OrderResult {
    var orderInfo: OrderInfo? = null
    var tradeNo: String = ""
    var channelUid: String = ""
    var nonceStr: String = ""
}

enum class OrderStatus { DELIVERED }

/**
 * A trade kept in the database until the backend has confirmed the delivery; orderStatus holds an
 * OrderStatus name.
 */
data class OrderTrade(var orderId: String = "", var notifyJson: String = "", var orderStatus: String = "")
