/*
 * Robolectric tests that drive the page-facing bridge objects the main screen registers on its web
 * view. They check what reaches Android: started intents, the clipboard, the JavaScript evaluated
 * back into the page, attribution logs and the saved start URL. Each test launches its own
 * MainActivity. Answers that come from other threads are awaited with Host.waitFor, and work
 * posted to the main looper is run with Host.idle.
 */
package com.eg.appshell

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.credentials.Credential
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.provider.Settings
import com.eg.appshell.attribution.MonitorConst
import com.eg.appshell.stubs.ShadowCredentialManager
import com.eg.appshell.utils.AppUtils
import com.eg.appshell.views.webview.DsBridge
import com.eg.appshell.views.webview.JsBridge
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity: MainActivity = Host.launch().get()
    private val webView = shadowOf(activity.mWebView)
    /**
     * The object the activity registered under the JavaScript name jsBridge, so calls here take
     * the same path a page's calls would.
     */
    private val jsBridge = webView.getJavascriptInterface("jsBridge") as JsBridge
    /**
     * Its data is an object, which DsBridge hands on as the whole args rather than unwrapping.
     */
    private val openPageArgs = """{"data":{"url":"http://localhost:18081/page?id=1"}}"""

    /**
     * Pops the next intent the activity started; null when none is left.
     */
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    /** The page shown once the start's own load is done, as the bridge calls come from it. */
    private fun showPage(url: String) {
        // Waiting first means the start's own load cannot replace the page loaded here afterwards.
        Host.waitFor { webView.lastLoadedUrl != null }
        activity.mWebView.loadUrl(url)
    }

    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text

    /**
     * openPage starts a fresh MainActivity, which loads the asked URL with an &ts= parameter
     * appended.
     */
    private fun assertNewScreenLoadsAskedPage() {
        val intent = nextStarted()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val screen = Host.launch(intent).get()
        assertTrue(shadowOf(screen.mWebView).lastLoadedUrl.startsWith("http://localhost:18081/page?id=1&ts="))
    }

    @Test
    fun openPageLoadsTheAskedUrlOnANewScreenEvenWithASavedUrl() {
        // A saved start URL must not take the place of the URL that openPage asks for.
        AppUtils.saveUrlToPreferences(app, "http://localhost:18082?channel=app")
        jsBridge.call("openPage", openPageArgs)
        assertNewScreenLoadsAskedPage()
    }

    @Test
    fun dsBridgeCallsReachTheSameHandling() {
        val dsBridge = webView.getJavascriptInterface("_dsbridge") as DsBridge
        dsBridge.call("openPage", openPageArgs)
        assertNewScreenLoadsAskedPage()
        // Here data is a plain string, so only code 42 reaches clipboardCopyText.
        dsBridge.call("clipboardCopyText", """{"data":"code 42"}""")
        assertEquals("code 42", clipboardText())
    }

    @Test
    fun copyTextPutsItOnTheClipboard() {
        jsBridge.call("clipboardCopyText", "code 42")
        assertEquals("code 42", clipboardText())
    }

    @Test
    fun browserAndShareStartTheirIntents() {
        val url = "https://localhost/promo"
        jsBridge.openBrowser(url)
        jsBridge.openAppBrowser(url)
        repeat(2) { nextStarted().let { assertEquals(Intent.ACTION_VIEW to Uri.parse(url), it.action to it.data) } }

        jsBridge.openAppShare("Share", url)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", url), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))

        // From here on, startActivity throws for an intent no app resolves; the two calls pass
        // only if the bridge survives that.
        shadowOf(app).checkActivities(true)
        jsBridge.openBrowser("noapp://open") // no app takes it: nothing opens, and the app goes on
        jsBridge.openAppBrowser("noapp://open")
    }

    @Test
    fun googleSignInHandsTheIdTokenToThePageOrOpensAddAccount() {
        // With no Google account, sign-in sends the user to the add-account screen limited to
        // Google accounts.
        jsBridge.loginByGoogle("client-id")
        Host.idle()
        val addAccount = nextStarted()
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.action)
        assertArrayEquals(arrayOf("com.google"), addAccount.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES))

        val google = GoogleIdTokenCredential.Builder().setId("user@localhost").setIdToken("token-1").build()
        ShadowCredentialManager.setAccount(GetCredentialResponse(Credential(google.type, google.data)))
        // The finally clears the shadow's static account, which would otherwise reach the tests
        // that run after this one.
        try {
            showPage("http://localhost:9999/")
            jsBridge.loginByGoogle("client-id")
            Host.idle()
            assertFalse("no token for a page off the app's domains", webView.lastEvaluatedJavascript.orEmpty().contains("token-1"))
            showPage("http://localhost:18081/m/?channel=app")
            jsBridge.loginByGoogle("client-id")
            Host.idle()
        } finally {
            ShadowCredentialManager.setAccount(null)
        }
        // Only the second call, made from a page on an app domain, evaluated the callback with the
        // token.
        assertEquals("javascript:window.googleLoginResultCallback('token-1')", webView.lastEvaluatedJavascript)
    }

    @Test
    fun appsFlyerEventResultReachesThePage() {
        jsBridge.monitor("""{"action":"ACTION_MONITOR","eventid":"e1","params":{"name":"AF","eventName":"login","account":"a","url":"u","eventValues":{"k":"v"}}}""")
        // The result comes back from another thread, hence the waiting. Both monitor's eventid and
        // postMessage's id appear as eventid in the answer.
        Host.waitFor { webView.lastEvaluatedJavascript?.contains("\"eventid\":\"e1\"") == true }
        assertTrue(webView.lastEvaluatedJavascript.startsWith("javascript:monitorResponse({"))
        jsBridge.postMessage("login", """{"type":"AF","id":"e2"}""")
        Host.waitFor { webView.lastEvaluatedJavascript?.contains("\"eventid\":\"e2\"") == true }
    }

    @Test
    fun adjustEventIsTrackedOnlyForANameWithAToken() {
        // Counts Adjust's logged trackEvent calls, one per event actually sent.
        fun adjustTrackings() = ShadowLog.getLogsForTag("Adjust").count { it.msg.contains("trackEvent") }
        val ad = """{"action":"ACTION_MONITOR","eventid":"e1","params":{"name":"AD","eventName":"%s","account":"a","url":"u","eventValues":{}}}"""
        jsBridge.monitor(ad.format("no-such-event"))
        jsBridge.postMessage("no-such-event", """{"type":"AD"}""")
        assertEquals(0, adjustTrackings())
        jsBridge.monitor(ad.format(MonitorConst.EVENT_LOGIN))
        jsBridge.postMessage(MonitorConst.EVENT_LOGIN, """{"type":"AD"}""")
        // Two: the login name was tracked once through monitor and once through postMessage, while
        // the unknown name was sent by neither.
        assertEquals(2, adjustTrackings())
    }

    @Test
    fun newRootDomainRebuildsSavesAndRestartsOnIt() {
        val fix = """{"action":"FIX_ROOT_DOMAIN","eventid":"1","params":{"domain":"https://localhost:8443","queryParams":"{\"a\":\"1\"}"}}"""
        showPage("http://localhost:9999/")
        jsBridge.native(fix)
        // The start URL saved before this call stays as it was.
        assertEquals("a page off the app's domains moves nothing", "http://localhost:18081?channel=app", AppUtils.getUrlFromPreferences(app))
        assertFalse(activity.isFinishing)

        showPage("http://localhost:18081")
        activity.mURL = "http://localhost:18081"
        jsBridge.native(fix)
        assertEquals("https://localhost:8443/m/?a=1", AppUtils.getUrlFromPreferences(app))
        assertTrue(activity.isFinishing)
        // Drops the restart intent so the next check sees only the one from the following call.
        nextStarted()

        // An existing query is kept and the new parameters are appended after it, giving
        // channel=app&ts=1&a=1.
        activity.mURL = "http://localhost:18081?channel=app&ts=1"
        jsBridge.native(fix)
        val rebuilt = "https://localhost:8443/m/?channel=app&ts=1&a=1"
        assertEquals(rebuilt, AppUtils.getUrlFromPreferences(app))
        val restarted = Host.launch(nextStarted()).get()
        assertTrue(shadowOf(restarted.mWebView).lastLoadedUrl.startsWith("$rebuilt&ts="))
    }

    @Test
    fun deepLinkDataIsHandedToAttributionAndIntentsWithoutDataAreLeftAlone() {
        // Adjust logs appWillOpenUrl once for each data URI it is given.
        fun handedToAdjust() = ShadowLog.getLogsForTag("Adjust").count { it.msg.contains("appWillOpenUrl") }
        val controller = Host.launch(Intent(app, MainActivity::class.java).setData(Uri.parse("egapp://open/one")))
        assertEquals(1, handedToAdjust())
        // An intent without data leaves the count at one, as deepLink returns before handing
        // anything over.
        controller.newIntent(Intent(app, MainActivity::class.java))
        assertEquals(1, handedToAdjust())
        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("egapp://open/two")))
        assertEquals(2, handedToAdjust())
    }
}
