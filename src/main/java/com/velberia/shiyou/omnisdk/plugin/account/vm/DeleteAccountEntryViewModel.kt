/*
 * Runs account deletion and its cancellation for the logged-in user cached at construction, each
 * as a coroutine on the given scope that calls the model. A handler then either sets the cached
 * user's state, posts to a success LiveData and calls the optional callback, or routes the failure
 * through callbackError, which feeds both the error LiveData and the callback.
 */
package com.velberia.shiyou.omnisdk.plugin.account.vm

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.core.callback.inner.ResponseCallback
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.User
import com.velberia.shiyou.omnisdk.plugin.account.AccountApi
import com.velberia.shiyou.omnisdk.plugin.account.ResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.ServerResponseCode
import com.velberia.shiyou.omnisdk.plugin.account.model.DeleteAccountEntryModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteAccountEntryViewModel(
	private val model: DeleteAccountEntryModel,
	coroutineScope: CoroutineScope,
	private val callback: ResponseCallback? = null
) : BaseViewModel(coroutineScope) {
	/**
	 * Read once, when the view model is built. If no user was cached then, both actions launch a
	 * coroutine that does nothing and posts neither a result nor an error.
	 */
	private var curUser: User? = AccountApi.getInstance().cacheLoggedInUser
	private val _error = MutableLiveData<Pair<Int, String>>()
	val error: LiveData<Pair<Int, String>>
		get() = _error
	private val _cancelAccountResult = MutableLiveData<Pair<Int, String>>()
	val cancelAccountResult: LiveData<Pair<Int, String>>
		get() = _cancelAccountResult
	private val _cancelAccountCloseResult = MutableLiveData<Pair<Int, String>>()
	val cancelAccountCloseResult: LiveData<Pair<Int, String>>
		get() = _cancelAccountCloseResult

	fun onCancelAccount() {
		job = (coroutineScope.launch {
			curUser?.run {
				if (DEBUG_MODE) {
					Log.d("OmniSDK=> $tag", "uid = $authUserId, cpuid= $cpUid")
				}
				val result = model.deleteAccount(authUserId, cpUid, tokenId)
				handleDeleteAccountResult(result)
			}
		})
	}

	private fun handleDeleteAccountResult(result: SGResult<Any>?) {
		if (result != null) {
			if (result.code == 0) {
				// Success sets state to 1 on the cached user object itself, and a successful
				// cancellation later sets it back to 0.
				curUser?.run { state = 1 }
				_cancelAccountResult.postValue(Pair(0, result.reason))
				callback?.onSuccess()
			} else {
				// Server failures on this path are mapped through ServerResponseCode before they
				// are reported. A null result is treated as a network error.
				callbackError(ServerResponseCode.getError(Pair(result.code, result.reason)))
			}
		} else {
			callbackError(ResponseCode.networkError)
		}
	}

	fun onCancelAccountClose() {
		job = (coroutineScope.launch {
			curUser?.run {
				if (DEBUG_MODE) {
					Log.d("OmniSDK=> $tag", "uid = $authUserId, cpuid=$cpUid")
				}
				val result = model.cancelDeleteAccount(authUserId, cpUid, tokenId)
				handleCancelDeleteAccountResult(result)
			}
		})
	}

	private fun handleCancelDeleteAccountResult(result: SGResult<Any>?) {
		if (result != null) {
			if (result.code == 0) {
				curUser?.run { state = 0 }
				_cancelAccountCloseResult.postValue(Pair(0, result.reason))
				callback?.onSuccess()
			} else {
				// Unlike the deletion path, the server code and reason are reported here exactly
				// as received.
				callbackError(Pair(result.code, result.reason))
			}
		} else {
			callbackError(ResponseCode.networkError)
		}
	}

	/**
	 * postValue lets the update come from the coroutine's thread. The callback receives a new Pair
	 * holding the same code and message.
	 */
	private fun callbackError(result: Pair<Int, String>) {
		_error.postValue(result)
		callback?.onFailure(Pair(result.first, result.second))
	}
}
