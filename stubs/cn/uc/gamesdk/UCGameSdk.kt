// Stand-in for the UC game SDK (not the vendor's code): a plain sign-in and billing service. It sends
// its numbered events to the registered receivers' @Subscribe methods on the main thread; a sign-in
// gives session id "uc-sid-<n>" and the pay window always closes unpaid.
package cn.uc.gamesdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import cn.gundam.sdk.shell.even.SDKEventReceiver
import cn.gundam.sdk.shell.even.Subscribe
import cn.gundam.sdk.shell.exception.AliLackActivityException
import cn.gundam.sdk.shell.exception.AliNotInitException
import cn.gundam.sdk.shell.open.OrderInfo
import cn.gundam.sdk.shell.param.SDKParams
import java.util.concurrent.CopyOnWriteArrayList

class UCGameSdk private constructor() {

    private val receivers = CopyOnWriteArrayList<SDKEventReceiver>()
    private var initialized = false
    private var sessions = 0
    private var orders = 0

    /** Every role data given to submitRoleData, oldest first. */
    val roleData = CopyOnWriteArrayList<SDKParams>()
    /** Every answer given to switchAccountCallback, oldest first. */
    val switchAnswers = CopyOnWriteArrayList<SDKParams>()

    fun registerSDKEventReceiver(receiver: SDKEventReceiver) { receivers.addIfAbsent(receiver) }

    fun unregisterSDKEventReceiver(receiver: SDKEventReceiver) { receivers.remove(receiver) }

    fun initSdk(activity: Activity?, params: SDKParams?) {
        if (activity == null) throw AliLackActivityException()
        initialized = true
        send(1)
    }

    fun login(activity: Activity?, params: SDKParams?) = ready(activity).also { send(4, "uc-sid-${++sessions}") }

    fun logout(activity: Activity?, params: SDKParams?) = ready(activity).also { send(13) }

    /** Creates the order (event 7), then the user closes the pay window without paying (event 8). */
    fun pay(activity: Activity?, params: SDKParams) {
        ready(activity)
        val order = OrderInfo("uc-order-${++orders}", params["amount"]?.toString() ?: "")
        send(7, order)
        send(8, order)
    }

    fun submitRoleData(activity: Activity?, params: SDKParams) = ready(activity).also { roleData.add(params) }

    fun exit(activity: Activity?, params: SDKParams?) = ready(activity).also { send(15, "exit") }

    fun switchAccountCallback(activity: Activity?, params: SDKParams) = ready(activity).also { switchAnswers.add(params) }

    /** What the user choosing "switch account" in UC's own account window does: a new session, event 23. */
    fun requestAccountSwitch() = send(23, "uc-sid-${++sessions}")

    private fun ready(activity: Activity?) {
        if (!initialized) throw AliNotInitException()
        if (activity == null) throw AliLackActivityException()
    }

    private fun send(event: Int, vararg args: Any?) {
        Handler(Looper.getMainLooper()).post {
            receivers.forEach { receiver ->
                receiver.javaClass.declaredMethods.filter { it.getAnnotation(Subscribe::class.java)?.event == event }.forEach {
                    it.isAccessible = true
                    it.invoke(receiver, *args.copyOf(it.parameterCount))
                }
            }
        }
    }

    companion object {
        private val sdk = UCGameSdk()

        @JvmStatic
        fun defaultSdk() = sdk
    }
}
