/*
 * OkHttp interceptor that times each request through the rest of the chain and reports the elapsed
 * milliseconds in a response header.
 */
package com.eg.appshell.retrofit

import okhttp3.Interceptor
import okhttp3.Response

class TimingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val startTime = System.nanoTime()
        val response = chain.proceed(chain.request())
        val endTime = System.nanoTime()
        // Integer division truncates, so 2,500,000 ns becomes 2 ms.
        val responseTime = (endTime - startTime) / 1_000_000 // 转换为毫秒
        return response.newBuilder()
            .addHeader("responseTime", responseTime.toString()) // 设置自定义头
            .build()
    }
}
