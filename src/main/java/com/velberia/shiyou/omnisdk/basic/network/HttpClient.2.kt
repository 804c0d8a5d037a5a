package com.velberia.shiyou.omnisdk.basic.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.velberia.shiyou.omnisdk.basic.FileUtils
import com.velberia.shiyou.omnisdk.basic.build.DEBUG_MODE
import com.velberia.shiyou.omnisdk.basic.network.service.ApiService
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

const val DEFAULT_CONNECT_TIMEOUT = 15L
const val DEFAULT_READ_TIMEOUT = 20L
const val DEFAULT_WRITE_TIMEOUT = 20L
const val DEFAULT_REQUEST_TIMEOUT = 30L

/**
 * Proceeds with the request; a response that is not successful is closed before it is returned.
 */
fun checkAndProceed(chain: Interceptor.Chain, request: Request): Response {
    val response = chain.proceed(request)
    // The closed response is still returned so the chain completes, but its body can no longer be
    // read. Callers may only inspect the status and headers.
    if (!response.isSuccessful) response.close()
    return response
}

suspend inline fun <reified T> HttpClient.doGet(
    url: String,
    params: Map<String, Any> = emptyMap(),
    interceptors: List<Interceptor> = emptyList()
): T? {
    // Each call builds its own client from the given url, params and interceptors.
    val client = HttpClient().newBuilder()
        .url(url)
        .params(params)
        .addInterceptors(interceptors)
        .build()
    // Any network, conversion or setup failure ends as null. The stack trace is printed only in
    // debug mode.
    return runCatching {
        val getInterface = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        // An empty map uses the overload without parameters, rather than sending an empty
        // parameter map.
        val response = if (client.params.isEmpty())
            getInterface.get(client.url)
        else
            getInterface.get(client.url, client.params)
        if (isResponseSuccessOf(client, response)) {
            // A null response string also gives null, without any parse attempt.
            client.responseString(response)?.let {
                try {
                    // The anonymous TypeToken subclass keeps T's full generic type, such as
                    // List<Foo>, which works only because T is reified in this inline function.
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
    }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

suspend inline fun <reified T> HttpClient.doGet(context: Context, url: String): T? {
    val client = HttpClient().newBuilder()
        .context(context)
        .url(url)
        .build()
    return runCatching {
        val getInterface = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = if (client.params.isEmpty())
            getInterface.get(client.url)
        else
            getInterface.get(client.url, client.params)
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
    }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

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
        val postInterface = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = postInterface.post(client.url, client.params)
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
    }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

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
        val uploadInterface = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = uploadInterface.upload(client.url, client.params)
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
    }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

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
        // With an empty list, no file parts are built.
        val parts = localFiles.map { localFile ->
            val file = File(localFile)
            // Every file is sent as a raw octet stream under the same part name "files", with its
            // local file name. A missing or unreadable file only fails when the body is written,
            // and that failure is caught below as null.
            val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            MultipartBody.Part.createFormData("files", file.name, requestFile)
        }
        val uploadInterface = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = uploadInterface.uploadFile(client.url, parts, client.params)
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
    }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * Decoding a bitmap reads and blocks on the stream, so the whole fetch runs on the IO dispatcher.
 */
suspend inline fun HttpClient.fetchImage(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
    val client = HttpClient().newBuilder()
        .url(imageUrl)
        .build()
    runCatching {
        val imageInterface = client.buildRetrofit(client.buildClient(client.interceptors))
            .create(ApiService::class.java)
        val response = imageInterface.fetchImage(client.url)
        val bitmap = if (client.isResponseSuccess(response)) {
            response.body()?.let { body ->
                val inputStream = body.byteStream()
                // Data that cannot be decoded as an image gives a null bitmap, not an exception.
                val decoded = BitmapFactory.decodeStream(inputStream)
                // The stream is closed once decoding returns, whether or not a bitmap was
                // produced.
                FileUtils.close(inputStream)
                decoded
            }
        } else null
        bitmap
    }.onFailure { if (DEBUG_MODE) it.printStackTrace() }.getOrNull()
}

/**
 * The list is copied first, so later changes to the source are not seen. Writing to the result
 * throws UnsupportedOperationException.
 */
fun <T> List<T>.toImmutableList(): List<T> = Collections.unmodifiableList(toMutableList())
