/*
 * Assembles a User from mutable fields. A builder starts either empty with a type or as a copy of
 * an existing User. Server data from a LoginResult or UserInfo can be merged in, or a stored
 * logged-in User overlaid, before build is called. Merges overwrite a field only when the incoming
 * value is non-blank or positive, so absent data keeps earlier values. A few fields, such as isNew
 * and state, are always overwritten.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.toMap
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.entity.UserInfo

/**
 * User建造者。
 */
internal class UserBuilder(userType: Int = 0) {
    var type: Int = userType
    /**
     * The User-copying constructor does not copy this field, so a copied builder still builds with
     * true unless it is set; updateUser also resets it to true.
     */
    var isLatest: Boolean = true
    var authUserId: String = ""
    var cpUid: String = ""
    var tokenId: String = ""
    /**
     * 0 is treated as absent: the merge methods replace these timestamps only with values greater
     * than 0.
     */
    var tokenCreateTimestamp: Long = 0L
    var tokenExpireTimestamp: Long = 0L
    var isNew: Boolean = false

    var showName: String = ""
    var email: String = ""
    var password: String = ""
    var phone: String = ""
    /**
     * Holds JSON object text; populatedWithUserInfo parses it into a map, adds or replaces
     * user_ext_data, and writes it back.
     */
    var extJson: String = ""

    var verifySign: String = ""
    var verifyTimestamp: Long = 0L
    var state: Int = 0

    /**
     * Copies every field of user except isLatest, which keeps its default of true.
     */
    constructor(user: User) : this(userType = user.type) {
        authUserId = user.authUserId
        cpUid = user.cpUid
        tokenId = user.tokenId
        tokenCreateTimestamp = user.tokenCreateTimestamp
        tokenExpireTimestamp = user.tokenExpireTimestamp
        isNew = user.isNew
        showName = user.showName
        email = user.email
        password = user.password
        phone = user.phone
        extJson = user.extJson
        verifySign = user.verifySign
        verifyTimestamp = user.verifyTimestamp
        state = user.state
    }

    /**
     * Reads the current field values without changing them, so the builder can be modified and
     * built again.
     */
    fun build(): User {
        return User(
            authUserId = authUserId,
            cpUid = cpUid,
            type = type,
            isLatest = isLatest,
            tokenId = tokenId,
            tokenCreateTimestamp = tokenCreateTimestamp,
            tokenExpireTimestamp = tokenExpireTimestamp,
            isNew = isNew,
            showName = showName,
            email = email,
            password = password,
            phone = phone,
            extJson = extJson,
            verifySign = verifySign,
            verifyTimestamp = verifyTimestamp,
            state = state,
        )
    }

    /**
     * A null accessToken or userInfo leaves the corresponding fields untouched. For example, an
     * accessToken with uid "" and expireTime 0 keeps the existing authUserId and
     * tokenExpireTimestamp, while isNew is still set from newUser.
     */
    fun populatedWithLoginResult(loginResult: LoginResult) {
        val accessToken = loginResult.accessToken
        if (accessToken != null) {
            if (accessToken.uid.isNotBlank()) {
                authUserId = accessToken.uid
            }
            if (accessToken.id.isNotBlank()) {
                tokenId = accessToken.id
            }
            if (accessToken.createTime > 0L) {
                tokenCreateTimestamp = accessToken.createTime
            }
            if (accessToken.expireTime > 0L) {
                tokenExpireTimestamp = accessToken.expireTime
            }
            isNew = accessToken.newUser
            if (accessToken.verifySign.isNotBlank()) {
                verifySign = accessToken.verifySign
            }
            if (accessToken.verifyTimestamp > 0L) {
                verifyTimestamp = accessToken.verifyTimestamp
            }
        }

        val userInfo = loginResult.userInfo
        if (userInfo != null) {
            populatedWithUserInfo(userInfo)
        }
    }

    /**
     * Email and password are never changed here. State is overwritten even when it is 0, unlike
     * the string fields, which a blank value leaves alone.
     */
    fun populatedWithUserInfo(userInfo: UserInfo) {
        if (userInfo.cpUid.isNotBlank()) {
            cpUid = userInfo.cpUid
        }
        if (userInfo.showName.isNotBlank()) {
            showName = userInfo.showName
        }
        if (userInfo.phone.isNotBlank()) {
            phone = userInfo.phone
        }
        state = userInfo.state

        val userExtData = userInfo.extData
        if (userExtData != null) {
            // Existing extJson keys are kept. A blank extJson, or one for which toMap yields null,
            // starts from an empty map.
            val extMap = if (extJson.isBlank()) {
                mutableMapOf()
            } else {
                extJson.toMap()?.toMutableMap() ?: mutableMapOf()
            }
            // A String extData is stored as is, and any other value is stored as its toJson text.
            // An earlier user_ext_data entry is replaced.
            extMap["user_ext_data"] = if (userExtData is String) userExtData else userExtData.toJson()
            extJson = extMap.toJson()
        }
    }

    /**
     * Unlike the populate methods, this copies authUserId, type and state unconditionally, forces
     * isNew to false and isLatest to true, and can set email and password. Every other field is
     * replaced only by non-blank or positive values. For example, a loggedInUser with a blank
     * email keeps the builder's current email.
     */
    fun updateUser(loggedInUser: User) {
        authUserId = loggedInUser.authUserId
        isNew = false
        isLatest = true
        type = loggedInUser.type
        if (loggedInUser.cpUid.isNotBlank()) {
            cpUid = loggedInUser.cpUid
        }
        if (loggedInUser.tokenId.isNotBlank()) {
            tokenId = loggedInUser.tokenId
        }
        if (loggedInUser.tokenCreateTimestamp > 0L) {
            tokenCreateTimestamp = loggedInUser.tokenCreateTimestamp
        }
        if (loggedInUser.tokenExpireTimestamp > 0L) {
            tokenExpireTimestamp = loggedInUser.tokenExpireTimestamp
        }
        if (loggedInUser.showName.isNotBlank()) {
            showName = loggedInUser.showName
        }
        if (loggedInUser.email.isNotBlank()) {
            email = loggedInUser.email
        }
        if (loggedInUser.password.isNotBlank()) {
            password = loggedInUser.password
        }
        if (loggedInUser.phone.isNotBlank()) {
            phone = loggedInUser.phone
        }
        if (loggedInUser.extJson.isNotBlank()) {
            extJson = loggedInUser.extJson
        }
        if (loggedInUser.verifySign.isNotBlank()) {
            verifySign = loggedInUser.verifySign
        }
        if (loggedInUser.verifyTimestamp > 0L) {
            verifyTimestamp = loggedInUser.verifyTimestamp
        }
        state = loggedInUser.state
    }
}
