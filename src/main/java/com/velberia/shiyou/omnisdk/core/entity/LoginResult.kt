/*
 * Plain data for a login answer: an access token with its create and expire times and verify
 * signature, the user's info, and an untyped certification payload.
 */
package com.velberia.shiyou.omnisdk.core.entity

class AccessToken {
    var uid: String = ""
    var id: String = ""
    var createTime: Long = 0L
    var expireTime: Long = 0L
    var newUser: Boolean = false
    var verifySign: String = ""
    var verifyTimestamp: Long = 0L
}

class UserInfo {
    var uid: String = ""
    var cpUid: String = ""
    var showName: String = ""
    var phone: String = ""
    var state: Int = 0
    var extData: Any? = null
    var relateType: Int = 0
}

class LoginResult {
    var accessToken: AccessToken? = null
    var userInfo: UserInfo? = null
    var certification: Any? = null
}
