/*
 * Runs the same save and cache steps as the bind and switch handlers. The result only reaches a
 * pending callback, and nothing is posted when none is set.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb

suspend fun callbackAccountResult(user: User, api: AccountApi) {

    // 清除登录状态
    UserDb().clearLoggedInState()
    // 更新数据库用户信息
    val userDb = UserDb().saveOrUpdate(user)
    // 缓存登录用户
    api.cacheLoggedInUser = userDb

    api.resultCallback?.onSuccess(userDb)
    // Cleared so the callback fires at most once.
    api.resultCallback = null
}
