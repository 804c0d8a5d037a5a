/*
 * A suspending alias that forwards to showLogoutGuestAccountWarningTips with the same activity and
 * user.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity

import com.velberia.shiyou.omnisdk.core.entity.User

internal suspend fun AccountApi.showLogoutGuestWarning(activity: Activity, loggedInUser: User) =
    showLogoutGuestAccountWarningTips(activity, loggedInUser)
