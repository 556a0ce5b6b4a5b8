/*
 * Shared constants plus helpers that decide which URLs leave the web view and hand them to another
 * app through a VIEW intent.
 */
package com.eg.appshell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.eg.appshell.views.logview.LogManager

const val TAG = "EG_APP"

const val INTENT_KEY_URL = "intent_key_url"

const val FIX_ROOT_DOMAIN = "FIX_ROOT_DOMAIN"

const val TAG_JSBRIDGE = "JsBridge"

const val TAG_DSBRIDGE = "DsBridge"

const val ENTRANCE_PASSWORD = "666"

val OVERRIDE_KEYS: Set<String> = setOf(
    "zalo.me",
    "t.me",
    "tg://",
    "twitter.com",
    "tiktok.com",
    "facebook.com",
    "instagram.com",
    "youtube.com"
)

fun shouldOverride(url: String): Boolean {
    if (url.contains("http") || url.contains("https")) {
        for (key in OVERRIDE_KEYS) {
            if (url.contains(key)) {
                return true
            }
        }
        return false
    }
    return true
}

fun openWebPage(url: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught here. Any other start failure propagates to the
        // caller.
        LogManager.e(TAG, "no app opens $url")
    }
}
