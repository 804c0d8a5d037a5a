/*
 * Logs the last logged-in stored user out on the server, deletes it locally and clears the cached
 * user, then posts a channel logout event. The event is posted even when no user is stored.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountProjectChannelLogout
import com.velberia.shiyou.omnisdk.plugin.account.model.LogoutModel
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb

internal suspend fun AccountApi.channelAccountLogout(forceLogout: Boolean) {
    val user = UserDb().getLastLoggedInUser()
    if (user != null) {
        LogoutModel().logout(user)
        UserDb().deleteUser(user)
        cacheLoggedInUser = null
        OmniBus.postAccountProjectChannelLogout(forceLogout)
    } else {
        OmniBus.postAccountProjectChannelLogout(forceLogout)
    }
}
