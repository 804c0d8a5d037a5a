/*
 * Receives success results, cancellation, or an SDK error with an optional channel error.
 */
package com.velberia.shiyou.omnisdk.plugin.account

interface AccountApiCallback<in T> {

    fun onSuccess(result: T)

    fun onCancel()

    fun onError(sdkError: Pair<Int, String>, channelError: Pair<Int, String>?)

}
