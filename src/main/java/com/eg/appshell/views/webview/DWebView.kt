/*
 * WebView set up for the app's web content, with JavaScript, DOM storage, third-party cookies and
 * default caching on and file access off. The user agent loses its WebView marker. The constructor
 * registers JavaScript bridge objects and requires a MainActivity context. setViewModel must be
 * called separately to attach the clients that forward events to MainActivityViewModel.
 */
package com.eg.appshell.views.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebSettings
import android.webkit.WebView
import com.eg.appshell.MainActivity
import com.eg.appshell.MainActivityViewModel

class DWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : WebView(context, attrs, defStyleAttr) {


    fun setViewModel(viewModel: MainActivityViewModel) {
        webViewClient = DWebViewClient(viewModel)
        webChromeClient = DWebChromeClient(viewModel)
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(this, true)

        // ServiceWorkerController is an app-wide singleton, so these settings affect every service
        // worker, not only this view's.
        val serviceWorkerController = ServiceWorkerController.getInstance()
        val serviceWorkerWebSettings = serviceWorkerController.serviceWorkerWebSettings
        serviceWorkerWebSettings.allowContentAccess = true
        serviceWorkerWebSettings.allowFileAccess = false

        settings.apply {
            javaScriptEnabled = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            // Dropping "; wv" makes the user agent read like the standard browser instead of an
            // embedded WebView.
            userAgentString = userAgentString.replace("; wv", "")
            setSupportMultipleWindows(false)
        }
        addJavascriptInterface(DsBridge(this), "_dsbridge")
        // This cast throws ClassCastException if the view is created with any context other than a
        // MainActivity.
        val mainActivity = context as MainActivity
        // The same bridge type is exposed under two JavaScript names, each backed by a separate
        // instance.
        addJavascriptInterface(JsBridge(mainActivity), "jsBridge")
        addJavascriptInterface(JsBridge(mainActivity), "androidJsBridge")
    }
}
