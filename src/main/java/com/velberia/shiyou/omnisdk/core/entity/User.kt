package com.velberia.shiyou.omnisdk.core.entity

/**
 * The logged-in account as the SDK keeps it (also the row stored by the user dao).
 * type: 1 guest, 2 email, others are channel or extension account types.
 */
data class User(
    var authUserId: String = "",
    var cpUid: String = "",
    var type: Int = 0,
    var isLatest: Boolean = true,
    var tokenId: String = "",
    var tokenCreateTimestamp: Long = 0L,
    var tokenExpireTimestamp: Long = 0L,
    var isNew: Boolean = false,
    var showName: String = "",
    var email: String = "",
    var password: String = "",
    var phone: String = "",
    var extJson: String = "",
    var verifySign: String = "",
    var verifyTimestamp: Long = 0L,
    var state: Int = 0,
)
