package com.velberia.shiyou.omnisdk.core.entity

/**
 * The backend's answer: code 0 is success, reason the message, result the payload.
 */
class SGResult<T> {
    var code: Int = -1
    var reason: String = ""
    var result: T? = null

    override fun toString() = "SGResult(code=$code, reason=$reason, result=$result)"
}
