package com.velberia.shiyou.omnisdk.core.bus.inline

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class EventWrapper(
    val hostClass: String,
    val flow: FlowWrapper<Any>,
    val callback: (host: Any, data: Any) -> Unit
) {
    var host: Any? = null
        private set
    private var job: Job? = null
    private var owner: LifecycleOwner? = null


    fun register(host: Any) {
        this.host = host
        if (host is LifecycleOwner) {
            this.owner = host
        }
        // Lifecycle-aware hosts collect only while started; others collect globally
        job = (owner?.lifecycleScope?.launch {
            // Collection pauses while the lifecycle is below STARTED and ends when the lifecycle
            // is destroyed.
            owner?.lifecycle?.whenStateAtLeast(Lifecycle.State.STARTED){
                flow.flow.collect {
                    callback.invoke(host , it)
                }
            }
        }?:GlobalScope.launch {
            flow.flow.collect {
                callback.invoke(host , it)
            }
        }).apply {
            // Runs on unregister or when the owner's scope ends. Clearing host makes isRegistered
            // false again and lets post fall back to GlobalScope. A job that ends after a newer
            // register leaves that registration alone.
            invokeOnCompletion {
                if (this@EventWrapper.job !== this) return@invokeOnCompletion
                this@EventWrapper.host = null
                owner = null
                job = null
            }
        }
    }
    fun unregister() {
        if (DEBUG_MODE) {
            Log.d("OmniSDK=> FlowBusTag", "unregister : ${host?.javaClass?.name} from : ${flow.event}")
        }
        job?.cancel()
    }
    /**
     * A delayed post in a lifecycle scope is dropped if the owner is destroyed before the delay
     * ends.
     */
    fun <T : Any> post(data: T, delay: Long = 0L) {
        (owner?.lifecycleScope ?: GlobalScope).launch {
            delay(delay)
            flow.emit(data)
        }

    }

    override fun toString(): String {
        return "EventWrapper(flow=$flow, host=$host)"
    }


}
