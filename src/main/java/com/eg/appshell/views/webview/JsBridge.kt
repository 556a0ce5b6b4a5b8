/*
 * Gives JavaScript in the MainActivity web view native actions: opening pages and browsers,
 * sharing, copying text, Google sign-in, analytics events and moving the app to a new root domain.
 * Bridge methods are called off the UI thread, so opening a page is posted to the UI thread, and
 * isAppPage reads the web view's URL through a FutureTask run there. The sign-in token and the
 * domain reset take effect only when the shown page's scheme and authority match one of the app's
 * own origins. Analytics calls go either to MonitorUtils.afMonitor or to Adjust, whose event
 * tokens are looked up by event name in the AdJustEventToken.json asset.
 */
package com.eg.appshell.views.webview

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.eg.appshell.FIX_ROOT_DOMAIN
import com.eg.appshell.INTENT_KEY_URL
import com.eg.appshell.MainActivity
import com.eg.appshell.R
import com.eg.appshell.TAG_JSBRIDGE
import com.eg.appshell.openWebPage
import com.eg.appshell.attribution.MonitorBean
import com.eg.appshell.attribution.MonitorConst
import com.eg.appshell.utils.AppUtils
import com.eg.appshell.utils.MonitorUtils
import com.eg.appshell.utils.runOnUiThread
import com.eg.appshell.views.logview.LogManager
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.FutureTask

/**
 * Holds the activity that bridge methods start intents from and whose web view, current URL and
 * lifecycle scope they read.
 */
class JsBridge(private val mainActivity: MainActivity){
    /**
     * Not exposed to JavaScript; starts MainActivity with the URL in the INTENT_KEY_URL extra.
     */
    fun openPage(url : String){
        LogManager.d(TAG_JSBRIDGE,"openPage:${url}")
        val intent = Intent(mainActivity, MainActivity::class.java)
        intent.putExtra(INTENT_KEY_URL,url)
        mainActivity.startActivity(intent)
    }
    /**
     * Dispatches on name; any name other than the two handled here is ignored.
     */
    @JavascriptInterface
    fun call(name : String,args: String){
        LogManager.d(TAG_JSBRIDGE,"call:${name} ${args}")
        if (name == "openPage"){
            try {
                // Expects args like {"data":{"url":"..."}}; a missing data object gives null and a
                // missing url gives an empty string, so nothing opens.
                val url = JSONObject(args).optJSONObject("data")?.optString("url")
                url?.takeIf { url.isNotEmpty() }?.apply {
                    // Starting the activity is posted to the UI thread because JavaScript
                    // interface calls arrive on a background thread.
                    runOnUiThread({
                        openPage(this)
                    })
                }

            }catch (ex : Exception){
                ex.printStackTrace()
            }
        }else if (name == "clipboardCopyText"){
            // Copies the raw args string as is, not a parsed field.
            ClipboardUtils.copyText(args)
            ToastUtils.showShort("????")
        }
    }

    @JavascriptInterface
    fun openBrowser(url:String){
        LogManager.d(TAG_JSBRIDGE,"openBrowser:${url}")
        openWebPage(url, mainActivity)
    }

    @JavascriptInterface
    fun openAppShare(title:String,url: String){
        LogManager.d(TAG_JSBRIDGE,"openAppShare: title = $title,url = $url")
        // Only the url is shared, as plain text; title is used only as the chooser's heading.
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.setType("text/plain")
        val chooserIntent = Intent.createChooser(intent, title)
        mainActivity.startActivity(chooserIntent)
    }

    /**
     * Behaves exactly like openBrowser: both hand the URL to openWebPage.
     */
    @JavascriptInterface
    fun openAppBrowser(url: String){
        LogManager.d(TAG_JSBRIDGE,"openAppBrowser:${url}")
        openWebPage(url, mainActivity)
    }

