/*
 * Payment operations: pay starts a purchase for a product from an activity, and restoreNotify
 * sends delivery notices again.
 */
package com.velberia.shiyou.omnisdk.project.interfaces

import android.app.Activity
import com.velberia.shiyou.omnisdk.core.entity.Product

/**
 * 支付功能
 */
interface IPay {

    fun pay(activity: Activity, product: Product)

    /**
     * 补发已支付未通知发货的订单
     */
    fun restoreNotify(activity: Activity)
}
