/*
 * Sends AppsFlyer analytics events and reports the outcome of each send through one shared
 * LiveData. Callers pass event values either as a Map or as a JSONObject. The JSON form is first
 * turned into a nested Map and then takes the same send path. Each success or error callback posts
 * a MonitorResponseBean that carries the caller's eventId, so observers can match a result to its
 * request.
 */
package com.eg.appshell.utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.eg.appshell.TAG
import com.eg.appshell.attribution.MonitorResponseBean
import com.eg.appshell.views.logview.LogManager
import org.json.JSONException
import org.json.JSONObject

object MonitorUtils {
    /**
     * Results are written with postValue, so they arrive on the main thread, and only the latest
     * is seen if several are posted before delivery.
     */
    val monitorResponseLiveData = MutableLiveData<MonitorResponseBean>()

    //埋点
    fun afMonitor(context: Context, eventId: String, eventName: String, eventValues: Map<String, Any>) {
        val appsFlyerInstance = AppsFlyerLib.getInstance()
        appsFlyerInstance.logEvent(context, eventName, eventValues, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                monitorResponseLiveData.postValue(MonitorResponseBean(eventId, "200", "Event sent successfully"))
                LogManager.d(TAG,"Event sent successfully")
            }

            override fun onError(errorCode: Int, errorDesc: String) {
                // The numeric error code becomes a string so it fills the same field that holds
                // "200" on success.
                monitorResponseLiveData.postValue(MonitorResponseBean(eventId, "$errorCode", errorDesc))
                LogManager.d(TAG,"Event failed to be sent:" +
                        "Error code: " + errorCode + ","
                        + "Error description: " + errorDesc)
            }
        })
    }

    //埋点
    @Throws(JSONException::class)
    fun afMonitor(context: Context, eventId: String, eventName: String, eventValues: JSONObject) {
        afMonitor(context, eventId, eventName, eventValues.toMap())
    }

    @Throws(JSONException::class)
    private fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith {
        // Nested objects are converted recursively, while arrays and JSONObject.NULL are kept as
        // they are.
        when (val value = get(it)) {
            is JSONObject -> value.toMap()
            else -> value
        }
    }
}
