/*
 * Drives the payment progress screen for one product and order. On its first onResume it starts
 * the payment through OrderPayManager, then waits for pay success, failure or cancel events on
 * OmniBus. A success that needs verification looks up the delivered OrderTrade in the local
 * database and notifies the server: result 1 posts success and closes, 2 shows a retry button, and
 * 3 posts success with a notify-failed code. The noClose flag gates dismissPayUI, which only shows
 * a toast while a purchase is still pending. Closing releases OrderPayManager and either finishes
 * the host activity or removes this fragment.
 */
package com.velberia.shiyou.omnisdk.project.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.AnyThread
import androidx.fragment.app.Fragment
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.basic.DialogUIUtils
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.showLongToast
import com.velberia.shiyou.omnisdk.basic.view.clicks
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayApiCancel
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayApiFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayApiSuccess
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.db.orderTradeDao
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.OrderStatus
import com.velberia.shiyou.omnisdk.core.entity.OrderTrade
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.project.R
import com.velberia.shiyou.omnisdk.project.manager.OrderPayManager
import com.velberia.shiyou.omnisdk.project.notifyServerDelivered
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

const val PAY_PARAM_ORDER = "pay_param_order"
const val PAY_PARAM_PRODUCT = "pay_param_product"
/**
 * newInstance never sets this key, so isContainerActivity stays false unless a caller adds it to
 * the arguments.
 */
const val PAY_PARAM_CONTAINER = "pay_param_container"

class PayFragment : Fragment() {

