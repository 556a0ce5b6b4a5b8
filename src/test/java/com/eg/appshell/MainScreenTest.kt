/*
 * Robolectric tests of the main screen's behaviour from start to close. They cover choosing and
 * saving the start URL from local check sites, the no-network view and retry, the web view client,
 * back handling, release of a closed screen, and the file chooser with its permission path. Check
 * sites are MockWebServer instances on fixed localhost ports, collected in sites so each is shut
 * down after its test. Work that runs off the main thread is awaited with Host.waitFor, which
 * keeps idling the main looper while it polls.
 */
package com.eg.appshell

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.eg.appshell.retrofit.checkPrefDomain
import com.eg.appshell.stubs.CheckSite
import com.eg.appshell.utils.AppUtils
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val sites = mutableListOf<MockWebServer>()
    private val hostQuery = "?channel=app"

    @After
    fun stopSites() = sites.forEach { it.shutdown() }

    /**
     * Starts a check site on the port with the given delay and records it for shutdown.
     */
    private fun site(port: Int, delayMillis: Long = 0) = CheckSite.start(port, delayMillis).also { sites += it }

    /**
     * The ids among the three state views that are visible, in this order.
     */
    private fun MainActivity.shown() = listOf(R.id.loading, R.id.webview, R.id.no_network)
        .filter { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun fastestAnsweringDomainWithHostQueryIsSavedAndLoaded() {
        // 18081 is slowed by 500 ms, so 18082 answers first.
        site(18081, delayMillis = 500)
        site(18082)
        val activity = Host.launch().get()
        // Only the loading view shows while the check runs.
        assertEquals(listOf(R.id.loading), activity.shown())
        val webView = shadowOf(activity.mWebView)
        Host.waitFor { webView.lastLoadedUrl != null }
        // The winner is saved with the host query appended.
        assertEquals("http://localhost:18082$hostQuery", AppUtils.getUrlFromPreferences(app))
        // The loaded URL is the saved one plus an &ts= parameter.
        assertTrue(webView.lastLoadedUrl.startsWith("http://localhost:18082$hostQuery&ts="))
        // Each site got one GET to /check.
        sites.forEach { assertEquals("/check", it.takeRequest(1, TimeUnit.SECONDS)!!.path) }
    }

    @Test
    fun savedUrlLoadsAtOnceAndDomainsAreSavedAgainWithoutSecondLoad() {
        site(18082)
        AppUtils.saveUrlToPreferences(app, "http://localhost:18081?channel=old")
        val activity = Host.launch().get()
        val loaded = shadowOf(activity.mWebView).lastLoadedUrl
        // The saved URL is loaded at once, before any check answers.
        assertTrue(loaded.startsWith("http://localhost:18081?channel=old&ts="))
        // The check still runs and saves the domain that answered, with the host query.
        Host.waitFor { AppUtils.getUrlFromPreferences(app) == "http://localhost:18082$hostQuery" }
        // Gives a late second load time to happen before the last loaded URL is compared.
        Thread.sleep(200)
        Host.idle()
        assertEquals(loaded, shadowOf(activity.mWebView).lastLoadedUrl)
    }

    @Test
    fun checkPrefDomainGivesTheDomainOnlyWhenItsCheckAnswers() {
        site(18081)
        assertEquals("http://localhost:18081", checkPrefDomain("http://localhost:18081"))
        // /missing/check answers 404 on the running site, so the domain is refused.
        assertNull("404", checkPrefDomain("http://localhost:18081/missing"))
        // Nothing listens on 18082, so the connection fails and null comes back.
        assertNull("no answer", checkPrefDomain("http://localhost:18082"))
    }

    @Test
    fun withoutNetworkOnlyNoNetworkViewShowsAndRetryLoadsOnceBack() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null active network makes AppUtils.isNetworkAvailable false.
        connectivity.setActiveNetworkInfo(null)
        AppUtils.saveUrlToPreferences(app, "http://localhost:18081$hostQuery")
        val activity = Host.launch().get()
        Host.idle()
        assertEquals(listOf(R.id.no_network), activity.shown())
        // Nothing is loaded while offline.
        assertNull(shadowOf(activity.mWebView).lastLoadedUrl)

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Retry, once connected, loads the saved URL.
        activity.findViewById<View>(R.id.retry).performClick()
        Host.idle()
        assertTrue(shadowOf(activity.mWebView).lastLoadedUrl.startsWith("http://localhost:18081$hostQuery"))
    }

    /**
     * A main-frame GET with a gesture, enough for shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun finishedPageShowsWebViewAndPickedLinksOpenOutside() {
        val activity = Host.launch().get()
        val webView = shadowOf(activity.mWebView)
        val client = webView.webViewClient
        client.onPageFinished(activity.mWebView, "https://localhost/")
        assertEquals(listOf(R.id.webview), activity.shown())

        // A t.me link is one the client opens outside, as an ACTION_VIEW of the same URI.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, request("https://t.me/channel")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://t.me/channel"), outside.action to outside.data)
        // A link on localhost stays in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, request("https://localhost/page")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // With this, starting an intent no app resolves throws; the client still reports the link
        // as handled.
        shadowOf(app).checkActivities(true)
        assertTrue("no app takes it: nothing opens, and the app goes on", client.shouldOverrideUrlLoading(activity.mWebView, request("noapp://open")))
    }

    @Test
    fun backGoesBackInHistoryThenLeavesOnSecondPressWithinTwoSeconds() {
        val activity = Host.launch().get()
        val webView = shadowOf(activity.mWebView)
        webView.setCanGoBack(true)
        // With history, back goes back in the web view instead of counting toward leaving.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)

        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Idling past two seconds lets the first press expire.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse("a press after 2 s counts as a first one", activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        webView.setCanGoBack(true)
        // Even while finishing, back still steps through history when there is some.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("back on return still goes back in history", 2, webView.goBackInvocations)
    }

    /** A screen started, then closed once the start's domain check is done; only a weak reference stays here. */
    private fun closedScreen(): WeakReference<MainActivity> {
        val controller = Host.launch()
        Host.waitFor { shadowOf(controller.get().mWebView).lastLoadedUrl != null }
        // The controller itself is not returned, so only the weak reference stays.
        return WeakReference(controller.get()).also { controller.pause().stop().destroy() }
    }

    @Test
    fun aClosedScreenIsLetGoWithItsLaunchers() {
        val gone = closedScreen()
        // Each pass asks for garbage collection. The test passes only once nothing holds the
        // destroyed activity, its launchers included.
        Host.waitFor { System.gc(); gone.get() == null }
    }

    /**
     * Asks for images without capture. createIntent's ACTION_GET_CONTENT is what the chooser is
     * expected to offer for files.
     */
    private val fileChooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun chooseFile(activity: MainActivity, picked: MutableList<Array<Uri>?>) {
        // Each call of the callback adds what the page would receive, possibly null, to picked.
        shadowOf(activity.mWebView).webChromeClient.onShowFileChooser(activity.mWebView, { picked += it }, fileChooserParams)
        Host.idle()
    }

    @Test
    fun grantedPermissionsGiveChooserWithCameraAndFilesAndThePickReachesThePage() {
        // getPermissions() is granted up front, and a camera app is registered so the capture
        // intent resolves.
        shadowOf(app).grantPermissions(*getPermissions())
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val activity = Host.launch().get()
        val picked = mutableListOf<Array<Uri>?>()
        chooseFile(activity, picked)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The camera comes as the chooser's one initial intent, writing to a .jpg file.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertTrue(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!.endsWith(".jpg"))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        val uri = Uri.parse("content://media/external/images/1")
        // An OK result carrying a data URI gives the page exactly that one URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), picked.single()!!.toList())

        chooseFile(activity, picked)
        // A cancel still answers the page, with null, so the callback is called a second time.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, picked.size)
        assertNull(picked[1])
    }

    @Test
    fun refusedPermissionBringsSettingsDialogWhoseGrantStillGivesThePickToThePage() {
        val activity = Host.launch().get()
        val picked = mutableListOf<Array<Uri>?>()
        chooseFile(activity, picked)
        val asked = shadowOf(activity).lastRequestedPermission
        // Without grants, the chooser first asks for permissions, the camera among them.
        assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.CAMERA))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Refusing all of them brings a dialog whose positive button opens this app's details
        // settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)

        shadowOf(app).grantPermissions(*getPermissions())
        // Coming back from settings with the permissions now granted opens the chooser, whose pick
        // then reaches the page.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        val uri = Uri.parse("content://media/external/images/2")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), picked.single()!!.toList())
    }
}
