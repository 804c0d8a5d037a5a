/*
 * Reads the last logged-in user from the database in the calling coroutine and then starts login
 * on the main thread with that user. The login is typed or untyped depending on the account type
 * in the parameters.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity
import android.util.Log

import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.plugin.account.utils.UserDb

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 使用上次登录用户登录
 *
 * @param loginParam 登录参数
 * @param activity 登录时显示视图窗口
 * @param api 账号相关操作接口
 */
suspend fun loginWithLastUser(
    loginParam: Map<String, String>,
    api: AccountApi,
    activity: Activity
) {
    val lastLoggedInUser = UserDb().getLastLoggedInUser()
    // A fresh MainScope is not kept, so the caller cannot cancel this job, and the function
    // returns before login runs.
    MainScope().launch {
        val accountType: Int = loginParam.retrieveAccountType()
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> ${api.tag}", "accountType = $accountType")
        }
        if (accountType == 0) { // 账号类型为0时不指定类型登录
            api.login(activity, lastLoggedInUser)
        } else {
            // This value is null when the map has no "channelAccountType" key.
            api.login(activity, lastLoggedInUser, accountType, loginParam["channelAccountType"])
        }
    }
}
