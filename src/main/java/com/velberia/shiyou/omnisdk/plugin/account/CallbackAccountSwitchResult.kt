/*
 * Finishes a successful account switch by clearing the logged-in state, saving the user and
 * caching the stored record on the api. It then reports once, either to a pending callback or as a
 * SWITCH event on the bus.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.AccountResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postAccountProjectSuccess
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb

suspend fun callbackAccountSwitchResult(user: User, api: AccountApi) {

    // 清除登录状态
    UserDb().clearLoggedInState()
    // 更新数据库用户信息
    val userDb = UserDb().saveOrUpdate(user)
    // 缓存登录用户
    api.cacheLoggedInUser = userDb

    // The bus is posted the incoming user, and the callback receives the saved record.
    if (api.resultCallback == null) {
        // 通知 SDK-core ACCOUNT 插件切换账号结果
        OmniBus.postAccountProjectSuccess(AccountResult.Type.SWITCH, user)
    } else {
        api.resultCallback?.onSuccess(userDb)
        // Cleared after use, so the next switch without a callback posts to the bus.
        api.resultCallback = null
    }

}