    companion object {
        const val TAG = "PayFragment"

        fun newInstance(product: Product, order: Order): PayFragment {
            return PayFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(PAY_PARAM_ORDER, order)
                    putParcelable(PAY_PARAM_PRODUCT, product)
                }
            }
        }
    }

    /** 是否显示关于确认界面，true 为购买中，不关闭当前确认界面，反馈 toast  */
    private var noClose = true

    /** 是否容器活动 */
    private var isContainerActivity: Boolean = false

    /** 订单信息 */
    private var order: Order? = null

    /** 商品信息 */
    private var product: Product? = null

    /** 检查支付状态 */
    private var payProgress: ProgressBar? = null
    /**
     * These views are bound in onCreateView; the UI helpers use safe calls on them.
     */
    private var contentTextView: TextView? = null
    private var singleOkButton: Button? = null
    private var retryButton: Button? = null

    /**
     * Set only when the delivery notice returns 2; it lets the OK button show the pay-twice
     * warning once before closing.
     */
    private var canTry = false

    /**
     * clickCount counts debounced OK presses, and the fourth press force-closes. tryCount allows
     * exactly one warning dialog.
     */
    private var clickCount = 0
    private var tryCount = 1

    /** 支付成功，需要重试确认的回调信息 */
    private var codeMsg: Pair<Pair<Int, String>, Pair<Int, String>>? = null

    /** 是否是游戏已经在支付中，防止重复调起支付 */
    private var hasStartedPay = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        arguments?.let {
            isContainerActivity = arguments.getBoolean(PAY_PARAM_CONTAINER)
            order = arguments.getParcelable(PAY_PARAM_ORDER)
            product = arguments.getParcelable(PAY_PARAM_PRODUCT)
        }

        // Reset on each creation so that onResume starts the payment once for this instance.
        hasStartedPay = false
        // The @OmniSubscribe methods below receive events from this registration until
        // onDestroyView.
        OmniBus.register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The root view consumes every touch so that input does not reach views beneath the
        // fragment.
        val rootView = inflater.inflate(R.layout.omni_order_process_layout, container, false).apply {
            isClickable = false
            setOnTouchListener { _, _ ->
                // 事件消费，不让事件穿透 fragment
                true
            }
        }

        payProgress = rootView.findViewById<View>(R.id.progress) as ProgressBar
        contentTextView = rootView.findViewById<View>(R.id.content) as TextView
        singleOkButton = rootView.findViewById<View>(R.id.single_ok_button) as Button
        retryButton = rootView.findViewById<View>(R.id.retry) as Button

        singleOkButton?.clicks()
            ?.debounce(800)?.onEach {
                LogUtils.d(TAG, "canTry:$canTry, tryCount:$tryCount ," + (canTry && tryCount > 0))
                LogUtils.d(TAG, "clickCount: $clickCount")
                // Example while the pay is pending: presses 1 to 3 raise clickCount to 3 and only
                // toast, and press 4 clears noClose and closes.
                if (clickCount >= 3) {
                    noClose = false
                    dismissPayUI("click three")
                    return@onEach
                }
                clickCount++

                if (canTry && tryCount > 0) {
                    tryCount--
                    DialogUIUtils.showDialog(
                        requireContext(), getString(R.string.omni_pay_twice_dialog_title),
                        getString(R.string.omni_pay_twice_dialog_content)
                    ) { dialog, _ ->
                        dialog?.dismiss()
                    }

                    return@onEach
                }

                dismissPayUI("singleOkButton")
            }?.launchIn(MainScope())

        // The retry button hides itself, shows progress and reruns the delivery notice off the
        // main thread.
        retryButton?.clicks()?.debounce(800)?.onEach {
            showTryButton(false)

            CoroutineScope(Dispatchers.IO).launch {
                val deliverState = notifyServiceDeliver(requireContext())
                when (deliverState) {
                    1, 3 -> {
                        // 补充确认成功
                        val (first, second) = codeMsg!!
                        postPayApiSuccess(OmniBus, PayResult(first, second, order))

                        launch(Dispatchers.Main) {
                            noClose = false
                            dismissPayUI("retryButton-1,3")
                        }
                    }

                    2 -> {
                        launch(Dispatchers.Main) {
                            showTryButton(true)
                        }
                        // 用户需要重试
                    }
                }
            }
        }?.launchIn(MainScope())

        return rootView
    }

    /**
     * The payment starts once per instance; product!! and order!! require both parcelable
     * arguments.
     */
    override fun onResume() {
        LogUtils.d(TAG, "onResume() is called...")

        super.onResume()
        if (!hasStartedPay) {
            // 防止重复调起支付
            hasStartedPay = true

            activity?.let{ act ->
                OrderPayManager.getInstance().startPay(act, product!!, order!!)
            }
        }
    }

    override fun onDestroyView() {
        OmniBus.unregister(this)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The enabled callback only logs, so back presses are swallowed while this fragment is
        // started.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                LogUtils.v("handleOnBackPressed")
            }
        }
        activity?.onBackPressedDispatcher?.addCallback(this, callback)
    }

    private fun showDeliveringUI() {
        contentTextView?.text = getString(R.string.omni_pay_delivering)
    }

    /**
     * 展示真实确认 UI
     */
    private fun showTryButton(isRetry: Boolean) {
        // true shows the retry button with the network-error text, and false shows progress with
        // the delivering text.
        if (isRetry) {
            retryButton?.visibility = View.VISIBLE
            payProgress?.visibility = View.INVISIBLE
            contentTextView?.text = getString(R.string.omni_pay_network_error_try)
        } else {
            retryButton?.visibility = View.INVISIBLE
            payProgress?.visibility = View.VISIBLE
            contentTextView?.text = getString(R.string.omni_pay_try_delivering)
        }
    }

    /**
     * 关闭支付 UI
     */
    private fun dismissPayUI(lineTag: String) {
        // While noClose is true, any close request only toasts that the purchase is in progress.
        if (noClose) {
            showLongToast(getString(R.string.omni_pay_purchase_ing), activity)
            return
        }

        // 清空资源
        order = null
        codeMsg = null
        OrderPayManager.getInstance().release()

        // runCatching covers finishing or committing when the fragment is detached or its state is
        // already saved.
        runCatching {
            if (isContainerActivity) {
                activity?.finish()
            } else {
                parentFragmentManager.beginTransaction().remove(this).commit()
            }
        }.onFailure {
            if (DEBUG_MODE) {
                it.printStackTrace()
            }
        }
    }

    @OmniSubscribe(eventType = "project_pay_success")
    fun onSuccess(payResult: PayResult) {
        if (DEBUG_MODE) {
            LogUtils.d(TAG, "PayFragment onSuccess payResult: $payResult")
        }

        // Without server verification, the event is re-posted as an API success and the UI closes.
        if (!payResult.verifyService) {
            // 不用走自有服务器通知
            postPayApiSuccess(OmniBus, payResult)
            noClose = false
            dismissPayUI("onSuccess-no-verifyService")
            return
        }

        showDeliveringUI()

        // The delivery notice runs on IO; results 1 and 2 switch to Main for UI work.
        CoroutineScope(Dispatchers.IO).launch {
            val deliverState = notifyServiceDeliver(requireContext())
            when (deliverState) {
                1 -> {
                    // 通知成功
                    postPayApiSuccess(OmniBus, PayResult(payResult.sdkCodeMsg, payResult.channelCodeMsg, order))
                    launch(Dispatchers.Main) {
                        noClose = false
                        dismissPayUI("onSuccess-verifyService-success")
                    }
                }
                // The retry state is set here, and canTry also enables the warning on the OK
                // button.
                2 -> {
                    // 游戏端业务服务器存在问题
                    codeMsg = Pair(payResult.sdkCodeMsg, payResult.channelCodeMsg)
                    noClose = false
                    canTry = true
                    launch(Dispatchers.Main) {
                        showTryButton(true)
                    }
                }
                // Reported as a success carrying the payNotifyServiceFailed code, reached from the
                // IO dispatcher.
                3 -> {
                    notifyServiceFailed(payResult.channelCodeMsg)
                }
            }
        }
    }

    @OmniSubscribe(eventType = "project_pay_failure")
    fun onFailure(payResult: PayResult) {
        if (DEBUG_MODE) {
            LogUtils.e(TAG, "PayFragment onFailure payResult: $payResult")
        }

        // The failure is re-posted with the current order attached.
        postPayApiFailure(OmniBus, PayResult(payResult.sdkCodeMsg, payResult.channelCodeMsg, order))
        noClose = false
        dismissPayUI("onFailure")
    }

    @OmniSubscribe(eventType = "project_pay_cancel")
    fun onCancel() {
        if (DEBUG_MODE) {
            LogUtils.e(TAG, "PayFragment onCancel")
        }

        // A missing order yields an empty trade number.
        postPayApiCancel(OmniBus, order?.gameTradeNo ?: "")
        noClose = false
        dismissPayUI("onCancel")
    }

    private fun notifyServiceFailed(channelCodeMsg: Pair<Int, String>) {
        // A success event is still posted, but with the SDK code replaced by
        // payNotifyServiceFailed.
        postPayApiSuccess(
            OmniBus,
            PayResult(OmniResponseCode.payNotifyServiceFailed, channelCodeMsg, order)
        )
        noClose = false
        dismissPayUI("onSuccess-notifyServiceFailed")
    }

    /**
     * 是否通知发货
     * @return 1,true 成功 2 失败 3 exception
     */
    @AnyThread
    private suspend fun notifyServiceDeliver(context: Context): Int =
        withContext(Dispatchers.IO) {
            // Any exception, including order!! on a cleared order, is turned into null and yields
            // 3.
            val currentOrder: OrderTrade? = kotlin.runCatching {
                LogUtils.i(TAG, "notifyServiceDeliver start")
                // 有可能数据库更新延迟
                var all = getDeliveredList(context)
                // An empty or null delivered list is read once more after 100 ms before giving up.
                if (all.isNullOrEmpty()) {
                    LogUtils.d(TAG, "notifyServiceDeliver database update delay, retry once. ")
                    delay(100)
                    all = getDeliveredList(context)
                }
                // Only a record for this order with a non-empty notifyJson qualifies.
                all?.firstOrNull { it.orderId == order!!.orderId && it.notifyJson.isNotEmpty() }
            }.onFailure {
                if (DEBUG_MODE) {
                    it.printStackTrace()
                }
            }.getOrNull()

            if (currentOrder == null) {
                LogUtils.i(TAG, "notifyServiceDeliver currentOrder not exist")
                return@withContext 3
            }

            val notifyServerDelivered = notifyServerDelivered(
                TAG, context, currentOrder.notifyJson, currentOrder.orderId
            ).apply {
                LogUtils.i(TAG, "notifyServiceDeliver notifyServerDelivered: $this")
            }

            // true maps to 1 and false maps to 2; a missing record has already returned 3.
            return@withContext if (notifyServerDelivered) {
                LogUtils.i(TAG, "notifyServiceDeliver isDelivered true")
                1
            } else {
                LogUtils.i(TAG, "notifyServiceDeliver isDelivered false")
                2
            }
        }

    private suspend fun getDeliveredList(context: Context) : List<OrderTrade>? {
        // Keeps only trades whose status equals the DELIVERED enum name; null is returned as-is.
        return (context.orderTradeDao()).getAll()
            ?.filter { it.orderStatus == OrderStatus.DELIVERED.name }
    }

}
