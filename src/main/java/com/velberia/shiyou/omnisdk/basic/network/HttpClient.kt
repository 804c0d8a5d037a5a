/*
 * Wraps Retrofit and OkHttp into one-shot helpers that send GET, POST, form upload, multipart file
 * upload or image fetch calls, and turn each response into a Gson-parsed object or a Bitmap. A
 * Builder gathers the url, params, interceptors and an optional Context, and HttpClient takes them
 * over when it is built. Each request method builds a new OkHttpClient with buildClient, wraps it
 * with buildRetrofit, creates an ApiService and makes one call. Only an HTTP 200 reaches parsing;
 * any other status, a null body, a parse error or a thrown exception yields null, while coroutine
 * cancellation is rethrown. The top-level do* and fetchImage extensions repeat this flow on a
 * freshly built client, and all clients share one disk cache held by the companion object.
 */
package com.velberia.shiyou.omnisdk.basic.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.ApplicationContextProvider
import com.velberia.shiyou.omnisdk.basic.FileUtils
import com.velberia.shiyou.omnisdk.basic.LogUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.interfaces.NetworkInterceptor
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import com.velberia.shiyou.omnisdk.basic.resumeIfActive

import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

// 网络请求构造器, 可单次访问, 用完即走
open class HttpClient internal constructor(builder: Builder) {

    @PublishedApi
    internal val tag = "HttpClient# "

    /**
     * May be null; buildClient then falls back to ApplicationContextProvider.autoContext, and if
     * both are null the !! throws, which the request methods catch and turn into null.
     */
    private val context = builder.context

    private val baseUrl = builder.baseUrl

    /**
     * Copied into an unmodifiable list when the client is constructed, so interceptors added to
     * the Builder afterwards do not reach this client.
     */
    val interceptors = builder.interceptors.toImmutableList()

    val url = builder.url

    /**
     * Unlike interceptors, this is the Builder's own mutable map and not a copy, so later params()
     * calls on the same Builder change what this client sends.
     */
    val params = builder.params

    /**
     * Builds a client with every Builder default: no context, an empty url, no params and no
     * interceptors.
     */
    constructor() : this(Builder())

    /**
     * Returns a fresh Builder with defaults; nothing from this client's url, params or
     * interceptors is carried over.
     */
    open fun newBuilder(): Builder {
        return Builder()
    }

    /**
     * Success needs both a 2xx status and exactly 200, so a 201 or 204 reply, for example, is
     * logged and treated as a failure, and the callers return null.
     */
    fun isResponseSuccess(response: Response<ResponseBody>): Boolean {
        LogUtils.d(tag, "response isSuccessful: ${response.isSuccessful}, http-code: ${response.code()}, message: ${response.message()} .")
        return response.isSuccessful && response.code() == 200
    }

    /**
     * Reads the whole body into a String on the calling thread and resumes at once; a missing body
     * gives null.
     */
    suspend fun Response<ResponseBody>.responseString(): String? = suspendCancellableCoroutine {
        continuation -> continuation.resumeIfActive(body()?.string())
    }

    // Same as the member extension above, for callers that pass the response as an argument.
    @JvmName("responseStringOf")
    suspend fun responseString(response: Response<ResponseBody>): String? = response.responseString()

    /**
     * 发起GET请求, 并将响应体按JSON解析为T类型; 请求或解析失败时返回null
     */
    suspend inline fun <reified T> get(): T? {
        return try {
            // Each call builds a new OkHttpClient and Retrofit instance; buildRetrofit and
            // buildClient are @PublishedApi so that this public inline body can call them.
            val apiService: ApiService = buildRetrofit(buildClient(interceptors)).create(ApiService::class.java)
            // An empty params map selects the url-only ApiService.get overload; otherwise the map
            // goes to the two-argument overload.
            val response: Response<ResponseBody> = when (params.isEmpty()) {
                true -> apiService.get(url)
                else -> apiService.get(url, params)
            }
            if (isResponseSuccess(response)) {
                val body = response.responseString()
                body?.let {
                    try {
                        // The anonymous TypeToken subclass, possible because T is reified, keeps
                        // the full generic type, so a T such as List<Foo> parses into that list
                        // rather than into raw maps.
                        Gson().fromJson(body, object: TypeToken<T>(){}.type)
                    } catch (jsonException: JsonParseException) {
                        // Gson reports malformed JSON as JsonParseException; the second catch
                        // covers other runtime errors from the conversion, and both give null.
                        LogUtils.printStackTrace(jsonException)
                        null
                    } catch (exception: Exception) {
                        LogUtils.printStackTrace(exception)
                        null
                    }
                }
            } else null
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the coroutine still cancels it, instead of being
            // swallowed by the Throwable catch below and reported as null.
            throw cancellation
        } catch (throwable: Throwable) {
            // Any other failure, such as a network error, a timeout or a missing context, is
            // logged and returned as null.
            LogUtils.printStackTrace(throwable)
            null
        }
    }

