/*
 * Extension checks and factory functions that turn login responses into User entities.
 * canSilentTokenLogin decides whether a cached user's token is still usable. Each builder function
 * creates a UserBuilder for a login type, sets fields specific to that type, then fills in the
 * rest from a LoginResult or UserInfo.
 */
package com.velberia.shiyou.omnisdk.plugin.account.utils

import android.util.Log
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.toSecretContent
import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.core.entity.UserInfo
import com.velberia.shiyou.omnisdk.plugin.account.OmniLoginType

private const val TAG = "UserUtil# "

/**
 * tokenExpireTimestamp is read as seconds and scaled to milliseconds; for example, 100 becomes
 * 100000, which must exceed currentTimeMillis. A null receiver returns false.
 */
fun User?.canSilentTokenLogin(): Boolean {
    return this != null
            && authUserId.isNotBlank()
            && tokenId.isNotBlank()
            && tokenCreateTimestamp > 0
            && tokenExpireTimestamp > 0
            && tokenExpireTimestamp * 1000 > System.currentTimeMillis()
}

fun User.isGuestUser(): Boolean = type == OmniLoginType.GUEST

val User.isNotGuestUser: Boolean
    get() = !isGuestUser()


fun buildGuestUserWithLoginResult(type: Int, loginResult: LoginResult): User {
    return UserBuilder(type).apply {
        populatedWithLoginResult(loginResult)
    }.build()
}

fun buildChannelUserWithLoginResult(
    type: Int,
    channelUserInfo: MutableMap<String, in Any>,
    loginResult: LoginResult,
): User {
    return UserBuilder(type).apply {
        // On the CN platform only, the token comes from the channel's auth_token, with an empty
        // string when it is absent.
        if (ConfigUtil.isCnPlatform) {
            tokenId = channelUserInfo["auth_token"]?.toString() ?: ""
            if (DEBUG_MODE) {
                Log.i("OmniSDK=> $TAG", "tokenId(auth_token) = ${if (tokenId.isEmpty()) "" else "<hidden>"}")
            }
            val certification = loginResult.certification
            if (certification != null) {
                if (DEBUG_MODE) {
                    Log.i("OmniSDK=> $TAG", "certification = ${certification}")
                }
                // This must come before the toJson call below so that the certification ends up
                // inside extJson; it also mutates the caller's map.
                channelUserInfo["certification"] = certification
            }
        }

        extJson = toJson(channelUserInfo)
        // This runs after the channel-specific fields are set, so any values it writes take
        // precedence over those fields.
        populatedWithLoginResult(loginResult)
    }.build()
}

fun buildEmailUserWithLoginResult(
    accountEmail: String,
    accountPassword: String,
    loginResult: LoginResult,
): User {
    return UserBuilder(OmniLoginType.EMAIL).apply {
        email = accountEmail
        // The password is stored in its toSecretContent form rather than as the raw string.
        password = accountPassword.toSecretContent()
        populatedWithLoginResult(loginResult)
    }.build()
}

fun buildSilentUserWithUserInfo(user: User, userInfo: UserInfo): User {
    // Keeps the existing user's fields as the base and layers the fetched UserInfo over them.
    return UserBuilder(user).apply {
        populatedWithUserInfo(userInfo)
    }.build()
}