    /**
     * appId is used as the server client ID; setFilterByAuthorizedAccounts(false) lets any Google
     * account on the device be offered, not just ones used before.
     */
    @JavascriptInterface
    fun loginByGoogle(appId:String){

        // 创建 Google ID 选项
        val googleIdOption =
            GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(appId)
            .build()
        // 创建证书请求
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        // getCredential is a suspend call that shows system UI, so it runs in a coroutine bound to
        // the activity's lifecycle.
        mainActivity.lifecycleScope.launch {
            try {
                val credentialManager =
                    CredentialManager.create(mainActivity)
                val result: GetCredentialResponse =
                    credentialManager.getCredential(mainActivity, request)

                when (val credential = result.credential) {
                    is CustomCredential -> {
                        // Only Google ID token credentials are handled; any other credential just
                        // reaches the log below.
                        if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                            // lifecycleScope runs on the main thread, where Activity.runOnUiThread
                            // runs isAppPage's task at once, so its blocking get returns instead
                            // of waiting on itself.
                            googleIdTokenCredential.takeIf { isAppPage() }?.let {
                                // The page must define window.googleLoginResultCallback; the token
                                // is inserted between single quotes in the script.
                                mainActivity.mWebView.evaluateJavascript("javascript:window.googleLoginResultCallback('${it.idToken}')") {
                                        result -> Log.d("evaluateJavascript","result:$result")
                                }
                                LogManager.e("GoogleSignIn", "idTokenCredential received")
                            }

                        }
                    }
                }
                // Logged after every successful response, whether or not a token reached the page.
                LogManager.e("GoogleSignIn", "登录成功: ${result.credential}")

            } catch (e: GetCredentialCancellationException) {
                LogManager.e("GoogleSignIn", "GetCredentialCancellationException 登录取消: ${e.message}")
            } catch (e: NoCredentialException) {
                LogManager.e("GoogleSignIn", "NoCredentialException 登录失败: ${e.message}")
                // 没有可用账户时打开添加 Google 账户的系统设置
                mainActivity.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google")))
            } catch (e: Exception) {
                // Any other failure, such as GoogleIdTokenCredential.createFrom rejecting the
                // data, is only logged.
                LogManager.e("GoogleSignIn", "登录失败: ${e.message}")
            }
        }
    }

    /**
     * 埋点数据上报直接上报给三方接口
     */
    @JavascriptInterface
    @Throws(IOException::class, JSONException::class)
    fun monitor(args: String) {
        LogManager.d(TAG_JSBRIDGE, "monitor:$args")
        // A null parse result skips all reporting.
        val jsonObj: MonitorBean? = GsonUtils.fromJson(args,MonitorBean::class.java)
        jsonObj?.apply {
            // The action must equal ACTION_MONITOR; params.name then picks the SDK, and other
            // names are ignored.
            if (action == MonitorConst.ACTION_MONITOR){
                if (jsonObj.params.name == "AF"){

                    // 创建一个HashMap对象
                    val map: MutableMap<String, Any> = HashMap()
                    // The map has one entry keyed by the event name, e.g. eventName purchase with
                    // values v gives {purchase: v}.
                    map[jsonObj.params.eventName] = jsonObj.params.eventValues

                    MonitorUtils.afMonitor(mainActivity,jsonObj.eventid,jsonObj.params.eventName,map)

                }else if (jsonObj.params.name == "AD") {
                    // The asset maps event names to Adjust tokens and is read and parsed again on
                    // each call.
                    val adJsonText = AppUtils.readJsonFileFromAssets(mainActivity, "AdJustEventToken.json")
                    val adJson = JSONObject(adJsonText)
                    val token = adJson.optString(jsonObj.params.eventName)
                    // Events whose name has no token in the asset are dropped without notice.
                    if (!TextUtils.isEmpty(token)){
                        val event = AdjustEvent(token)
                        event.addCallbackParameter("eventName", jsonObj.params.eventName)
                        event.addCallbackParameter("account", jsonObj.params.account)
                        event.addCallbackParameter("url", jsonObj.params.url)
                        Adjust.trackEvent(event)
                    }
                }
            }

        }

    }
    /**
     * Same routing as monitor, but the event name is its own argument and the type field of the
     * data JSON picks the SDK.
     */
    @JavascriptInterface
    @Throws(IOException::class, JSONException::class)
    fun postMessage(name: String, data: String){
        LogManager.wtf(TAG_JSBRIDGE,"postMessage:name=$name,data=$data")
        // Data that is not a JSON object throws JSONException here, before any reporting.
        val jsonObj : JSONObject = JSONObject(data)
        val type = jsonObj.optString("type")
        if (type == "AF") {
            val id = jsonObj.optString("id")
            // The whole data object, type and id included, is passed as the event values.
            MonitorUtils.afMonitor(mainActivity,id,name, jsonObj)

        } else if (type == "AD") {
            val adJsonText = AppUtils.readJsonFileFromAssets(
                mainActivity, "AdJustEventToken.json"
            )
            val adJson = JSONObject(adJsonText)
            // Example: name signup looks up key signup in the asset; a missing key gives an empty
            // token, so no event is sent.
            val token = adJson.optString(name)
            LogManager.wtf(TAG_JSBRIDGE,"type=AD:name=$name token=$token")
            if (!TextUtils.isEmpty(token)){
                val event = AdjustEvent(token)
                event.addCallbackParameter("eventName", name)
                event.addCallbackParameter("account", jsonObj.optString("account"))
                event.addCallbackParameter("url", jsonObj.optString("url"))
                Adjust.trackEvent(event)
            }
        } else {
            LogManager.wtf(TAG_JSBRIDGE,"no param(type) found in data String")
            // 处理没有"type"字段的情况
        }

    }

    /**
     * Moves the app to a new root domain: rebuilds the current URL on that domain, saves it, then
     * restarts MainActivity.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun native(msg: String){
        val fixRootJson: ResetDomainBean? = GsonUtils.fromJson(msg,ResetDomainBean::class.java)
        fixRootJson?.apply {
            // Needs the FIX_ROOT_DOMAIN action, a domain URLUtil accepts as valid, and a page on
            // an app origin.
            if (action == FIX_ROOT_DOMAIN && URLUtil.isValidUrl(fixRootJson.params.domain) && isAppPage()){

                val url = mainActivity.mURL
                val finalUrl = if (url.contains("/m/")){
                    url.replaceBefore("/m/",fixRootJson.params.domain)
                }else if (url.contains("?")){
                    url.replaceBefore("?",fixRootJson.params.domain+"/m/")
                }else{
                     fixRootJson.params.domain + "/m/"
                }


                // queryParams must be a JSON object string; other text throws JSONException and
                // nothing is saved.
                val params = JSONObject(fixRootJson.params.queryParams)

                // 参数追加在末尾
                var builtUrl = if (finalUrl.contains("?")) "$finalUrl&" else "$finalUrl?"
                // 遍历 Map 并追加参数
                params.keys().forEach{
                    // Values are written with their string form and are not URL-encoded.
                    val value = params.get(it)
                    builtUrl += "$it=$value&"
                    LogManager.wtf(TAG_JSBRIDGE, "key=$it value=${params.get(it)}")
                }
                val httpsUrl = builtUrl.dropLast(1)
                // Saved before the restart; from then on isAppPage also counts this URL's origin
                // as the app's own.
                AppUtils.saveUrlToPreferences(mainActivity,httpsUrl)
                mainActivity.finish()
                mainActivity.startActivity(Intent(mainActivity, MainActivity::class.java));
            }
        }
    }

    /**
     * Whether the page now shown is on an origin of the app's own: one of R.string.host or the
     * saved URL's. The web view is read on the UI thread, as bridge calls come on their own thread.
     */
    private fun isAppPage(): Boolean {
        // A null URL, as before any page has loaded, counts as not an app page.
        val page = FutureTask { mainActivity.mWebView.url }.also { mainActivity.runOnUiThread(it) }.get() ?: return false
        val own = mainActivity.getString(R.string.host).substringBefore("?").split(";") + AppUtils.getUrlFromPreferences(mainActivity).orEmpty()
        val pageOrigin = Uri.parse(page).run { scheme to authority }
        // Empty entries are skipped, so an unset saved URL matches nothing; authority includes any
        // port, and http and https never match each other.
        return own.any { it.isNotEmpty() && Uri.parse(it).run { scheme to authority } == pageOrigin }
    }
}
