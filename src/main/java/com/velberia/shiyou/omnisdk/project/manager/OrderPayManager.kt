/*
 * Runs an in-app purchase from request to result: it checks the request, creates an order on the
 * server, records it locally, then shows a pay fragment or hands the order to a channel or the
 * local pay plugin. On the calling thread, pay() runs its checks. It then calls createOrder on an
 * IO coroutine, stores the product and order in the volatile fields, and switches to Main for
 * startPayFragment, which either calls startPay directly or opens PayFragment. Results arrive as
 * bus events, so onCreate must have registered this object first. The result handlers forward
 * success, failure or cancel to the API bus unless isPayFragmentOpened is set, in which case they
 * only clear it.
 */
package com.velberia.shiyou.omnisdk.project.manager

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.api.bus.annotation.OmniSubscribe
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.basic.LogUtils.logDebug
import com.velberia.shiyou.omnisdk.basic.LogUtils.logError
import com.velberia.shiyou.omnisdk.basic.LogUtils.logInfo
import com.velberia.shiyou.omnisdk.basic.LogUtils.logWarn
import com.velberia.shiyou.omnisdk.basic.NetworkUtils
import com.velberia.shiyou.omnisdk.basic.UIUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.basic.startSafeActivity
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.core.bus.OmniBus
import com.velberia.shiyou.omnisdk.core.bus.entity.PayResult
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayApiCancel
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayApiFailure
import com.velberia.shiyou.omnisdk.core.bus.entity.postPayApiSuccess
import com.velberia.shiyou.omnisdk.core.channel.ChannelManager
import com.velberia.shiyou.omnisdk.core.config.ChannelFunctionName
import com.velberia.shiyou.omnisdk.core.config.OmniResponseCode
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.db.insertProduct
import com.velberia.shiyou.omnisdk.core.db.orderTradeDao
import com.velberia.shiyou.omnisdk.core.entity.Order
import com.velberia.shiyou.omnisdk.core.entity.OrderResult
import com.velberia.shiyou.omnisdk.core.entity.Product
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.SupportPlatform
import com.velberia.shiyou.omnisdk.core.manager.DataReportManager
import com.velberia.shiyou.omnisdk.core.manager.InitManager
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.plugin.PluginManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import com.velberia.shiyou.omnisdk.project.buildCreateOrderParams
import com.velberia.shiyou.omnisdk.project.constant.PluginNode
import com.velberia.shiyou.omnisdk.project.toOrder
import com.velberia.shiyou.omnisdk.project.insertOrderTrade
import com.velberia.shiyou.omnisdk.project.interfaces.IPay
import com.velberia.shiyou.omnisdk.project.isProductNotCorrect
import com.velberia.shiyou.omnisdk.project.notifyServerDelivered
import com.velberia.shiyou.omnisdk.project.ui.FRAGMENT_ARGUMENTS
import com.velberia.shiyou.omnisdk.project.ui.FRAGMENT_CLASS_NAME
import com.velberia.shiyou.omnisdk.project.ui.FragmentContainerActivity
import com.velberia.shiyou.omnisdk.project.ui.PAY_PARAM_CONTAINER
import com.velberia.shiyou.omnisdk.project.ui.PAY_PARAM_ORDER
import com.velberia.shiyou.omnisdk.project.ui.PAY_PARAM_PRODUCT
import com.velberia.shiyou.omnisdk.project.ui.PayFragment
import com.velberia.shiyou.omnisdk.project.workerNotifyDelivered
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 订单相关管理类：创建订单、支付订单<br/>
 *
 * 订单业务说明：<br/>
 * 业务流程：创建订单 -> 支付订单<br/>
 */
class OrderPayManager : IPay {

