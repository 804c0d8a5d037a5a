/*
 * Singleton that runs SDK start-up tasks. It caches the first-installed SDK version and a hashed
 * Android id, configures WorkManager and schedules the pay-trade and consume workers, and fetches
 * remote settings that switch Bugly and Sentry on or off. It also loads a country-code list for
 * one channel and resolves a device id. Each network call launches on its own new IO coroutine
 * scope, builds an HttpClient with default params, and parses the body with Gson. Any failure
 * becomes null and prints a stack trace only in DEBUG_MODE. WorkManager.initialize throws if
 * WorkManager is already initialized, so initWorker must run once, before startWorker calls
 * getInstance.
 */
package com.velberia.shiyou.omnisdk.project.manager

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.BuglyUtils
import com.velberia.shiyou.omnisdk.basic.DeviceUtils
import com.velberia.shiyou.omnisdk.basic.KotlinReflect
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.build.SDK_VERSION
import com.velberia.shiyou.omnisdk.basic.getAndroidId
import com.velberia.shiyou.omnisdk.basic.getDeviceId
import com.velberia.shiyou.omnisdk.basic.md5
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.interceptor.RetryInterceptor
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.basic.postDelayed
import com.velberia.shiyou.omnisdk.basic.setAndroidId
import com.velberia.shiyou.omnisdk.basic.setCountryCodeList
import com.velberia.shiyou.omnisdk.basic.setDeviceId
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.DataEventSwitch
import com.velberia.shiyou.omnisdk.core.entity.SGResult
import com.velberia.shiyou.omnisdk.core.entity.SentryConfig
import com.velberia.shiyou.omnisdk.core.manager.UrlManager
import com.velberia.shiyou.omnisdk.core.service.HttpProxy
import com.velberia.shiyou.omnisdk.core.service.UserAgentInterceptor
import com.velberia.shiyou.omnisdk.core.utils.SentryTrack
import com.velberia.shiyou.omnisdk.project.entity.CountryCode
import com.velberia.shiyou.omnisdk.project.getFirstInstalled
import com.velberia.shiyou.omnisdk.project.setFirstInstalled
import com.velberia.shiyou.omnisdk.project.utils.OAIdHelper
import com.velberia.shiyou.omnisdk.project.workerNotifyDelivered
import com.velberia.shiyou.omnisdk.project.worker.ConsumeWorker
import com.velberia.shiyou.omnisdk.project.worker.PayTradeWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the only instance is the one created in SingletonHolder and
 * exposed through the companion's instance.
 */
class FunctionManager private constructor() {

    fun loadLibrary(context: Context) {
        OAIdHelper.loadSecurityLibrary(context)
    }

    fun fetchOAId(context: Context) {
        OAIdHelper.fetchOAId(context)
    }

    fun sdkBaseInfo(context: Context) {
        // 记录首次安装时的 SDK 版本
        SDK_VERSION.also {
            // The version is written only when nothing is stored yet, so later upgrades keep the
            // version recorded on the very first run.
            if (SharePreferenceUtils.getFirstInstalled().isEmpty()) {
                SharePreferenceUtils.setFirstInstalled(it)
            }
        }

        // 缓存 md5 后的 android id，md5 结果为空时使用原值
        if (SharePreferenceUtils.getAndroidId().isBlank()) {
            // A null md5 result falls back to the raw Android id, and the stored value is not
            // hashed again later because the isBlank guard skips this branch.
            val androidId = md5(DeviceUtils.getAndroidId(context)) ?: DeviceUtils.getAndroidId(context)
            SharePreferenceUtils.setAndroidId(androidId)
        }
    }

    fun initWorker(context: Context) {
        // Minimum log level is INFO; WorkManager.initialize below receives the application context
        // so no Activity is held.
        val workManagerConfiguration = Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
        // 使用自定义配置初始化 WorkManager
        WorkManager.initialize(context.applicationContext, workManagerConfiguration)
    }

