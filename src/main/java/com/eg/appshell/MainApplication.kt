/*
 * Application entry point that sets up exception handling and logging first, then starts the
 * attribution SDKs. AppsFlyer and Adjust each start only when their key string resource is
 * non-empty, and the keys are masked in the logs. For Adjust, listeners log attribution and
 * tracking results, and an activity lifecycle callback forwards resume and pause to the SDK for
 * session tracking. Conversion and attribution callbacks from both SDKs are only logged.
 */
package com.eg.appshell

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.eg.appshell.views.logview.ExceptionHandler
import com.eg.appshell.views.logview.LogManager
import org.json.JSONException
import org.json.JSONObject

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Both of these run before either SDK starts, because the SDK listeners below log through
        // LogManager.
        ExceptionHandler.init()
        LogManager.init(this)

        //AppsFlyer
        val afKey: String = getString(R.string.af_appkey)
        // Only "***" or an empty string is logged, never the key itself.
        LogManager.wtf(TAG, "AF_Key=" + if (afKey.isNotEmpty()) "***" else "")
        if (afKey.isNotEmpty()) {
            AppsFlyerLib.getInstance().init(afKey, AfConversionListener(), this).start(this)
        }

        //Adjust
        val adToken: String = getString(R.string.adjust_apptoken)
        LogManager.wtf(TAG, "AD_Token=" + if (adToken.isNotEmpty()) "***" else "")
        if (adToken.isNotEmpty()) {
            // Fixed to the production environment, so tracked events count as live traffic.
            val environment: String = AdjustConfig.ENVIRONMENT_PRODUCTION
            val config = AdjustConfig(this, adToken, environment)
            // Asks Adjust to include cost data in attribution results.
            config.setNeedsCost(true)
            // Logs each new attribution and its Facebook install referrer, parsed as JSON when one
            // is present.
            config.setOnAttributionChangedListener {
                LogManager.wtf(TAG, "attribution=$it")
                LogManager.wtf(
                    TAG, "fbInstallReferrerJSONObject=${
                        extractFBInstallReferrerJSON(
                            it
                        )
                    }"
                )
            }
            config.setOnSessionTrackingSucceededListener {
                LogManager.wtf(TAG, "OnSessionTrackingSucceededListener=$it")
            }
            config.setOnSessionTrackingFailedListener {
                LogManager.wtf(TAG, "onSessionTrackingFailedListener=$it")
            }
            config.setOnEventTrackingSucceededListener {
                LogManager.wtf(TAG, "onEventTrackingSucceededListener=$it")
            }
            config.setOnEventTrackingFailedListener {
                LogManager.wtf(TAG, "onEventTrackingFailedListener=$it")
            }
            config.setExternalDeviceId(Adjust.getAdid())
            LogManager.wtf(TAG, "Adjust.getAdid()=${Adjust.getAdid()}")
            Adjust.onCreate(config)
            // Registered only in the Adjust branch. Without it, no resume or pause reaches Adjust.
            registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        }
    }

    /**
     * Returns null when the attribution has no referrer or the referrer is not valid JSON. Parse
     * failures are logged at debug level.
     */
    private fun extractFBInstallReferrerJSON(adjustAttribution: AdjustAttribution): JSONObject? {
        try {
            return adjustAttribution.fbInstallReferrer?.let { JSONObject(it) }
        } catch (e: JSONException) {
            LogManager.d(TAG, e.message!!)
            return null
        }
    }

    /**
     * Logs every activity lifecycle step. Only resume and pause call into Adjust.
     */
    private inner class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            LogManager.d(TAG, "onActivityCreated:Activity=$activity,Bundle=$savedInstanceState")
        }

        override fun onActivityStarted(activity: Activity) {
            LogManager.d(TAG, "onActivityStarted:Activity=$activity")
        }

        override fun onActivityResumed(activity: Activity) {
            LogManager.d(TAG, "onActivityResumed:Activity=$activity")
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            LogManager.d(TAG, "onActivityPaused:Activity=$activity")
            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity) {
            LogManager.d(TAG, "onActivityStopped:Activity=$activity")
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            LogManager.d(TAG, "onActivitySaveInstanceState:Activity=$activity,Bundle=$outState")
        }

        override fun onActivityDestroyed(activity: Activity) {
            LogManager.d(TAG, "onActivityDestroyed:Activity=$activity")
        }
    }

    /**
     * Logs AppsFlyer conversion and attribution results; nothing else acts on them.
     */
    private inner class AfConversionListener : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            LogManager.d(TAG, "onConversionDataSuccess:$conversionData")
        }

        override fun onConversionDataFail(error: String?) {
            LogManager.d(TAG, "onConversionDataFail:$error")
        }

        override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
            LogManager.d(TAG, "onAppOpenAttribution:$attributionData")
        }

        override fun onAttributionFailure(error: String?) {
            LogManager.d(TAG, "onAttributionFailure:$error")
        }
    }
}