    /**
     * The single instance is built through SingletonHolder when the companion is first
     * initialized, and getInstance returns that same object to Java callers.
     */
    companion object {
        private const val TAG = "OrderPayManager# "
        @JvmField
        val instance: OrderPayManager = SingletonHolder.holder

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * 单例持有者
     */
    private object SingletonHolder {
        val holder: OrderPayManager = OrderPayManager()
    }

    /**
     * 支付插件
     */
    private val payPlugin = PluginManager.instance.getPlugin(PluginNode.GOOGLE_PAY.pluginName)

    /**
     * 待支付商品，待支付用 product；不要私自修改此 product 内部的属性
     */
    @Volatile
    var productInPayProcess: Product? = null

    /**
     * 待支付订单，待支付用 order；不要私自修改此 order 内部的属性
     */
    @Volatile
    var orderInPayProcess: Order? = null

    /**
     * 支付方式
     */
    private var payType = 0

    /**
     * fragment：游玩支付 fragment
     */
    private var payFragment: PayFragment? = null

    /**
     * 标记是否打开了支付 fragment
     */
    private var isPayFragmentOpened = false

    /**
     * Without this registration none of the OmniSubscribe methods below receive pay events.
     */
    fun onCreate() {
        OmniBus.register(this)
    }

    /**
     * After this call, later pay result events are no longer delivered to this object.
     */
    fun onDestroy() {
        OmniBus.unregister(this)
    }

    /**
     * 内部释放
     */
    internal fun release() {
        // Resetting both values lets the next pay() pass the "one order in payment" check, and
        // stops the next result event from being swallowed by a stale flag.
        payFragment = null
        isPayFragmentOpened = false

        logDebug(TAG, "release=> Done.")
    }

    /**
     * 渠道支付 or SDK 支付；
     * 若使用 OmniSDK 支付, 会使用本地支付插件的支付功能
     *
     * @param activity Activity
     * @param product 商品类
     */
    override fun pay(activity: Activity, product: Product) {
        logInfo(TAG, "start pay, product: $product ")
        DataReportManager.InternalMonitor.onPayStart(product)

        // The product is stored before any validation, so rejected requests are persisted too.
        insertProduct(activity, product)

        // Each early exit reports failure with a null channel pair and an order built only from
        // the game trade number.
        if (isProductNotCorrect(product)) {
            postApiFailure(OmniResponseCode.payProductParameterError, null, product.gameTradeNo.toOrder())
            return
        }

        val user = AccountManager.instance.getUser()
        if (user == null) {
            postApiFailure(OmniResponseCode.payCreateOrderNotLoggedIn, null, product.gameTradeNo.toOrder())
            return
        }

        if (UIUtils.isQuickDoubleClick()) {
            logWarn(TAG, "pay- 操作间隔太短，不执行当前操作")
            postApiFailure(OmniResponseCode.payQuickDoubleClick, null, product.gameTradeNo.toOrder())
            return
        }

        // Only one payment at a time is allowed: pay is blocked while the in-activity fragment is
        // visible or while the container activity is the base of a recent task.
        if (isPayFragmentVisible() || isContainerActivityRunning(activity)) {
            postApiFailure(OmniResponseCode.payOneOrderInPayment, null, product.gameTradeNo.toOrder())
            return
        }

        if (!NetworkUtils.isConnected(activity)) {
            postApiFailure(OmniResponseCode.networkError, null, product.gameTradeNo.toOrder())
            return
        }

        // payType is kept in a field because startPay reads it later. Only type 0 needs the local
        // plugin, since types 1 and 2 go through the channel.
        payType = getPayType()
        if (payType == 0 && payPlugin == null) {
            postApiFailure(OmniResponseCode.payNoPlugin, null, product.gameTradeNo.toOrder())
            return
        }

        // createOrder already posts its own failure before returning null, so returning from the
        // launch here only stops the flow.
        CoroutineScope(Dispatchers.IO).launch {
            logInfo(TAG, "start create order... ")
            val order = createOrder(product) ?: return@launch

            // Product and order are published only after a successful creation, and nothing in
            // this class clears them.
            productInPayProcess = product
            orderInPayProcess = order

            DataReportManager.InternalMonitor.onPayCreateOrderSuccess(product, order)
            insertOrderTrade(activity, order, product)

            logInfo(TAG, "create order success, start pay")
            // Fragment transactions and activity starts must run on the main thread, so the flow
            // switches back before opening the pay UI.
            withContext(Dispatchers.Main) { startPayFragment(activity, product, order) }
        }
    }

    /**
     * Type 1 uses the channel's own pay and falls back to the local plugin when no channel is set.
     * Type 2 only logs here, and every other value uses the local plugin.
     */
    internal fun startPay(activity: Activity, product: Product, order: Order) {
        when (payType) {
            1 -> {
                logDebug(TAG, "执行渠道 Pay")
                val channel = ChannelManager.instance.channel
                if (channel == null) {
                    omniSDKPay(activity, product, order)
                } else {
                    channel.pay(activity, product, order)
                }
            }

            2 -> {
                logDebug(TAG, "渠道集成 Pay")
            }

            else -> {
                omniSDKPay(activity, product, order)
            }
        }
    }

    /**
     * Pay APIs are configured first, then pending delivery notifications are processed in the
     * background.
     */
    override fun restoreNotify(activity: Activity) {
        payApi(activity)
        CoroutineScope(Dispatchers.IO).launch { workerNotifyDelivered(TAG, activity) }
    }

    /**
     * 给支付插件设置接口、服务、参数等内容
     */
    internal fun payApi(context: Context) {
        // Both the channel and the plugin are configured when present; a missing one is simply
        // skipped.
        ChannelManager.instance.channel?.payApi(context)
        payPlugin?.payApi(context)
    }

    /**
     * 获取的支付方式
     *
     * @return 0：OmniSDK 支付、1：渠道单独支付、2：渠道集成支付
     */
    private fun getPayType(): Int {
        // With no channel the result is 0. SINGLETON_PAY is tested before INTEGRATED_PAY, so a
        // channel that supports both yields 1.
        val channel = ChannelManager.instance.channel ?: return 0

        return when {
            channel.isSupported(ChannelFunctionName.SINGLETON_PAY.name) -> {
                1
            }

            channel.isSupported(ChannelFunctionName.INTEGRATED_PAY.name) -> {
                2
            }

            else -> {
                0
            }
        }
    }

    private fun omniSDKPay(activity: Activity, product: Product, order: Order) {
        // When no plugin is loaded this call does nothing, and no result event is posted from
        // here.
        payPlugin?.pay(activity, product, order)
    }

    /**
     * Returns the created Order, or null after posting the matching failure through
     * postApiFailure.
     */
    private suspend fun createOrder(product: Product) = withContext(Dispatchers.IO) {
        var order: Order? = null
        // This default stays in place when the platform matches neither branch below, which makes
        // the final check fail with payCreateOrderFailed.
        var codeMsg: Pair<Int, String?> = -1 to "unknown"

        val params = mutableMapOf<String, Any>()
        // The non-null assertion relies on the login check already done in pay().
        val user = AccountManager.instance.getUser()!!
        params.buildCreateOrderParams(user, product)

        val client = HttpClient().newBuilder()
            .url(UrlManager.instance.sdkUrl.pay.order)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(listOf(UserAgentInterceptor()))
            .build()
        // Network exceptions, a non-successful HTTP response and unparseable JSON all end up as a
        // null sgResult.
        val sgResult: SGResult<OrderResult>? = runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            val response = service.post(client.url, client.params)
            if (!client.isResponseSuccess(response)) {
                null
            } else {
                // 响应内容解析为 SGResult，解析失败视为无结果
                client.responseString(response)?.let { json ->
                    try {
                        // The anonymous TypeToken keeps the generic argument, so Gson builds
                        // SGResult<OrderResult> and not a raw map structure.
                        Gson().fromJson<SGResult<OrderResult>>(
                            json,
                            object : TypeToken<SGResult<OrderResult>>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    } catch (e: Exception) {
                        if (DEBUG_MODE) e.printStackTrace()
                        null
                    }
                }
            }
        }.onFailure {
            if (DEBUG_MODE) it.printStackTrace()
        }.getOrNull()

        logInfo(TAG, "createOrder sgResult：$sgResult")
        // Platforms differ in where the trade data lives. OMNI_EN and SG read result.orderInfo and
        // serialize only its extInfo, using an empty string when it is absent. OMNI_CN and XG use
        // the result itself and serialize all of it.
        when (InitManager.instance.getSupportPlatform()) {
            SupportPlatform.OMNI_EN, SupportPlatform.SG -> {
                // A null sgResult gives (-1, "unknown").
                codeMsg = sgResult?.run { code to reason } ?: -1 to "unknown"

                if (sgResult?.code == OmniResponseCode.success.first) {
                    sgResult?.result?.orderInfo?.let { orderInfo ->
                        logDebug(TAG, "order: $orderInfo")
                        order = Order(
                            orderInfo.tradeNo,
                            product.gameTradeNo,
                            orderInfo.extInfo?.toJson() ?: ""
                        )// 生成订单对象
                    }
                }
            }

            SupportPlatform.OMNI_CN, SupportPlatform.XG -> {
                codeMsg = sgResult?.run { code to reason } ?: -1 to "unknown"

                if (sgResult?.code == OmniResponseCode.success.first) {
                    sgResult?.result?.let {
                        order = Order(it.tradeNo, product.gameTradeNo, it.toJson())
                    }
                }
            }

            else -> {

            }
        }

        // The server code 8010 maps to payFailedProductNoSupport, and the raw code and reason go
        // along as the channel pair.
        if (codeMsg.first == 8010) {// 此商品不支持
            logError(TAG, "pay fail, error code 200080")
            postApiFailure(
                OmniResponseCode.payFailedProductNoSupport,
                codeMsg,
                product.gameTradeNo.toOrder()
            )
            return@withContext null
        }

        // The server code 2009 maps to payFailedNoProduct, again carrying the raw server pair.
        if (codeMsg.first == 2009) {// 无此商品
            logError(TAG, "pay fail, error code 200081")
            postApiFailure(OmniResponseCode.payFailedNoProduct, codeMsg, product.gameTradeNo.toOrder())
            return@withContext null
        }

        // Any code other than 0, or a missing order, fails here. For example, code 0 with a null
        // orderInfo leaves order null and reports payCreateOrderFailed.
        if (codeMsg.first == -1 || codeMsg.first != 0 || order == null) {
            logError(TAG, "pay fail, error code 200053")
            postApiFailure(OmniResponseCode.payCreateOrderFailed, codeMsg, product.gameTradeNo.toOrder())
            return@withContext null
        }

        logInfo(TAG,"create order-success: $order")
        return@withContext order
    }

    /**
     * 是否打开游戏币游玩支付 fragment
     */
    private fun isOpenPayFragment() = when {
        // The order of checks matters: a channel listed in sdk_open_pay_ui_channels gets the
        // fragment even on CN. Otherwise CN never does, and other builds do when a plugin exists
        // or the channel is named samsung.
        SDKInfo.getValue("sdk_open_pay_ui_channels").contains(SDKInfo.omniChannelName) -> {
            true
        }

        InitManager.instance.isCn -> {
            false
        }

        payPlugin != null || SDKInfo.omniChannelName == "samsung" -> {
            true
        }

        else -> {
            false
        }
    }

    private fun startPayFragment(activity: Activity, product: Product, order: Order) {
        // The flag is cleared on this path so the coming result event is forwarded to the API bus
        // rather than swallowed.
        if (!isOpenPayFragment()) {
            isPayFragmentOpened = false
            startPay(activity, product, order)
            return
        }

        // An AppCompatActivity gets the fragment added over its content view. Any other activity
        // launches FragmentContainerActivity with the order and product as parcelables, and
        // PAY_PARAM_CONTAINER set to true.
        if (activity is AppCompatActivity) {
            payFragment = PayFragment.newInstance(product, order)
            activity.supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, payFragment!!)
                .setReorderingAllowed(true)
                .commit()
        } else {
            val intent = Intent(activity, FragmentContainerActivity::class.java)
                .putExtra(
                    FRAGMENT_CLASS_NAME,
                    PayFragment::class.java.name
                )
                .putExtra(FRAGMENT_ARGUMENTS, Bundle().apply {
                    putParcelable(PAY_PARAM_ORDER, order)
                    putParcelable(PAY_PARAM_PRODUCT, product)
                    putBoolean(PAY_PARAM_CONTAINER, true)
                })
            startSafeActivity(activity, intent)
        }

        // The flag is set on both paths, so the next success, failure or cancel event is consumed
        // by this manager without being forwarded.
        isPayFragmentOpened = true
    }