    fun startWorker(context: Context) {
        try {
            // Both requests share these constraints, so neither runs offline, on low battery or on
            // low storage.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) // 需要有网络连接
                .setRequiresBatteryNotLow(true) // 只在电池电量不低时执行
                .setRequiresStorageNotLow(true) // 只在存储空间充足时执行
                .build()
            // 创建定时任务   定时任务、非精确周期任务, 最小运行间隔为15分钟,不精确,系统自行决策时间.
            val periodicWork = PeriodicWorkRequest.Builder(
                PayTradeWorker::class.java, 45, TimeUnit.MINUTES
            ).setConstraints(constraints)  // 设置其他约束
                .setInitialDelay(60, TimeUnit.SECONDS) // 设置周期任务的初始化延时
                .build()

            // 一次性任务
            val consumeWork = OneTimeWorkRequest.Builder(ConsumeWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(5, TimeUnit.MINUTES) // 设置一次性任务的初始化延时
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    WorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()
            // 注册周期性任务
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "OmniPayTradeWorker",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWork
            )
            // Plain enqueue is not unique, so every call to startWorker adds another ConsumeWorker
            // request. If that worker asks for a retry, the delay grows exponentially from
            // WorkRequest.MIN_BACKOFF_MILLIS. The periodic PayTradeWorker, by contrast, uses
            // REPLACE under one name, so a new call supersedes the earlier schedule.
            WorkManager.getInstance(context).enqueue(consumeWork)
        } catch (throwable: Exception) {
            // Scheduling failures are swallowed; outside DEBUG_MODE nothing is reported.
            if (DEBUG_MODE) {
                throwable.printStackTrace()
            }
        }
    }

    fun checkDelivered(context: Context) {
        // workerNotifyDelivered runs through postDelayed on a fresh IO scope with 5000 ms, so it
        // is not tied to any caller lifecycle.
        CoroutineScope(Dispatchers.IO).postDelayed(5000L)  {
            workerNotifyDelivered(TAG, context)
        }
    }

