/*
 * Runs a three-step email password reset: send a code, check the code to get a uid, then set a new
 * password for that uid. Each step pairs a synchronous check method, which validates input with
 * DataUtil, posts any failure to error and returns the result, with an async method that launches
 * a model call in a coroutine. Each async step posts success to its own LiveData. Every failure,
 * whether from validation, a server code or a null response, goes to the single error LiveData, so
 * one observer covers all steps.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.UserInfo
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.model.ResetPasswordModel
import com.velberia.shiyou.omnisdk.plugin.account.utils.DataUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ResetPasswordViewModel(
    private val model: ResetPasswordModel,
    coroutineScope: CoroutineScope
) : BaseViewModel(coroutineScope) {

    /**
     * Holds (code, message) pairs; server failures reuse the code and reason fields from SGResult.
     */
    private val _error = MutableLiveData<Pair<Int, String>>()
    val error: LiveData<Pair<Int, String>>
        get() = _error

    private val _sendCodeResult = MutableLiveData<Boolean>()
    val sendCodeResult: LiveData<Boolean>
        get() = _sendCodeResult

    /**
     * Carries the uid returned by the code check, which is the value resetPassword expects.
     */
    private val _checkCodeResult = MutableLiveData<String>()
    val checkCodeResult: LiveData<String>
        get() = _checkCodeResult

    private val _resetPasswordResult = MutableLiveData<Boolean>()
    val resetPasswordResult: LiveData<Boolean>
        get() = _resetPasswordResult

    /* ---------- 检验输入项 ---------- */

    fun checkEmail(email: String): Pair<Int, String> {
        // The result is also returned so the caller can decide whether to go on to sendCode
        // without observing error.
        val result = DataUtil.checkEmail(email)
        if (result != ResponseCode.succeeded) {
            _error.postValue(result)
        }
        return result
    }

    /* --------------- 1.发送验证码 ---------------- */

    fun sendCode(email: String) {
        job = (coroutineScope.launch {
            val result = model.sendCode(email)
            handleSendCodeResult(result)
        })
    }

    /**
     * A null result means no response and is posted as networkError; code 0 posts true, any other
     * code posts the server's code and reason.
     */
    private fun handleSendCodeResult(result: SGResult<Any?>?) {
        result?.apply {
            if (code == 0) {
                _sendCodeResult.postValue(true)
            } else {
                _error.postValue(code to reason)
            }
        } ?: _error.postValue(ResponseCode.networkError)
    }

    /* --------------- 2.检验验证码 ---------------- */

    fun checkEmailAndCode(email: String, code: String): Pair<Int, String> {
        // The code is checked only after the email passes, so just the first failure is posted.
        var result = DataUtil.checkEmail(email)
        if (result == ResponseCode.succeeded) {
            result = DataUtil.checkVerificationCode(code)
        }
        if (result != ResponseCode.succeeded) {
            _error.postValue(result)
        }
        return result
    }

    fun checkCode(email: String, code: String) {
        job = (coroutineScope.launch {
            val result = model.checkCode(email, code)
            handleCheckCodeResult(result)
        })
    }

    private fun handleCheckCodeResult(result: SGResult<UserInfo?>?) {
        result?.apply {
            // Code 0 with a null result still counts as a failure and posts (0, reason); a missing
            // uid inside a non-null result is posted as an empty string instead.
            if (code == 0 && this.result != null) {
                _checkCodeResult.postValue(this.result?.uid ?: "")
            } else {
                _error.postValue(code to reason)
            }
        } ?: _error.postValue(ResponseCode.networkError)
    }

    /* --------------- 3.重设密码 ---------------- */

    fun checkPasswords(password: String, confirmPassword: String): Pair<Int, String> {
        var result = DataUtil.checkRegisterPassword(password)
        // The mismatch check runs only when the password itself passes, so a password DataUtil
        // rejects posts DataUtil's error even when the confirmation differs.
        if (result == ResponseCode.succeeded && password != confirmPassword) {
            result = ResponseCode.passwordNotTheSameError
        }
        if (result != ResponseCode.succeeded) {
            _error.postValue(result)
        }
        return result
    }

    fun resetPassword(uid: String, password: String) {
        job = (coroutineScope.launch {
            val result = model.resetPassword(uid, password)
            handleResetPasswordResult(result)
        })
    }

    private fun handleResetPasswordResult(result: SGResult<Any?>?) {
        // Same mapping as the send-code step: null posts networkError, code 0 posts true,
        // otherwise the server's code and reason.
        result?.apply {
            if (code == 0) {
                _resetPasswordResult.postValue(true)
            } else {
                _error.postValue(code to reason)
            }
        } ?: _error.postValue(ResponseCode.networkError)
    }

}
