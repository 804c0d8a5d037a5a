/*
 * Sends GET, POST, form-upload and multipart file requests for the SDK and turns each JSON reply
 * into a caller-chosen type, returning null instead of throwing. Each request method builds a
 * fresh HttpClient. The caller's params are merged over device and app defaults by addDefault, and
 * a UserAgentInterceptor is appended to the caller's interceptors. The method then creates an
 * ApiService through Retrofit, checks for success, reads the body as a string and parses it with
 * Gson. addDefault needs ApplicationContextProvider.autoContext to be set before any request.
 * Failures print stack traces only when DEBUG_MODE is on.
 */
package com.velberia.shiyou.omnisdk.core.service

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.basic.DeviceUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.androidId
import com.velberia.shiyou.omnisdk.basic.deviceId
import com.velberia.shiyou.omnisdk.basic.sign
import com.velberia.shiyou.omnisdk.basic.toJson
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.build.SDK_VERSION
import com.velberia.shiyou.omnisdk.basic.network.HttpClient
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.core.getCpsOriginal
import com.velberia.shiyou.omnisdk.core.config.SDKInfo
import com.velberia.shiyou.omnisdk.core.entity.SupportPlatform
import com.velberia.shiyou.omnisdk.core.manager.InitManager
import java.io.File
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Stateless singleton: every call builds its own client and Gson, so calls share no mutable state
 * here.
 */
object HttpProxy {

