/*
 * Chrome client that logs page console output and permission requests and passes file-chooser
 * requests to MainActivityViewModel as a ShowFileChooser event.
 */
package com.eg.appshell.views.webview

import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.ShowFileChooser
import com.eg.appshell.views.logview.LogManager

class DWebChromeClient(private val viewModel: MainActivityViewModel) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        LogManager.d("console",consoleMessage?.message())
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // The platform default still decides the request, and this override only adds a log line.
        super.onPermissionRequest(request)
        LogManager.d("PermissionRequest","$request")
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        viewModel.emit(ShowFileChooser(filePathCallback))
        // Returning true tells the WebView that filePathCallback will be called later by whatever
        // handles the ShowFileChooser event.
        return true
    }
}
