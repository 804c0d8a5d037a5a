package com.velberia.shiyou.omnisdk.core.callback.inner

/**
 * Callbacks passed from the project layer to channels and plugins.
 */
interface ResponseCallback {
    fun onSuccess()
    fun onFailure(responseCode: Pair<Int, String>)
}

interface ExitCallback {
    /** channelExit: the channel showed its own exit UI and the user confirmed it. */
    fun onExit(channelExit: Boolean)
}

interface ResultCallback

interface AdLoadCallback

interface AdShowCallback