    /**
     * 请求方式：GET
     */
    suspend inline fun <reified T> doGet(
        url: String,
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // addDefault runs here, outside runCatching, so a missing application context throws to
        // the caller instead of yielding null.
        val httpClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()
        // Any exception from building Retrofit, the network call or reading the response is
        // captured, so the method returns null instead of throwing.
        val result = runCatching {
            val response = httpClient.buildRetrofit(
                httpClient.buildClient(
                    httpClient.interceptors
                )
            ).create(ApiService::class.java)
                .run {
                    // With an empty map, the get overload without a query map is used.
                    if (httpClient.params.isEmpty()) {
                        get(httpClient.url)
                    } else {
                        get(httpClient.url, httpClient.params)
                    }
                }

            // If the response is not a success, takeIf gives null and the body is never read or
            // parsed, so the result is null.
            httpClient.isResponseSuccess(response).takeIf { it }?.run {
                httpClient.responseString(response)
            }?.run {
                try {
                    // Because T is reified in this inline function, the anonymous TypeToken keeps
                    // the full generic type. For example, List<Item> is parsed as a list of Item
                    // rather than raw maps.
                    Gson().fromJson<T>(
                        this,
                        object : TypeToken<T>() {}.type
                    )
                } catch (e: JsonParseException) {
                    // Parse errors are swallowed here, so a malformed body gives null, the same as
                    // a failed request.
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    // Catches any other exception from fromJson; the result is null as in the
                    // branch above.
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        }
        // Only failures outside the parse step reach this point, since parse errors were already
        // turned into null.
        val throwable = result.exceptionOrNull()
        if (throwable != null && DEBUG_MODE)
            throwable.printStackTrace()
        // Null covers network failure, a non-success response and a bad body alike, so callers
        // cannot tell these cases apart from the return value.
        return result.getOrNull()
    }

    /**
     * 请求方式：Post
     */
    suspend inline fun <reified T> doPost(
        url: String,
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Same setup as doGet: defaults are merged in, and the user-agent interceptor is added
        // after the caller's interceptors.
        val httpClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()
        val result = runCatching {
            // The merged params are always passed to post, even when empty, unlike doGet's branch
            // on an empty map.
            val response = httpClient.buildRetrofit(
                httpClient.buildClient(
                    httpClient.interceptors
                )
            ).create(ApiService::class.java)
                .post(httpClient.url, httpClient.params)

            // Same success check and Gson decoding as doGet; a non-success response yields null.
            httpClient.isResponseSuccess(response).takeIf { it }?.run {
                httpClient.responseString(response)
            }?.run {
                try {
                    Gson().fromJson<T>(
                        this,
                        object : TypeToken<T>() {}.type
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
        // In debug builds, prints a failure from the request or response handling before returning
        // null.
        val throwable = result.exceptionOrNull()
        if (throwable != null && DEBUG_MODE)
            throwable.printStackTrace()
        return result.getOrNull()
    }

    /**
     * 请求方法：Upload
     */
    suspend inline fun <reified T> doUpload(
        url: String,
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // Same client setup as the other methods, but the request goes through ApiService.upload.
        val httpClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()
        val result = runCatching {
            // Params go to upload as they are; any file content is handled only by doUploadFile.
            val response = httpClient.buildRetrofit(
                httpClient.buildClient(
                    httpClient.interceptors
                )
            ).create(ApiService::class.java)
                .upload(httpClient.url, httpClient.params)

            // Decoding into T follows the same null-on-failure rules as doGet.
            httpClient.isResponseSuccess(response).takeIf { it }?.run {
                httpClient.responseString(response)
            }?.run {
                try {
                    Gson().fromJson<T>(
                        this,
                        object : TypeToken<T>() {}.type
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
        val throwable = result.exceptionOrNull()
        if (throwable != null && DEBUG_MODE)
            throwable.printStackTrace()
        return result.getOrNull()
    }

    /**
     * 请求方法: File Upload
     */
    suspend inline fun <reified T> doUploadFile(
        url: String,
        localFiles: List<String>,
        params: Map<String, Any>,
        interceptors: List<Interceptor> = listOf()
    ): T? {
        // The params go with the file parts as the other fields of the multipart request.
        val httpClient = HttpClient()
            .newBuilder()
            .url(url)
            .params(addDefault(params))
            .addInterceptors(interceptors + UserAgentInterceptor())
            .build()
        val result = runCatching {
            // Each path becomes one part. An empty localFiles list sends a request with no file
            // parts.
            val partList: MutableList<MultipartBody.Part> = ArrayList()
            localFiles.forEach {
                // The path is not checked for existence here. A missing file surfaces when OkHttp
                // writes the body, and runCatching turns that into a null result.
                val file = File(it)
                val requestBody: RequestBody = file.asRequestBody(
                    "application/octet-stream".toMediaTypeOrNull()
                )
                // Every part uses the same form field name "files" and the file's own name. For
                // example, /sdcard/a.log is sent as filename a.log.
                val part =
                    MultipartBody.Part.createFormData("files", file.name, requestBody)
                partList.add(part)
            }
            val response =
                httpClient.buildRetrofit(httpClient.buildClient(httpClient.interceptors))
                    .create(ApiService::class.java)
                    .uploadFile(httpClient.url, partList, httpClient.params)

            // A successful upload response is decoded the same way as in the other request
            // methods.
            httpClient.isResponseSuccess(response).takeIf { it }?.run {
                httpClient.responseString(response)
            }?.run {
                try {
                    Gson().fromJson<T>(
                        this,
                        object : TypeToken<T>() {}.type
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

        val throwable = result.exceptionOrNull()
        if (throwable != null && DEBUG_MODE)
            throwable.printStackTrace()
        return result.getOrNull()

    }

    /**
     * 添加默认参数
     * @param params Map<String, Any>
     * @return Map<String, Any>
     */
    fun addDefault(params: Map<String, Any>): Map<String, Any> {
        // The !! throws NullPointerException if the provider has no context yet; callers do not
        // catch this.
        val context = ApplicationContextProvider.autoContext!!
        val defaultParams: MutableMap<String, Any> = mutableMapOf()
        // request_timestamp is in milliseconds, and client_info is the JSON string of clientInfo.
        defaultParams.putAll(
            mutableMapOf(
                Pair("client_plat", "android"),
                Pair("phone_model", DeviceUtils.phoneModel),
                Pair("phone_brand", Build.BRAND),
                Pair("device_id", SharePreferenceUtils.deviceId),
                Pair("phone_android_id", SharePreferenceUtils.androidId),
                Pair("package_name", context.packageName),
                Pair("app_id", SDKInfo.omniAppId),
                Pair("app_channel_name", SDKInfo.omniChannelName),
                Pair("app_channel", SDKInfo.omniChannelId),
                Pair("release_version", SDKInfo.omniPlanId),
                Pair("sdk_version", SDK_VERSION),
                Pair("build_number", SDKInfo.omniBuildNumber),
                Pair("client_info", clientInfo().toJson()),
                Pair("request_timestamp", System.currentTimeMillis())
            )
        )
        // Stays false for SG and OMNI_EN and becomes true for OMNI_CN and XG; it is passed to sign
        // below.
        var signIncludeNull = false
        when (InitManager.instance.getSupportPlatform()) {
            SupportPlatform.SG,
            SupportPlatform.OMNI_EN -> {
            }

            SupportPlatform.OMNI_CN,
            SupportPlatform.XG -> {
                // Only the CN and XG platforms read the stored CPS value from shared preferences.
                val cpsOriginal = SharePreferenceUtils.getCpsOriginal(context)
                arrayOf(
                    Pair("ad_channel_id", cpsOriginal)
                ).takeIf {
                    // A blank value is not sent, so ad_channel_id is absent rather than empty.
                    cpsOriginal.isNotBlank()
                }?.also {
                    defaultParams.putAll(it)
                }

                signIncludeNull = true
            }
        }
        // Caller params go in last, so a caller key replaces a default of the same name. For
        // example, passing app_id overrides SDKInfo.omniAppId before sign runs on the merged map.
        defaultParams.putAll(params)
        // Below SDK version 2.0.0 the flag depends on the platform; otherwise it is always true
        return defaultParams.sign(if (SDK_VERSION.compareTo("2.0.0") < 0) signIncludeNull else true)
    }

    /**
     * Builds the nested map that addDefault serializes with toJson into the single client_info
     * field; device_os holds the Build fields as a nested object.
     */
    private fun clientInfo(): Map<String, Any> {
        val deviceOs = mapOf(
            Pair("brand", Build.BRAND),
            Pair("product", Build.PRODUCT),
            Pair("device", Build.DEVICE),
            Pair("display", Build.DISPLAY),
            Pair("model", Build.MODEL),
            Pair("os_version", Build.VERSION.RELEASE),
            Pair("android_sdk", Build.VERSION.SDK_INT)
        )
        // device_id and phone_android_id are repeated here from the top-level defaults, so they
        // appear both as flat params and inside client_info.
        return mapOf(
            Pair("platform", "android"),
            Pair("sdk_version", SDK_VERSION),
            Pair("device_id", SharePreferenceUtils.deviceId),
            Pair("device_os", deviceOs),
            Pair("phone_android_id", SharePreferenceUtils.androidId)
        )
    }

}