    /**
     * Same flow as get, but always calls ApiService.post with the params map, even when that map
     * is empty.
     */
    suspend inline fun <reified T> post(): T? {
        return try {
            val apiService: ApiService = buildRetrofit(buildClient(interceptors)).create(ApiService::class.java)
            val response: Response<ResponseBody> = apiService.post(url, params)
            if (isResponseSuccess(response)) {
                val body = response.responseString()
                body?.let {
                    try {
                        Gson().fromJson(body, object: TypeToken<T>(){}.type)
                    } catch (jsonException: JsonParseException) {
                        LogUtils.printStackTrace(jsonException)
                        null
                    } catch (exception: Exception) {
                        LogUtils.printStackTrace(exception)
                        null
                    }
                }
            } else null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            LogUtils.printStackTrace(throwable)
            null
        }
    }

    /**
     * Same flow as post, sending params through ApiService.upload.
     */
    suspend inline fun <reified T> upload(): T? {
        return try {
            val apiService: ApiService = buildRetrofit(buildClient(interceptors)).create(ApiService::class.java)
            val response: Response<ResponseBody> = apiService.upload(url, params)
            if (isResponseSuccess(response)) {
                val body = response.responseString()
                body?.let {
                    try {
                        Gson().fromJson(body, object: TypeToken<T>(){}.type)
                    } catch (jsonException: JsonParseException) {
                        LogUtils.printStackTrace(jsonException)
                        null
                    } catch (exception: Exception) {
                        LogUtils.printStackTrace(exception)
                        null
                    }
                }
            } else null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            LogUtils.printStackTrace(throwable)
            null
        }
    }

    /**
     * Same flow as upload, plus one multipart part for each local path.
     */
    suspend inline fun <reified T> uploadFile(localFiles: MutableList<String>): T? {
        return try {
            // 参数构建
            val parts = mutableListOf<MultipartBody.Part>()
            // Each path becomes a part named "files", with the file's name as its filename and
            // application/octet-stream as its type; an empty list sends no file parts.
            localFiles.forEach { path ->
                val file = File(path)
                val requestBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("files", file.name, requestBody)
                parts.add(part)
            }
            val apiService: ApiService = buildRetrofit(buildClient(interceptors)).create(ApiService::class.java)
            val response: Response<ResponseBody> = apiService.uploadFile(url, parts, params)
            if (isResponseSuccess(response)) {
                val body = response.responseString()
                body?.let {
                    try {
                        Gson().fromJson(body, object: TypeToken<T>(){}.type)
                    } catch (jsonException: JsonParseException) {
                        LogUtils.printStackTrace(jsonException)
                        null
                    } catch (exception: Exception) {
                        LogUtils.printStackTrace(exception)
                        null
                    }
                }
            } else null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            LogUtils.printStackTrace(throwable)
            null
        }
    }

    /**
     * Decodes the body into a Bitmap instead of parsing JSON; returns null on a non-200 status, a
     * missing body, or data that BitmapFactory cannot decode.
     */
    suspend inline fun fetchImage(): Bitmap? {
        return try {
            val apiService: ApiService = buildRetrofit(buildClient(interceptors)).create(ApiService::class.java)
            val response = apiService.fetchImage(url)
            if (isResponseSuccess(response)) {
                // Because this function is inline, the return exits fetchImage itself with null
                // when the response has no body.
                val body = response.body() ?: return null
                val inputStream = body.byteStream()
                val bitmap = BitmapFactory.decodeStream(inputStream)
                // The stream is closed only after the decoder has consumed it.
                FileUtils.close(inputStream)
                bitmap
            } else null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            LogUtils.printStackTrace(throwable)
            null
        }
    }

    // 立即取消请求
    private fun <T> cancel(call: Call<T>): Boolean {
        // Cancels the Retrofit call and reports isCanceled, which is true once cancel has run.
        call.cancel()
        return call.isCanceled
    }

