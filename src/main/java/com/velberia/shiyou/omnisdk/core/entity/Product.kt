/*
 * A pay product and its Parcelable form. writeToParcel writes all six fields in declaration order,
 * and createFromParcel reads them back in that same order, so both methods must change together.
 */
package com.velberia.shiyou.omnisdk.core.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * What the game sells in one pay call; gameTradeNo is the game's own trade number.
 */
data class Product(
    var productId: String = "",
    var productName: String = "",
    var payAmount: Double = 0.0,
    var currency: String = "",
    var gameTradeNo: String = "",
    var extJson: String = "",
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(productName)
        dest.writeDouble(payAmount)
        dest.writeString(currency)
        dest.writeString(gameTradeNo)
        dest.writeString(extJson)
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        /**
         * The reads must follow the write order exactly. A null string read back becomes "", so an
         * unset text field comes through as its default.
         */
        override fun createFromParcel(source: Parcel) = Product(
            source.readString() ?: "", source.readString() ?: "", source.readDouble(),
            source.readString() ?: "", source.readString() ?: "", source.readString() ?: ""
        )

        override fun newArray(size: Int) = arrayOfNulls<Product>(size)
    }
}
