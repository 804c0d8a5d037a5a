/*
 * Integer codes for login types; the token type uses -1, unlike the positive guest and email
 * codes.
 */
package com.velberia.shiyou.omnisdk.plugin.account

object OmniLoginType {

    const val GUEST = 1 // 游客

    const val EMAIL = 2 // 邮箱

    const val TOKEN = -1 // token
}