    // Client
    @PublishedApi
    internal fun buildClient(interceptors: List<Interceptor>): OkHttpClient {
        // Starts from a default OkHttpClient's builder; the cache directory comes from this
        // client's context, or from ApplicationContextProvider.autoContext when none was set.
        val builder = OkHttpClient().newBuilder()
        // 缓存
        val context = context ?: ApplicationContextProvider.autoContext!!
        // The cap is 50 * 1024 * 1024 = 52,428,800 bytes. Every client built here shares one cache
        // on the same http_cache directory.
        builder.cache(sharedCache(File(context.cacheDir, "http_cache")))
        // 自定义拦截器
        interceptors.forEach {
            // NetworkInterceptor instances are added as OkHttp network interceptors and run around
            // each network exchange; all others are added as application interceptors, in list
            // order.
            when (it) {
                is NetworkInterceptor -> builder.addNetworkInterceptor(it)
                else -> builder.addInterceptor(it)
            }
        }
        // 默认日志拦截器
        val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger.DEFAULT)
        // Debug builds log request and response lines at BASIC; otherwise NONE logs nothing.
        loggingInterceptor.level = when (DEBUG_MODE) {
            true -> HttpLoggingInterceptor.Level.BASIC
            else -> HttpLoggingInterceptor.Level.NONE
        }
        // Added after the custom interceptors, so it runs last among the application interceptors
        // and logs each request as they left it.
        builder.addInterceptor(loggingInterceptor)
        // 其他配置
        builder.retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .callTimeout(DEFAULT_REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
        // Connect is 15 s and read and write are 20 s each; callTimeout bounds the whole call,
        // retries and redirects included, at 30 s.
        return builder.build()
    }

    private companion object {
        /**
         * One Cache held for the whole process and handed to every client built by buildClient.
         */
        private var cache: Cache? = null

        @Synchronized
        fun sharedCache(directory: File): Cache = cache?.takeIf { it.directory == directory }
            ?: Cache(directory = directory, maxSize = 50 * 1024 * 1024).also { cache = it }
    }

    // Retrofit
    @PublishedApi
    internal fun buildRetrofit(client: OkHttpClient): Retrofit {
        // Retrofit's baseUrl rejects a URL whose path does not end in '/', so this throws in that
        // case; the request methods catch it and return null.
        return Retrofit.Builder().baseUrl(baseUrl).client(client).build()
    }

    /**
     * Collects the settings for one HttpClient; every setter mutates this builder and returns it
     * for chaining, and build() hands the builder to the constructor.
     */
    class Builder {

        internal var context: Context? = null

        // Base url必须以'/'结尾, 且为根目录url
        internal var baseUrl: String = "https://api.service.example/"

        internal var url: String = ""

        internal val interceptors: MutableList<Interceptor> = mutableListOf()

        /**
         * Filled by params(); when a key is given twice, the later value wins.
         */
        internal val params: MutableMap<String, Any> = mutableMapOf()

        private var bodyType: Int = 2

        fun context(context: Context): Builder {
            this.context = context
            return this
        }

        fun url(url: String): Builder {
            this.url = url
            return this
        }

        /**
         * Adds entries to the existing map instead of replacing it; an empty or default map
         * changes nothing.
         */
        fun params(params: Map<String, Any> = mapOf()): Builder {
            if (params.isNotEmpty()) {
                this.params.putAll(params)
            }
            return this
        }

        private fun bodyType(bodyType: Int = 2): Builder {
            this.bodyType = bodyType
            return this
        }

        /**
         * Appends, keeping earlier interceptors and any duplicates; HttpClient copies the list
         * when it is built.
         */
        fun addInterceptors(interceptors: List<Interceptor> = listOf()): Builder {
            if (interceptors.isNotEmpty()) {
                this.interceptors.addAll(interceptors)
            }
            return this
        }

        fun build(): HttpClient {
            return HttpClient(this)
        }

    }

}

/**
 * All four are seconds, since buildClient applies them with TimeUnit.SECONDS;
 * DEFAULT_REQUEST_TIMEOUT becomes OkHttp's callTimeout for the whole call.
 */
const val DEFAULT_CONNECT_TIMEOUT = 15L
const val DEFAULT_READ_TIMEOUT = 20L
const val DEFAULT_WRITE_TIMEOUT = 20L
const val DEFAULT_REQUEST_TIMEOUT = 30L

/**
 * Proceeds with the request; a response that is not successful is closed before it is returned.
 */
fun checkAndProceed(chain: Interceptor.Chain, request: Request): okhttp3.Response {
    // A failed response is closed, which releases its connection, and the caller gets it back with
    // its body already closed, so only the status and headers are meant to be read.
    val response = chain.proceed(request)
    if (!response.isSuccessful) response.close()
    return response
}

/**
 * Builds a new client from url, params and interceptors instead of using the receiver's settings;
 * its context stays null, so buildClient falls back to autoContext.
 */
