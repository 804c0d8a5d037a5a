/*
 * Retrofit interface whose suspend methods return the raw Response, so a non-2xx status comes back
 * as a value instead of an exception.
 */
package com.velberia.shiyou.omnisdk.basic.network.service

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * 通用请求接口: 地址由 @Url 给出(绝对地址或相对 baseUrl), 响应体原样返回, 由调用方解析
 */
interface ApiService {

    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>

    @GET
    suspend fun get(@Url url: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    @FormUrlEncoded
    @POST
    suspend fun post(@Url url: String, @FieldMap params: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    // 表单上传数据
    @FormUrlEncoded
    @POST
    suspend fun upload(@Url url: String, @FieldMap params: Map<String, @JvmSuppressWildcards Any>): Response<ResponseBody>

    // 文件作为 multipart 部分上传, 其余参数放在查询串中
    @Multipart
    @POST
    suspend fun uploadFile(
        @Url url: String,
        @Part parts: List<MultipartBody.Part>,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Response<ResponseBody>

    @Streaming
    @GET
    suspend fun fetchImage(@Url url: String): Response<ResponseBody>
}
