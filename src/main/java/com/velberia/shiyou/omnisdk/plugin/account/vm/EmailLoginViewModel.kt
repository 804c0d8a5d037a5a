/*
 * Handles email login. checkLoginData validates the input, and login runs the model call in a
 * coroutine whose outcome reaches observers through two LiveData streams. A successful response
 * becomes a User posted to loginResult, and every other outcome posts a code and message pair to
 * error.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velberia.shiyou.omnisdk.core.entity.LoginResult
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.ServerResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.model.EmailLoginModel
import com.velberia.shiyou.omnisdk.plugin.account.utils.DataUtil
import com.velberia.shiyou.omnisdk.plugin.account.utils.buildEmailUserWithLoginResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EmailLoginViewModel(
	private val model: EmailLoginModel,
	coroutineScope: CoroutineScope
) : BaseViewModel(coroutineScope) {
	private val _error = MutableLiveData<Pair<Int, String>>()
	val error: LiveData<Pair<Int, String>>
		get() = _error
	private lateinit var loginEmail: String
	private lateinit var loginPassword: String

	private val _loginResult = MutableLiveData<User>()
	val loginResult: LiveData<User>
		get() = _loginResult

	fun checkLoginData(email: String, password: String): Pair<Int, String> {
		// The email is checked first and the password only if the email passes. So at most one
		// error is posted, and the first failure is the one returned.
		var result = DataUtil.checkEmail(email)
		if (ResponseCode.succeeded == result) {
			result = DataUtil.checkLoginPassword(password)
		}
		if (ResponseCode.succeeded != result) {
			_error.postValue(result)
		}
		return result
	}

	fun login(email: String, password: String) {
		// These lateinit fields are set before launching because handleLoginResult reads them to
		// build the user.
		loginEmail = email
		loginPassword = password
		job = (coroutineScope.launch {
			val result = model.login(email, password)
			handleLoginResult(result)
		})
	}

	private fun handleLoginResult(result: SGResult<LoginResult>?) {
		if (result != null) {
			// A code of 0 with a null payload still counts as failure and is mapped through
			// ServerResponseCode.
			if (result.code == 0 && result.result != null) {
				val user = buildEmailUserWithLoginResult(loginEmail, loginPassword, result.result!!)
				_loginResult.postValue(user)
			} else {
				_error.postValue(ServerResponseCode.getError(Pair(result.code, result.reason)))
			}
		} else {
			_error.postValue(ResponseCode.networkError)
		}
	}
}
