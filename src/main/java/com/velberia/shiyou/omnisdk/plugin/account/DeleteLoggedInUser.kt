/*
 * Removes the user's database record and drops the api's cached logged-in user.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb

suspend fun deleteLoggedInUser(user: User, api: AccountApi) {
    UserDb().deleteUser(user)
    api.cacheLoggedInUser = null
}