    /**
     * This covers only the fragment added in-activity; the container-activity path is checked by
     * isContainerActivityRunning.
     */
    private fun isPayFragmentVisible() = payFragment != null && payFragment!!.isVisible

    private fun isContainerActivityRunning(activity: Activity): Boolean {
        try {
            val activityManager = (activity.getSystemService(Activity.ACTIVITY_SERVICE)
                    as ActivityManager)
            // Only the base activity of up to three tasks is compared. Any exception, such as a
            // missing service, makes the method return false.
            val runningTaskInfos = activityManager.getRunningTasks(3)

            val name = FragmentContainerActivity::class.java.name
            runningTaskInfos.forEach { taskInfo ->
                if (taskInfo.baseActivity?.className.equals(name)) {
                    return true
                }
            }
        } catch (throwable: Throwable) {
            if (DEBUG_MODE) throwable.printStackTrace()
        }

        return false
    }

    /**
     * 发布：支付 失败消息
     *
     * @param sdkCodeMsg SDK部分出现的错误
     * @param channelCodeMsg 渠道部分出现的错误
     */
    fun postApiFailure(
        sdkCodeMsg: Pair<Int, String?>,
        channelCodeMsg: Pair<Int, String?>?,
        order: Order?
    ) =
        OmniBus.postPayApiFailure(PayResult(sdkCodeMsg, channelCodeMsg, order))

