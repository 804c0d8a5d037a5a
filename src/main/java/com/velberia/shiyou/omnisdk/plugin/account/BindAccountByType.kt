/*
 * Binds an account through the given AccountApi and chooses between an untyped and a typed bind
 * from the account type read out of the parameter map.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity
import android.util.Log

import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE

/**
 * 绑定账号（通过指定账号类型）
 *
 * @param bindParam 绑定参数
 * @param activity 绑定时显示视图窗口
 * @param api 账号相关操作接口
 */
fun bindAccountByType(
    bindParam: Map<String, String>,
    api: AccountApi,
    activity: Activity,
) {
    val accountType: Int = bindParam.retrieveAccountType()
    // The type is logged only in debug builds, under the api's tag.
    if (DEBUG_MODE) {
        Log.d("OmniSDK=> ${api.tag}", "accountType = $accountType")
    }
    if (accountType == 0) { // 账号类型为0时不指定类型绑定
        api.bindAccount(activity)
    } else {
        api.bindAccount(activity, accountType)
    }
}
