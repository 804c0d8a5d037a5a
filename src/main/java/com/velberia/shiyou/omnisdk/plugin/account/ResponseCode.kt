package com.velberia.shiyou.omnisdk.plugin.account

import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode

/**
 * Results of the account pages' own steps: the general codes of OmniResponseCode, and the
 * local input checks of the sg (email) account in the account group, module 1 (1001xx).
 */
object ResponseCode {
    val succeeded: Pair<Int, String> get() = OmniResponseCode.success
    val networkError: Pair<Int, String> get() = OmniResponseCode.networkError
    val cancelled: Pair<Int, String> get() = OmniResponseCode.accountCancelled
    val emailEmptyError: Pair<Int, String> get() = OmniResponseCode.Code.ACCOUNT_CODE.invoke(1, 1)
    val emailFormatError: Pair<Int, String> get() = OmniResponseCode.Code.ACCOUNT_CODE.invoke(2, 1)
    val passwordEmptyError: Pair<Int, String> get() = OmniResponseCode.Code.ACCOUNT_CODE.invoke(3, 1)
    val passwordFormatError: Pair<Int, String> get() = OmniResponseCode.Code.ACCOUNT_CODE.invoke(4, 1)
    val passwordNotTheSameError: Pair<Int, String> get() = OmniResponseCode.Code.ACCOUNT_CODE.invoke(5, 1)
    val verificationCodeEmptyError: Pair<Int, String> get() = OmniResponseCode.Code.ACCOUNT_CODE.invoke(6, 1)
}
