/*
 * Small helpers for the shell: the start URL kept in private shared preferences, a connectivity
 * check, a camera output file, asset text reading, and handing deep links to attribution.
 */
package com.eg.appshell.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.Utils
import com.eg.appshell.TAG
import com.eg.appshell.views.logview.LogManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {
    private const val PREFERENCES_NAME = "app_shell"
    private const val KEY_URL = "url"

    /**
     * Null until saveUrlToPreferences has stored a URL under this key.
     */
    fun getUrlFromPreferences(context: Context): String? =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_URL, null)

    fun saveUrlToPreferences(context: Context, url: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the new URL.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(KEY_URL, url).apply()
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False when there is no active network as well as when it is not connected.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * A new, uniquely named .jpg file in the app's pictures folder for the camera to write into.
     */
    fun createImageFile(): File? = try {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The prefix carries the time to the second, and createTempFile adds random characters to
        // it, so two calls within one second still get different files.
        File.createTempFile("JPEG_${timeStamp}_", ".jpg", Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES))
    } catch (e: IOException) {
        LogManager.e(TAG, "createImageFile: ${e.message}")
        null
    }

    fun readJsonFileFromAssets(context: Context, fileName: String): String =
        context.assets.open(fileName).bufferedReader().use { it.readText() }

    /**
     * Hands an intent's data URI to the attribution SDKs that MainApplication sets up.
     */
    fun deepLink(intent: Intent, context: Context) {
        val uri = intent.data ?: return
        LogManager.d(TAG, "deepLink:$uri")
        Adjust.appWillOpenUrl(uri, context)
        AppsFlyerLib.getInstance().performOnDeepLinking(intent, context)
    }
}