    /**
     * Returns the launched Job. With no logged-in user, cp_uid is sent as an empty string.
     */
    fun loadDataSwitch(context: Context) = CoroutineScope(Dispatchers.IO).launch {
        val cpUid = AccountManager.instance.getUser()?.cpUid.orEmpty()
        val params = mapOf("cp_uid" to cpUid)
        // Each request gets RetryInterceptor, and UserAgentInterceptor is appended after it.
        val interceptors = listOf(RetryInterceptor())
        val url = UrlManager.instance.sdkUrl.function.dataSwitch
        val client = HttpClient().newBuilder()
            .url(url)
            .params(HttpProxy.addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()
        val requestResult = runCatching {
            val service = client.buildRetrofit(client.buildClient(client.interceptors))
                .create(ApiService::class.java)
            // 没有参数时使用不带参数的 GET 请求
            val response = if (client.params.isEmpty()) {
                // This branch is taken only if HttpProxy.addDefault produced an empty map.
                service.get(client.url)
            } else {
                service.get(client.url, client.params)
            }
            if (client.isResponseSuccess(response)) {
                // A null response string makes the whole result null, the same as a non-success
                // response.
                client.responseString(response)?.let {
                    try {
                        // Parse errors map to null inside the block, so runCatching only captures
                        // failures from building the client or making the request.
                        Gson().fromJson<SGResult<DataEventSwitch>?>(
                            /* json = */ it,
                            /* typeOfT = */ object : TypeToken<SGResult<DataEventSwitch>>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        if (DEBUG_MODE) {
                            e.printStackTrace()
                        }
                        null
                    } catch (e: Exception) {
                        if (DEBUG_MODE) {
                            e.printStackTrace()
                        }
                        null
                    }
                }
            } else {
                null
            }
        }
        requestResult.exceptionOrNull()?.let { throwable ->
            if (DEBUG_MODE) {
                throwable.printStackTrace()
            }
        }
        val reqResult = requestResult.getOrNull()
        // Only a code of 0 with a non-null result is acted on. For example, code 1 leaves Bugly
        // and Sentry state exactly as it was.
        reqResult?.takeIf { it.code == RESPONSE_SUCCESS_CODE }?.result?.let { result ->
            // 现在远端数据控制 bugly 默认是开启的
            if (result.bugly == 0) {
                BuglyUtils.isBugly = true
                BuglyUtils.setUserId(cpUid)
            }
            result.sentry?.let { sentryConfig ->
                processSentryConfig(context, sentryConfig)
            }
        }
    }

    /**
     * Syncs Sentry with the remote config, using SentryTrack.CachedConfig to avoid redundant work.
     * For example, enable 1 with dsn A, while the cache already holds enabled and A, returns
     * early. Enable 1 with dsn B re-initializes with B. Enable 1 with a blank dsn is treated as
     * off.
     */
    private fun processSentryConfig(context: Context, sentryConfig: SentryConfig) {
        val remoteEnabled = sentryConfig.enable == 1
        val remoteDsn = sentryConfig.dsn
        val cachedEnabled = SentryTrack.CachedConfig.enabled
        val cachedDsn = SentryTrack.CachedConfig.sentryDsn
        if (remoteEnabled && !remoteDsn.isNullOrBlank()) {
            // 是否重新激活一下哨兵
            if (remoteEnabled == cachedEnabled && remoteDsn == cachedDsn) {
                if (DEBUG_MODE) {
                    Log.d("OmniSDK=> $TAG", "Sentry config data no need to be processed and updated")
                }
                return
            }
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $TAG", "Process sentry config data, activate or reactivate it")
            }
            // The cache is updated before initialize, so the next fetch carrying the same values
            // takes the early return.
            SentryTrack.CachedConfig.enabled = true
            SentryTrack.CachedConfig.sentryDsn = remoteDsn

            SentryTrack.initialize(
                context.applicationContext, mapOf(
                    "dsn" to remoteDsn
                )
            )
        } else {
            // 关闭哨兵
            if (DEBUG_MODE) {
                Log.d("OmniSDK=> $TAG", "Shut sentry down, local cachedEnable = $cachedEnabled")
            }
            // shutdown is called only when the cache says Sentry is on, so repeated off configs do
            // not shut it down again.
            if (cachedEnabled) {
                SentryTrack.CachedConfig.enabled = false
                SentryTrack.shutdown()
            }
        }
    }

    fun setDataConfig(context: Context) {
        // 配置全局数据，好记录在 bugly 上
        BuglyUtils.putSDKInfo(context, "OmniVersion", SDK_VERSION)
        // Both keys go to Bugly as SDK info on each call to setDataConfig.
        BuglyUtils.putSDKInfo(context, "OmniChannelName", SDKInfo.omniChannelName)
    }

    fun loadCountryCode() {
        // Any other channel name makes this method do nothing.
        if (SDKInfo.omniChannelName == "sunit") {
            CoroutineScope(Dispatchers.IO).launch {
                val url = UrlManager.instance.sdkUrl.function.channelParams
                val client = HttpClient().newBuilder()
                    .url(url)
                    .params(HttpProxy.addDefault(emptyMap()))
                    .addInterceptors(listOf(UserAgentInterceptor()))
                    .build()
                val requestResult = runCatching {
                    val service = client.buildRetrofit(client.buildClient(client.interceptors))
                        .create(ApiService::class.java)
                    // This endpoint is called with POST and params, unlike the data-switch GET.
                    val response = service.post(client.url, client.params)
                    if (client.isResponseSuccess(response)) {
                        client.responseString(response)?.let { json ->
                            try {
                                Gson().fromJson<CountryCode?>(
                                    json, object : TypeToken<CountryCode>() {}.type
                                )
                            } catch (e: JsonParseException) {
                                if (DEBUG_MODE) {
                                    e.printStackTrace()
                                }
                                null
                            } catch (e: Exception) {
                                if (DEBUG_MODE) {
                                    e.printStackTrace()
                                }
                                null
                            }
                        }
                    } else {
                        null
                    }
                }
                requestResult.exceptionOrNull()?.let { throwable ->
                    if (DEBUG_MODE) {
                        throwable.printStackTrace()
                    }
                }
                // When codeData or countryCode is null, an empty string is stored and overwrites
                // any earlier list. A failed request or parse stores nothing and keeps the
                // previous value.
                requestResult.getOrNull()?.let { reqResult ->
                    // 存储国家码列表
                    SharePreferenceUtils.setCountryCodeList(reqResult.codeData?.countryCode?.toJson() ?: "")
                }
            }
        }
    }

    fun fetchDeviceId(context: Context) {
        // 已经获取过 deviceId
        if (SharePreferenceUtils.getDeviceId().isNotEmpty()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // 先执行 google id，如果不生效再回退到 deviceId
            val fetchGoogleAId = getGoogleAID(context)
            // A false result, which includes any reflection failure, falls back to
            // DeviceUtils.getDeviceId.
            if (!fetchGoogleAId) {
                SharePreferenceUtils.setDeviceId(DeviceUtils.getDeviceId(context))
            }
        }
    }

    private suspend fun getGoogleAID(context: Context): Boolean {
        var result = false
        try {
            // The suspend function fetchId is called by class name through KotlinReflect. A
            // missing class, a thrown error, or a null or non-Boolean return (the cast throws) all
            // end in the catch and yield false.
            val googleAidResult: Any? = KotlinReflect.callSuspend(
                "com.velberia.shiyou.omnisdk.plugin.account.utils.GoogleAIdUtil",
                "fetchId",
                arrayOf(context)
            )
            result = googleAidResult as Boolean
        } catch (throwable: Exception) {
            if (DEBUG_MODE) {
                throwable.printStackTrace()
            }
        }
        return result
    }

    companion object {
        /**
         * Compared with the code field of the data-switch response; any other code is ignored.
         */
        private const val RESPONSE_SUCCESS_CODE = 0
        private const val TAG = "FunctionManager# "
        /**
         * Holds the single shared instance created in SingletonHolder.
         */
        val instance: FunctionManager = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder = FunctionManager()
    }
}
