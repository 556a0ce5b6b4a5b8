/*
 * Declares Retrofit endpoints that return raw response bodies wrapped in Calls, which the caller
 * must execute or enqueue.
 */
package com.eg.appshell.retrofit

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Paths are relative and resolve against the base URL of whatever Retrofit instance creates this
 * interface.
 */
interface ApiService {

    /**
     * 域名测速
     */
    @GET("check")
    fun check(): Call<ResponseBody>

    /**
     * 上传文件
     */
    @Multipart
    @POST("api/img/upload")
    fun uploadFile(@Part file: MultipartBody.Part): Call<ResponseBody>

}