suspend inline fun <reified T> HttpClient.doGet(
    url: String,
    params: Map<String, Any> = emptyMap(),
    interceptors: List<Interceptor> = emptyList()
): T? {
    val client = HttpClient().newBuilder()
        .url(url)
        .params(params)
        .addInterceptors(interceptors)
        .build()
    // runCatching also catches CancellationException, so onFailure rethrows it to let cancellation
    // propagate; other failures are printed only in debug builds, and getOrNull returns null.
    return runCatching {
        val apiService = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = if (client.params.isEmpty())
            apiService.get(client.url)
        else
            apiService.get(client.url, client.params)
        if (client.isResponseSuccess(response)) {
            client.responseString(response)?.let {
                try {
                    // Same TypeToken parsing as the member methods; both catch branches give null
                    // and print only in debug builds.
                    Gson().fromJson<T>(it, object : TypeToken<T>() {}.type)
                } catch (e: JsonParseException) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        } else null
    }.onFailure { if (it is CancellationException) throw it; if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * Sets only the context and the url, so params stay empty and the url-only get overload is the
 * branch taken.
 */
suspend inline fun <reified T> HttpClient.doGet(context: Context, url: String): T? {
    val client = HttpClient().newBuilder()
        .context(context)
        .url(url)
        .build()
    return runCatching {
        val apiService = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = if (client.params.isEmpty())
            apiService.get(client.url)
        else
            apiService.get(client.url, client.params)
        if (client.isResponseSuccess(response)) {
            client.responseString(response)?.let {
                try {
                    Gson().fromJson<T>(it, object : TypeToken<T>() {}.type)
                } catch (e: JsonParseException) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        } else null
    }.onFailure { if (it is CancellationException) throw it; if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * params is required here and is sent through ApiService.post even when it is empty.
 */
suspend inline fun <reified T> HttpClient.doPost(
    url: String,
    params: Map<String, Any>,
    interceptors: List<Interceptor> = emptyList()
): T? {
    val client = HttpClient().newBuilder()
        .url(url)
        .params(params)
        .addInterceptors(interceptors)
        .build()
    return runCatching {
        val apiService = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = apiService.post(client.url, client.params)
        if (client.isResponseSuccess(response)) {
            client.responseString(response)?.let {
                try {
                    Gson().fromJson<T>(it, object : TypeToken<T>() {}.type)
                } catch (e: JsonParseException) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        } else null
    }.onFailure { if (it is CancellationException) throw it; if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * Form-upload variant that sends params through ApiService.upload.
 */
suspend inline fun <reified T> HttpClient.doUpload(
    url: String,
    params: Map<String, Any>,
    interceptors: List<Interceptor> = emptyList()
): T? {
    val client = HttpClient().newBuilder()
        .url(url)
        .params(params)
        .addInterceptors(interceptors)
        .build()
    return runCatching {
        val apiService = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = apiService.upload(client.url, client.params)
        if (client.isResponseSuccess(response)) {
            client.responseString(response)?.let {
                try {
                    Gson().fromJson<T>(it, object : TypeToken<T>() {}.type)
                } catch (e: JsonParseException) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        } else null
    }.onFailure { if (it is CancellationException) throw it; if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * Takes a read-only List of paths, unlike the member uploadFile.
 */
suspend inline fun <reified T> HttpClient.doUploadFile(
    url: String,
    localFiles: List<String>,
    params: Map<String, Any>,
    interceptors: List<Interceptor> = emptyList()
): T? {
    val client = HttpClient().newBuilder()
        .url(url)
        .params(params)
        .addInterceptors(interceptors)
        .build()
    return runCatching {
        // Same part layout as the member uploadFile: one "files" part for each path, typed
        // application/octet-stream.
        val parts = localFiles.map { localFile ->
            val file = File(localFile)
            val requestBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            MultipartBody.Part.createFormData("files", file.name, requestBody)
        }
        val apiService = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = apiService.uploadFile(client.url, parts, client.params)
        if (client.isResponseSuccess(response)) {
            client.responseString(response)?.let {
                try {
                    Gson().fromJson<T>(it, object : TypeToken<T>() {}.type)
                } catch (e: JsonParseException) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                } catch (e: Exception) {
                    if (DEBUG_MODE) e.printStackTrace()
                    null
                }
            }
        } else null
    }.onFailure { if (it is CancellationException) throw it; if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * Runs the whole fetch and decode on Dispatchers.IO, so the blocking stream read and the
 * BitmapFactory decode stay off the caller's thread; the client has no context, params or
 * interceptors.
 */
suspend inline fun HttpClient.fetchImage(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
    val client = HttpClient().newBuilder()
        .url(imageUrl)
        .build()
    runCatching {
        val apiService = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = apiService.fetchImage(client.url)
        if (client.isResponseSuccess(response)) {
            // A null body makes let yield null, which getOrNull passes through as the result.
            response.body()?.let { body ->
                val inputStream = body.byteStream()
                val decoded = BitmapFactory.decodeStream(inputStream)
                FileUtils.close(inputStream)
                decoded
            }
        } else null
    }.onFailure { if (it is CancellationException) throw it; if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * Copies the list before wrapping it, so later changes to the source do not show through, and the
 * wrapper throws UnsupportedOperationException on any attempt to mutate it.
 */
fun <T> List<T>.toImmutableList(): List<T> = Collections.unmodifiableList(toMutableList())
