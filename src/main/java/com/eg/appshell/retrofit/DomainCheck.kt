/*
 * Probes candidate base URLs with a GET to their check path and picks one. getTheFastestDomain
 * probes every candidate at once and ranks those that answer by the responseTime header they
 * return. checkPrefDomain probes a single candidate and only asks whether it answers with a
 * success code. Both block the calling thread in runBlocking until their probes are done.
 */
package com.eg.appshell.retrofit

import com.eg.appshell.views.logview.LogManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 域名测速
 */
fun getTheFastestDomain(domains: List<String>):String = runBlocking {
    // Written from several IO threads at once, hence the synchronized block around each put. Only
    // domains whose check succeeded with a numeric responseTime header get an entry.
    val responseTimes: MutableMap<String, Long> = mutableMapOf()
    val client = OkHttpClient.Builder()
        .addInterceptor(TimingInterceptor())
        .build()

    val jobs = domains.map { domain ->
        async(Dispatchers.IO) {
            val finalUrl = if (domain.endsWith("/")) {
                domain + "check"
            } else {
                "$domain/check"
            }
            val request: Request =
                Request.Builder()
                    .url(finalUrl)
                    .get()
                    .build()
            try {
                val response: Response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing or non-numeric header makes this null, which keeps the domain out
                    // of the ranking even though it answered.
                    val responseTime = response.header("responseTime")?.toLongOrNull()
                    responseTime?.let {
                        synchronized(responseTimes) {
                            responseTimes[domain] = it
                        }
                    }
                    LogManager.wtf("TimingInterceptor","${response.request.url}   responseTime=$responseTime body=${response.body?.string()}")
                } else {
                    LogManager.wtf("TimingInterceptor","Failed response for $finalUrl: ${response.code}")
                }
                response.close()
            } catch (e: Exception) {
                LogManager.wtf("TimingInterceptor","Failed to connect to $finalUrl: ${e.message}")
            }
        }
    }

    jobs.awaitAll()
    // The lowest time wins: with 18081 at 120 and 18082 at 80, 18082 is returned. When no domain
    // was ranked, the first candidate is returned unchecked, and an empty list makes first() throw
    // NoSuchElementException.
    responseTimes.minByOrNull { it.value }?.key?: domains.first()
}

/**
 * 检测指定域名是否可用，可用时返回该域名，否则返回null
 */
fun checkPrefDomain(domain: String) : String? = runBlocking{
    val client = OkHttpClient.Builder()
        .addInterceptor(TimingInterceptor())
        .build()
    val finalUrl = if (domain.endsWith("/")) {
        domain + "check"
    } else {
        "$domain/check"
    }
    val request: Request =
        Request.Builder()
            .url(finalUrl)
            .get()
            .build()
    var prefDomain: String? = null
    try {
        val response: Response = client.newCall(request).execute()
        // Any success code makes the domain usable; the responseTime header only decides whether
        // the answer is logged.
        if (response.isSuccessful) {
            prefDomain = domain
            val responseTime = response.header("responseTime")?.toLongOrNull()
            responseTime?.let {
                LogManager.wtf("TimingInterceptor", "url=${response.request.url}   responseTime=$responseTime body=${response.body?.string()}")
            }
        } else {
            LogManager.wtf("TimingInterceptor", "Failed response for $finalUrl: ${response.code}")
        }
        response.close()
    } catch (e: Exception) {
        LogManager.wtf("TimingInterceptor","Failed to connect to $finalUrl: ${e.message}")
    }
    prefDomain
}
