/*
 * Handles the second login triggered while leaving a guest account. A successful login logs the
 * returned user out through AccountApi and cancels the warning dialog. Cancellation reports the
 * fixed logoutFailed code, and errors forward both error pairs.
 */
package com.velberia.shiyou.omnisdk.plugin.account

import android.app.Activity
import android.content.DialogInterface

import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.entity.User

/**
 * 退出游客账号时，登录二次回调
 */
internal class LogoutGuestAccountCallback(
    private val api: AccountApi,
    private val activity: Activity,
    private val dialog: DialogInterface
) : AccountApiCallback<User> {

    override fun onSuccess(result: User) {
        api.logout(activity, result)
        // Cancel dialog
        dialog.cancel()
    }

    override fun onCancel() {
        api.callbackLogoutFailed(OmniResponseCode.logoutFailed)
    }

    override fun onError(sdkError: Pair<Int, String>, channelError: Pair<Int, String>?) {
        api.callbackLogoutFailed(sdkError, channelError)
    }

}
