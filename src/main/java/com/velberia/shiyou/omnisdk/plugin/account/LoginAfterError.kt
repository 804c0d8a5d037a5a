/*
 * Restarts login with no remembered user, either untyped or with the given user's type and channel
 * account type.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity

import com.velberia.shiyou.omnisdk.core.entity.User

fun loginAfterError(
    noTypeMode: Boolean,
    api: AccountApi,
    activity: Activity,
    user: User?,
    channelAccountType: String
) {
    if (noTypeMode) {
        api.login(activity, null)
    } else {
        // In typed mode the user must be non-null, or `!!` throws.
        api.login(activity, null, user!!.type, channelAccountType)
    }
}
