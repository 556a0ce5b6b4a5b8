package com.eg.appshell.views.webview

import android.webkit.JavascriptInterface
import com.eg.appshell.MainActivity
import com.eg.appshell.TAG_DSBRIDGE
import com.eg.appshell.views.logview.LogManager
import org.json.JSONObject

/**
 * The page's DSBridge-style calls, `_dsbridge.call(name, '{"data": …}')`, handled as JsBridge.call.
 */
class DsBridge(webView: DWebView) {
    private val jsBridge = JsBridge(webView.context as MainActivity)

    @JavascriptInterface
    fun call(name: String, args: String): String {
        LogManager.d(TAG_DSBRIDGE, "call:$name $args")
        // A plain text in data (clipboardCopyText) is what JsBridge takes as its args; an object
        // (openPage's {"url": …}) is read from the whole args.
        val data = JSONObject(args).opt("data")
        jsBridge.call(name, data as? String ?: args)
        return ""
    }
}