    /**
     * 支付成功：通知服务端发货
     *
     * @param payResult 支付结果
     */
    private fun handleNotifyBackgroundSuccess(
        payResult: PayResult,
        context: Context = ApplicationContextProvider.autoContext!!
    ) {
        // With verifyService set, success is posted only after the stored trade's notifyJson is
        // delivered to the server and notifyServerDelivered returns true. A missing trade record
        // or a false return posts nothing. Without verifyService, success is posted at once.
        if (payResult.verifyService) {
            payResult.order?.let { order ->
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val dao = context.orderTradeDao()

                        dao.getTrade(order.orderId)?.run {
                            if (notifyServerDelivered(TAG, context, notifyJson, orderId)) {
                                OmniBus.postPayApiSuccess(payResult)
                            }
                        }
                    } catch (throwable: Throwable) {
                        if (DEBUG_MODE) throwable.printStackTrace()
                    }
                }
            }

            return
        }

        OmniBus.postPayApiSuccess(payResult)
    }

    /**
     * 消息订阅者：后台支付成功，通知服务端发货
     *
     * @param payResult 支付结果
     */
    @OmniSubscribe(eventType = "project_pay_background_success")
    fun onBackgroundSuccess(payResult: PayResult) {
        // Background success ignores isPayFragmentOpened and always goes through delivery
        // notification.
        logDebug(TAG, "onBackgroundSuccess> payResult: $payResult")
        handleNotifyBackgroundSuccess(payResult)
    }

    /**
     * 消息订阅者：支付 通知服务端发货
     *
     * @param payResult 支付结果
     */
    @OmniSubscribe(eventType = "project_pay_success")
    fun onSuccess(payResult: PayResult) {
        logDebug(TAG, "onSuccess>post: $payResult")
        logDebug(TAG, "onSuccess>isPayFragmentOpened: $isPayFragmentOpened")
        // While the pay fragment is open, the event only clears the flag and is not forwarded by
        // this manager.
        if (isPayFragmentOpened) {
            isPayFragmentOpened = false
            return
        }

        handleNotifyBackgroundSuccess(payResult)
    }

    /**
     * 消息订阅者：支付 回调失败
     *
     * @param payResult 支付结果
     */
    @OmniSubscribe(eventType = "project_pay_failure")
    fun onFailure(payResult: PayResult) {
        logDebug(TAG, "onFailure>post: $payResult")
        logDebug(TAG, "onFailure>isPayFragmentOpened: $isPayFragmentOpened")
        // Same consumption rule as onSuccess: a failure is forwarded only when no pay fragment was
        // opened.
        if (isPayFragmentOpened) {
            isPayFragmentOpened = false
            return
        }

        OmniBus.postPayApiFailure(payResult)
    }

    /**
     * 消息订阅者：支付 回调取消支付
     */
    @OmniSubscribe(eventType = "project_pay_cancel")
    fun onCancel() {
        logDebug(TAG, "onCancel>post: ")
        logDebug(TAG, "onCancel>isPayFragmentOpened: $isPayFragmentOpened")
        if (isPayFragmentOpened) {
            isPayFragmentOpened = false
            return
        }

        // Cancel is forwarded with an empty message when no pay fragment was opened.
        OmniBus.postPayApiCancel("")
    }
}
