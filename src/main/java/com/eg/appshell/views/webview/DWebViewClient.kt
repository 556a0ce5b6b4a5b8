/*
 * Web view client that switches the screen to the web view when a page has loaded and sends chosen
 * links out of the app.
 */
package com.eg.appshell.views.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.openWebPage
import com.eg.appshell.shouldOverride

class DWebViewClient(private val viewModel: MainActivityViewModel) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Leaves only the web view visible as soon as any page finishes, whatever its URL.
        viewModel.showOnly(MainActivityViewModel.UIState.WEBVIEW)
    }

    /**
     * The links that shouldOverride picks open outside the app; any other stays in the web view.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (!shouldOverride(url)) {
            return false
        }
        // Returning true stops the web view from loading the link itself.
        openWebPage(url, view.context)
        return true
    }
}
