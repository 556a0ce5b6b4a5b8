package com.eg.appshell

import android.view.View
import com.eg.appshell.stubs.CheckSite
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: `mvn -q test -Dtest=Start`. MainApplication and MainActivity under Robolectric, the
 * check site stand-in answering on the addresses of R.string.host; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val sites = listOf(CheckSite.start(18081, 300), CheckSite.start(18082, 0))
        Host.bindLogService()
        val activity = Host.launch().get()
        val webView = shadowOf(activity.mWebView)
        Host.waitFor { webView.lastLoadedUrl != null }
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "gone"
        println("loading view: ${shown(R.id.loading)}")
        println("web view: ${shown(R.id.webview)}")
        println("no-network view: ${shown(R.id.no_network)}")
        println("web view loaded: ${webView.lastLoadedUrl}")
        sites.forEach { it.shutdown() }
    }
}
