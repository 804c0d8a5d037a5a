/*
 * Adds Boolean helpers that treat null as false and return the receiver so calls can be chained.
 * It also adds a click setter for views that drops rapid repeat clicks, and converts loosely typed
 * channel maps into account request fields.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.view.View
import com.velberia.shiyou.omnisdk.basic.toSafeInt
import com.velberia.shiyou.omnisdk.plugin.account.utils.ConfigUtil

operator fun Boolean?.invoke(exe: () -> Unit): Boolean? {
    if (true == this) exe()
    return this
}

fun Boolean?.yes(yesAction: () -> Unit): Boolean? {
    if (true == this) yesAction()
    return this
}

fun Boolean?.no(noAction: () -> Unit): Boolean? {
    if (true != this) noAction()
    return this
}

/**
 * This timestamp is top-level and shared by every view, so a click on one view within 300 ms of a
 * click on any other view is also dropped.
 */
private var lastClickActionTimestamp: Long = 0
@Deprecated(".clicks().debounce(TIME_INTERVAL)")
var View.action: (() -> Unit)
    get() = {}
    set(value) {
        // Each assignment replaces the view's click listener, while the getter always returns a
        // no-op.
        this.setOnClickListener {
            val cur = System.currentTimeMillis()
            // The gap must be strictly more than 300 ms; if the last accepted click was at 1000
            // ms, a click at 1300 is ignored and one at 1301 runs.
            if ((cur - lastClickActionTimestamp) > 300L) {
                lastClickActionTimestamp = System.currentTimeMillis()
                value()
            }
        }
    }

@Suppress("DEPRECATION")
@JvmName("setClickAction")
fun View.setAction(action: () -> Unit) {
    this.action = action
}

fun Int.isChannelAccountType() = this == ConfigUtil.currentChannelAccountType

/**
 * Only non-blank values are kept, and some keys are renamed (uid to identifier, auth_code to
 * channel_code, auth_token to channel_token, phone to phone_num), so the result holds no nulls.
 */
fun Map<String, Any?>.toChannelBindUser(): Map<String, Any> {
    val uid = this["uid"]?.toString()
    val name = this["name"]?.toString()
    val authCode = this["auth_code"]?.toString()
    val authToken = this["auth_token"]?.toString()
    val extData = this["ext_data"]?.toString()
    val email = this["email"]?.toString()
    val phone = this["phone"]?.toString()

    val map: MutableMap<String, Any> = mutableMapOf()
    if (uid.isNullOrBlank().not()) {
        map["identifier"] = uid!!
    }
    if (name.isNullOrBlank().not()) {
        map["name"] = name!!
    }
    if (authCode.isNullOrBlank().not()) {
        map["channel_code"] = authCode!!
    }
    if (authToken.isNullOrBlank().not()) {
        map["channel_token"] = authToken!!
    }
    if (extData.isNullOrBlank().not()) {
        map["ext_data"] = extData!!
    }
    if (email.isNullOrBlank().not()) {
        map["email"] = email!!
    }
    if (phone.isNullOrBlank().not()) {
        map["phone_num"] = phone!!
    }
    return map
}

/**
 * A missing accountType key yields 0.
 */
fun Map<String, String>.retrieveAccountType(): Int = this["accountType"]?.toSafeInt(0) ?: 0
