package com.velberia.shiyou.omnisdk.plugin.account.utils

import android.util.Patterns
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode

/**
 * Local checks of the email account's input. Each returns ResponseCode.succeeded or the first
 * failure found.
 */
object DataUtil {
    private val passwordRegex = Regex("^(?=.*[A-Za-z])(?=.*\\d)[\\x21-\\x7e]{6,20}$")

    fun checkEmail(email: String): Pair<Int, String> = when {
        email.isBlank() -> ResponseCode.emailEmptyError
        !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> ResponseCode.emailFormatError
        else -> ResponseCode.succeeded
    }

    fun checkLoginPassword(password: String): Pair<Int, String> =
        if (password.isEmpty()) ResponseCode.passwordEmptyError else ResponseCode.succeeded

    fun checkVerificationCode(code: String): Pair<Int, String> =
        if (code.isBlank()) ResponseCode.verificationCodeEmptyError else ResponseCode.succeeded

    /**
     * A new password has 6 to 20 visible ASCII characters with at least one letter and one digit.
     */
    fun checkRegisterPassword(password: String): Pair<Int, String> = when {
        password.isEmpty() -> ResponseCode.passwordEmptyError
        !passwordRegex.matches(password) -> ResponseCode.passwordFormatError
        else -> ResponseCode.succeeded
    }
}
