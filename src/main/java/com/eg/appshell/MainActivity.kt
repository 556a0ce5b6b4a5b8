/*
 * Activity hosting the web view. On creation, if an intent-supplied or cached URL exists, it loads
 * that URL at once and then checks the configured domains; otherwise it only checks domains. Later
 * intents are passed to AppUtils.deepLink.
 */
package com.eg.appshell

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.eg.appshell.utils.AppUtils
import com.eg.appshell.views.logview.LogManager
import com.eg.appshell.views.webview.DWebView

class MainActivity : AppCompatActivity() {
    internal val viewModel: MainActivityViewModel by viewModels()
    /**
     * Looked up on first access, so that access must come after the layout containing R.id.webview
     * is set.
     */
    internal val mWebView: DWebView by lazy {
        findViewById<DWebView>(R.id.webview).apply {
            setViewModel(viewModel)
        }
    }
    internal var mURL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()

        val host = getString(R.string.host)
        // For example, "a.com;b.com?x=1" becomes ["a.com", "b.com"]. A host with no "?" is split
        // whole.
        val splits = host.substringBefore("?").split(";")

        val urlFromPreferences = intent.getStringExtra(INTENT_KEY_URL)
            ?: AppUtils.getUrlFromPreferences(this).orEmpty()
        if (urlFromPreferences.isNotEmpty()) {
            // A millisecond timestamp is appended so each launch requests a distinct URL, for
            // example "...?p=1&ts=123". mURL must be set before requestForWebview runs.
            mURL = urlFromPreferences + "&ts=" + System.currentTimeMillis()
            requestForWebview()
            LogManager.e(TAG, "走缓存：$mURL")
            checkDomains(splits, false)
        } else {
            checkDomains(splits)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AppUtils.deepLink(intent, this)
    }
}
